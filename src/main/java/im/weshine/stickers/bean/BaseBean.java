package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Envelope of every API reply: {"data": …, "pagination": {"offset": next, "totalCount": n}}.
 */
public class BaseBean<T> implements Serializable {

    @SerializedName("data")
    @Expose
    public T data;

    @SerializedName("pagination")
    @Expose
    public Pagination pagination;

    public static class Pagination implements Serializable {

        /**
         * Offset of the next page.
         */
        @SerializedName("offset")
        @Expose
        public int offset;

        @SerializedName("totalCount")
        @Expose
        public int totalCount;
    }
}
