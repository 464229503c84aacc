package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * What ShareHelper shares and where: shareMethod picks the platform ("WeChatSession",
 * "WeChatTimeline", "QQ", "QZone", "DingTalk", "small_program", "store", "DownloadImage",
 * "StoreVideo", "DownloadVideo", "report"), contentType what is sent ("image", "web", "app").
 */
public class ShareContent implements Serializable {

    @SerializedName("shareMethod")
    @Expose
    public String shareMethod;

    @SerializedName("contentType")
    @Expose
    public String contentType;

    @SerializedName("targetUrl")
    @Expose
    public String targetUrl;

    @SerializedName("imageUrl")
    @Expose
    public String imageUrl;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("summary")
    @Expose
    public String summary;

    @SerializedName("contentId")
    @Expose
    public String contentId;

    @SerializedName("mediaType")
    @Expose
    public String mediaType;

    @SerializedName("downloadUrl")
    @Expose
    public String downloadUrl;
}
