/*
 * Holds an update notice from JSON: a message, the apk key read into apkUrl, and an integer
 * versionCode.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

    @SerializedName("msg")
    @Expose
    public String msg;

    @SerializedName("apk")
    @Expose
    public String apkUrl;

    @SerializedName("versionCode")
    @Expose
    public int versionCode;

}
