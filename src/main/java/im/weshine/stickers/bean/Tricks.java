/*
 * Holds one item's id, name, description and two picture strings, with Gson mapping detailpic to
 * detailPic and img to image.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Tricks implements Serializable {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("detailpic")
    @Expose
    public String detailPic;

    @SerializedName("img")
    @Expose
    public String image;

    @SerializedName("desc")
    @Expose
    public String desc;
}
