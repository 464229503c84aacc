package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One picture or video of the device gallery, as the post screen's picker lists it.
 */
public class CustomGalleryBean implements Serializable {

    /**
     * Media kind: 0 picture, 1 GIF, 2 video.
     */
    @SerializedName("id")
    @Expose
    public int kind;

    /**
     * Path of the media file.
     */
    @SerializedName("name")
    @Expose
    public String path;

    /**
     * Path of a thumbnail file, when one exists.
     */
    @SerializedName("thumb_path")
    @Expose
    public String thumbPath;

    /**
     * Video length in milliseconds.
     */
    @SerializedName("size")
    @Expose
    public long duration;

    /**
     * File size in bytes.
     */
    @SerializedName("media_type")
    @Expose
    public long fileSize;

    /**
     * 1-based position in the selection; 0 when not selected.
     */
    @SerializedName("selected_index")
    @Expose
    public int selectedIndex;

}
