/*
 * Wraps a single url string that Gson maps from the JSON key url.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TricksDetail implements Serializable {

    @SerializedName("url")
    @Expose
    public String url;
}
