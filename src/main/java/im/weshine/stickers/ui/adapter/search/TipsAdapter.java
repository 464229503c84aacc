/*
 * Holds a list of strings shown as rows of item_search_tip, filled either from server suggestions
 * (setSuggestions) or from the single typed keyword (setKeyword). Each call replaces the whole
 * list. Bind captures the row's text, so both the row tap and the detail button report that text
 * through OnTipClickListener.
 */
package im.weshine.stickers.ui.adapter.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.weshine.gif.R;
import im.weshine.stickers.bean.SearchSugg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Suggestions while typing: each row searches its text, and its magic button opens the magic page
 * for that text. With no suggestions the typed keyword is the only row.
 */
public class TipsAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<String> tips = new ArrayList<>();
    private OnTipClickListener listener;

    public TipsAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setSuggestions(List<SearchSugg> suggestions) {
        tips.clear();
        if (suggestions != null) {
            // SearchSugg's own order: ascending weight
            Collections.sort(suggestions);
            for (SearchSugg sugg : suggestions) {
                // Null entries and entries without a name are skipped, so the row count can be
                // smaller than the list size.
                if (sugg != null && sugg.name != null) {
                    tips.add(sugg.name);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setKeyword(String keyword) {
        // null leaves no rows, the same as an empty suggestion list.
        tips.clear();
        if (keyword != null) {
            tips.add(keyword);
        }
        notifyDataSetChanged();
    }

    public void setOnTipClickListener(OnTipClickListener listener) {
        this.listener = listener;
    }

    /**
     * onTipClick is wired to the row text and onTipDetailClick to the detail button; both receive
     * the row's text.
     */
    public interface OnTipClickListener {
        void onTipClick(String text);

        void onTipDetailClick(String text);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_tip, parent, false);
        return new TipHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        if (!(v instanceof TipHolder)) return;
        // Read once per bind; the listeners capture this string rather than the position.
        final String text = tips.get(position);
        TipHolder holder = (TipHolder) v;
        holder.textView.setText(text);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTipClick(text);
                }
            }
        });
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTipDetailClick(text);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tips.size();
    }

    static class TipHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final View detailButton;

        TipHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text_tip);
            // item_search_tip must contain a TextView text_tip and a view btn_tip_detail.
            detailButton = view.findViewById(R.id.btn_tip_detail);
        }
    }
}
