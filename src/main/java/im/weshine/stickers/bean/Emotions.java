package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Emotion packs (sticker packs) as listed on the emoji tab.
 */
public class Emotions implements Serializable {

    public static class Emotion implements Serializable {

        @SerializedName("id")
        @Expose
        public String id;

        @SerializedName("name")
        @Expose
        public String name;

        /**
         * Cover image URL.
         */
        @SerializedName("img")
        @Expose
        public String img;
    }
}
