/*
 * Lists SearchHot words as TextView rows of item_hot_word. Each bind works out the text colour
 * from the word's colour string, falling back to the search_hot_word colour resource. A tap hands
 * the row's TextView to OnHotWordClickListener.
 */
package im.weshine.stickers.ui.adapter.search;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.weshine.gif.R;
import im.weshine.stickers.bean.SearchHot;

import java.util.ArrayList;
import java.util.List;

/**
 * Hot search words, each a TextView in the word's own colour when the server sends one.
 */
public class HotWordAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<SearchHot> hotWords = new ArrayList<>();
    private OnHotWordClickListener listener;

    public HotWordAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Replaces the words; a null list is ignored. Call on the UI thread.
     */
    public void setData(List<SearchHot> hotWords) {
        // Unlike a clear, null keeps the current words and sends no notification.
        if (hotWords == null) return;
        this.hotWords.clear();
        this.hotWords.addAll(hotWords);
        notifyDataSetChanged();
    }

    public void setOnHotWordClickListener(OnHotWordClickListener listener) {
        this.listener = listener;
    }

    public interface OnHotWordClickListener {
        void onHotWordClick(TextView view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_hot_word, parent, false);
        return new HotWordHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        if (!(v instanceof HotWordHolder)) return;
        final TextView textView = ((HotWordHolder) v).textView;
        SearchHot hot = hotWords.get(position);
        textView.setText(hot.word);
        // The colour is set on every bind because a recycled TextView keeps the colour of its
        // previous word.
        int color = context.getResources().getColor(R.color.search_hot_word);
        if (!TextUtils.isEmpty(hot.color)) {
            try {
                // parseColor accepts forms such as #RRGGBB, #AARRGGBB and some colour names.
                // Anything else throws IllegalArgumentException, and the default colour stays.
                color = Color.parseColor(hot.color);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        textView.setTextColor(color);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The listener gets the view, so it reads the word from the view's text.
                    listener.onHotWordClick(textView);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return hotWords.size();
    }

    static class HotWordHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        HotWordHolder(View view) {
            super(view);
            // item_hot_word must contain a TextView with id text_hot_word.
            textView = (TextView) view.findViewById(R.id.text_hot_word);
        }
    }
}
