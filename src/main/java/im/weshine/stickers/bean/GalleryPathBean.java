package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One folder of the device gallery.
 */
public class GalleryPathBean implements Serializable {

    /**
     * Path of the folder's cover image.
     */
    @SerializedName("folder_name")
    @Expose
    public String coverPath;

    /**
     * The folder path shown to the user.
     */
    @SerializedName("path")
    @Expose
    public String path;

    @SerializedName("image_count")
    @Expose
    public int imageCount;

}
