/*
 * Wraps one phone number that Gson maps to and from the JSON key phone.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhoneVerification implements Serializable {
    @SerializedName("phone")
    @Expose
    public String phone;
}
