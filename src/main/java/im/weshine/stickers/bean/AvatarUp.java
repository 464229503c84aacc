package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of the avatar upload: the URL of the stored avatar.
 */
public class AvatarUp implements Serializable {

    @SerializedName("avatar")
    @Expose
    public String avatar;

}
