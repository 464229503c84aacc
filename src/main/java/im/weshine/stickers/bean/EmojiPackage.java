/*
 * A Gson data holder for one image's detail reply, holding the image, its source text, a list of
 * tags and a list of related images.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One image with its source, tags and related images (reply of /v3.0/detail).
 */
public class EmojiPackage implements Serializable {

    /**
     * The same thumbnail-plus-full-image pair that EmojiList.Images carries, so pack images and
     * detail images share one shape.
     */
    @SerializedName("image")
    @Expose
    public EmojiList.Images image;

    @SerializedName("source")
    @Expose
    public String source;

    @SerializedName("tags")
    @Expose
    public List<Tag> tags;

    @SerializedName("related")
    @Expose
    public List<Related> related;

    public static class Tag implements Serializable {

        @SerializedName("name")
        @Expose
        public String name;
    }

    /**
     * Each related entry pairs its own id with an Images pair.
     */
    public static class Related implements Serializable {

        @SerializedName("id")
        @Expose
        public String id;

        @SerializedName("image")
        @Expose
        public EmojiList.Images image;
    }
}
