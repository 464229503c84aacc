/*
 * Describes a page to show; Gson reads the JSON key isVideo into video and name into title.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShowWeb implements Serializable {
    @SerializedName("isVideo")
    @Expose
    public boolean video;

    @SerializedName("url")
    @Expose
    public String url;

    @SerializedName("name")
    @Expose
    public String title;
}
