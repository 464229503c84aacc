package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of favorite/isFavored: 1 when the item is in the user's favorites, 0 when not.
 */
public class IsFavorite implements Serializable {

    @SerializedName("isFavored")
    @Expose
    public int isFavored;

}
