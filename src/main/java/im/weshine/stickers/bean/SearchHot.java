/*
 * Holds a hot search word and its color string, mapped by Gson from the keys word and color.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchHot implements Serializable {

    @SerializedName("word")
    @Expose
    public String word;

    @SerializedName("color")
    @Expose
    public String color;

}
