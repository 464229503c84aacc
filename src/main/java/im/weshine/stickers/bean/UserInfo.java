package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson maps snake_case keys such as follow_num to camelCase fields; missing numbers stay 0 and
 * missing strings stay null.
 */
public class UserInfo implements Serializable {

    @SerializedName("uid")
    @Expose
    public String uid;               //user id

    @SerializedName("nickname")
    @Expose
    public String nickname;          //user nickname

    @SerializedName("avatar")
    @Expose
    public String avatar;            //user avatar

    @SerializedName("follow_num")
    @Expose
    public int followNum;            //user's follow number

    @SerializedName("fans_num")
    @Expose
    public int fansNum;              //user's fans number

    @SerializedName("post_num")
    @Expose
    public int postNum;              //posts number for user

    @SerializedName("message_num")
    @Expose
    public int messageNum;           //message number for user

    /**
     * Stored as a long; this class sets no time unit.
     */
    @SerializedName("reg_time")
    @Expose
    public long regTime;             //the time that user register

    /**
     * gender is a plain int code whose values are not checked here.
     */
    @SerializedName("gender")
    @Expose
    public int gender;               //user's gender

    @SerializedName("email")
    @Expose
    public String email;             //user's email, format is string

    @SerializedName("weibo")
    @Expose
    public String weibo;             //user's weibo, format is string

    @SerializedName("wechat")
    @Expose
    public String wechat;            //user's wechat, format is string

    @SerializedName("introduce")
    @Expose
    public String introduce;         //user's introduction, format is string

}
