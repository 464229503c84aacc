package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A web page's request for the magic-text dialog: the initial word and the JavaScript callback.
 */
public class JSMagic implements Serializable {

    @SerializedName("word")
    @Expose
    public String word;

    @SerializedName("callback")
    @Expose
    public String callback;

}
