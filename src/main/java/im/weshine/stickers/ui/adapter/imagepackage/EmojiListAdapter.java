/*
 * Binds a list of EmojiList.Emoji into rows inflated from a configurable layout, loading one image
 * URL per row through ImageLoader into the row's SimpleDraweeView. The caller fills it with
 * setData and receives taps through OnItemClickListener as positions in this adapter's own list.
 * BigEmojiAdapter reuses it with another layout and the full-size URL.
 */
package im.weshine.stickers.ui.adapter.imagepackage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.gif.R;
import im.weshine.stickers.bean.EmojiList;
import im.weshine.stickers.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of a package's images, each showing its thumbnail (images.url). A tap reports the position.
 */
public class EmojiListAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<EmojiList.Emoji> emojis = new ArrayList<>();
    private OnItemClickListener listener;
    private final int layout;
    /**
     * Chooses which URL onBindViewHolder loads: originUrl when true, url when false.
     */
    private final boolean fullImage;

    public EmojiListAdapter(Context context) {
        this(context, R.layout.item_emoji_list, false);
    }

    /**
     * layout: the item layout (an imageEmoji view); fullImage: show images.originUrl, not the
     * thumbnail.
     */
    protected EmojiListAdapter(Context context, int layout, boolean fullImage) {
        super();
        this.context = context;
        this.layout = layout;
        this.fullImage = fullImage;
    }

    /**
     * Replaces the items; null clears them. Must be called on the UI thread.
     */
    public void setData(List<EmojiList.Emoji> data) {
        // The items are copied, so later changes to the caller's list do not reach the adapter.
        emojis.clear();
        if (data != null) {
            emojis.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself, while the
        // layout's root params still apply.
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new EmojiHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (!(holder instanceof EmojiHolder)) return;
        EmojiList.Emoji emoji = emojis.get(position);
        // A row whose images is null starts no image load.
        if (emoji.images != null) {
            ImageLoader.load(((EmojiHolder) holder).image, fullImage ? emoji.images.originUrl : emoji.images.url);
        }
        // position is this adapter's own index (a wrapper passes it without its header rows).
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class EmojiHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView image;

        EmojiHolder(View view) {
            super(view);
            // The item layout must contain a SimpleDraweeView with id imageEmoji.
            image = (SimpleDraweeView) view.findViewById(R.id.imageEmoji);
        }
    }
}
