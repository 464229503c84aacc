/*
 * Shows emotions as tiles, each with a name and an image loaded from the emotion's img value, and
 * passes the tapped emotion to the listener. setEmotions copies the given items into the adapter's
 * own list and calls notifyDataSetChanged straight away. It posts nothing, so unlike the gallery
 * adapters it has to be called on the UI thread. The item count is zero until the first non-null
 * list arrives.
 */
package im.weshine.stickers.ui.adapter.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.gif.R;
import im.weshine.stickers.bean.Emotions;
import im.weshine.stickers.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class EmotionAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The adapter's own list, filled by copying; it starts null and getItemCount treats null as
     * empty.
     */
    private ArrayList<Emotions.Emotion> emotions;

    private OnEmotionClickListener listener;

    public void setEmotions(List<Emotions.Emotion> emotions) {
        // A null argument keeps the current items, while an empty list clears them.
        if (emotions == null) return;
        if (this.emotions == null) {
            this.emotions = new ArrayList<>();
        } else {
            this.emotions.clear();
        }
        // The items are copied, so later changes to the caller's list are not seen until
        // setEmotions is called again.
        this.emotions.addAll(emotions);
        notifyDataSetChanged();
    }

    public EmotionAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = View.inflate(context, R.layout.gif_item, null);
        return new EmotionItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        if (!(v instanceof EmotionItemHolder)) return;
        // Skips positions past the end instead of throwing.
        if (position >= emotions.size()) return;
        final Emotions.Emotion emotion = emotions.get(position);
        if (emotion == null) return;
        ((EmotionItemHolder) v).titleView.setText(emotion.name);
        ImageLoader.load(((EmotionItemHolder) v).image,
                      emotion.img);
        ((EmotionItemHolder) v).itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmotionClick(emotion);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return emotions == null ? 0 : emotions.size();
    }

    public void setOnEmotionClickListener(OnEmotionClickListener listener) {
        this.listener = listener;
    }

    public interface OnEmotionClickListener {
        void onEmotionClick(Emotions.Emotion emotion);
    }

    static class EmotionItemHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView image;
        private final TextView titleView;
        private final View itemView;

        EmotionItemHolder(View view) {
            super(view);
            this.itemView = view;
            image = (SimpleDraweeView) view.findViewById(R.id.imgQueue);
            titleView = (TextView) view.findViewById(R.id.text_title);
        }
    }
}
