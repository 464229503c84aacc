package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A web page's request to comment on a media item.
 */
public class JSMediaComment implements Serializable {

    @SerializedName(value = "media_id", alternate = {"mediaId"})
    @Expose
    public String mediaId;

}
