package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One emotion pack with its images (reply of /v3.0/emotions).
 */
public class EmojiList implements Serializable {

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("list")
    @Expose
    public List<Emoji> list;

    public static class Emoji implements Serializable {

        @SerializedName("id")
        @Expose
        public String id;

        @SerializedName("images")
        @Expose
        public Images images;

        /**
         * 1 when the signed-in user collected this image, 0 otherwise.
         */
        @SerializedName("isFavorite")
        @Expose
        public int isFavorite;
    }

    /**
     * url: the thumbnail; originUrl: the full image.
     */
    public static class Images implements Serializable {

        @SerializedName("url")
        @Expose
        public String url;

        @SerializedName("originUrl")
        @Expose
        public String originUrl;
    }
}
