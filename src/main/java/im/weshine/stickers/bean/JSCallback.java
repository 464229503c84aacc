package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A web page's request that names the JavaScript function to call with the result.
 */
public class JSCallback implements Serializable {

    @SerializedName("callback")
    @Expose
    public String callback;

}
