package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A web page's request to play a video.
 */
public class JSVideo implements Serializable {

    @SerializedName("url")
    @Expose
    public String url;

}
