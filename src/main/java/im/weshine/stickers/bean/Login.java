/*
 * Carries a login result that Gson fills from the JSON keys uid, token and expired; uid and
 * expired go into differently named fields.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Login implements Serializable {
    @SerializedName("uid")
    @Expose
    public String userId;

    @SerializedName("token")
    @Expose
    public String token;

    @SerializedName("expired")
    @Expose
    public long expireTime;

}
