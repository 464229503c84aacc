/*
 * Holds a suggestion name and integer weight from JSON; its natural ordering sorts by weight,
 * smallest first.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchSugg implements Serializable, Comparable {
    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("weight")
    @Expose
    public int weight;

    @Override
    public int compareTo(Object another) {
        return compareWeight((SearchSugg) another);
    }

    public int compareWeight(SearchSugg rv) {
        // Weights 3 and 7 give -4, so the first sorts before the second.
        return this.weight - rv.weight;
    }
}
