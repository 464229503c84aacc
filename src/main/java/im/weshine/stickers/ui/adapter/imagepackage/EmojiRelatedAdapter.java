/*
 * Shows the EmojiPackage.Related items given to setData as rows of item_emoji_related, loading
 * each item's image.url through ImageLoader. A tap hands the whole Related object captured at bind
 * time to the OnItemClickListener, so the listener does not need the row's position.
 */
package im.weshine.stickers.ui.adapter.imagepackage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.gif.R;
import im.weshine.stickers.bean.EmojiPackage;
import im.weshine.stickers.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Related images of EmojiDetailActivity, each showing its thumbnail (image.url). A tap reports the
 * related item.
 */
public class EmojiRelatedAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<EmojiPackage.Related> related = new ArrayList<>();
    private OnItemClickListener listener;

    public EmojiRelatedAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Replaces the items; null clears them. Must be called on the UI thread.
     */
    public void setData(List<EmojiPackage.Related> data) {
        // Clearing first and then copying keeps the adapter's list separate from the caller's;
        // null leaves it empty.
        related.clear();
        if (data != null) {
            related.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_emoji_related, parent, false);
        return new RelatedHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof RelatedHolder)) return;
        // Captured as final so the click listener reports the item bound to this row.
        final EmojiPackage.Related item = related.get(position);
        // With no image, no load is started for this row.
        if (item.image != null) {
            ImageLoader.load(((RelatedHolder) holder).image, item.image.url);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return related.size();
    }

    public interface OnItemClickListener {
        /**
         * Receives the item itself rather than its position.
         */
        void onItemClick(EmojiPackage.Related gif);
    }

    static class RelatedHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView image;

        RelatedHolder(View view) {
            super(view);
            // item_emoji_related must contain a SimpleDraweeView with id imageEmoji.
            image = (SimpleDraweeView) view.findViewById(R.id.imageEmoji);
        }
    }
}
