/*
 * Shows a list of bitmaps, one per item, each in its own ImageView, and hands taps to an
 * OnTextClickListener. The item count is zero while the bitmap list is null.
 */
package im.weshine.stickers.ui.adapter.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.gif.R;

import java.util.ArrayList;

public class GifTextAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Null until assigned; getItemCount treats null as an empty list.
     */
    private ArrayList<Bitmap> bitmaps;
    private OnTextClickListener listener;

    public GifTextAdapter(Context context) {
        super();
        this.context = context;
    }

    public interface OnTextClickListener {
        void onTextClick(TextView view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = View.inflate(context, R.layout.adapter_gif_text, null);
        return new TextItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        if (!(v instanceof TextItemHolder)) return;
        // Positions past the end of the list leave the holder as it was, keeping any earlier image
        // and click handler.
        if (position < bitmaps.size()) {
            ((TextItemHolder) v).imageView.setImageBitmap(bitmaps.get(position));
            ((TextItemHolder) v).imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null && view instanceof TextView) {
                        listener.onTextClick((TextView) view);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // With a null list the adapter reports no items, so onBindViewHolder is never reached.
        return bitmaps == null ? 0 : bitmaps.size();
    }

    static class TextItemHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;

        public TextItemHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image_text);
        }
    }
}
