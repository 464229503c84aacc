/*
 * Presents a list of header views followed by every row of a wrapped adapter, as one RecyclerView
 * adapter. Wrapper positions below headers.size() are headers, and any other position p maps to
 * wrapped position p - headers.size() for view types and binding. A data observer registered in
 * the constructor forwards the wrapped adapter's change notifications with the same shift, so the
 * wrapped adapter keeps notifying in its own positions. Headers share one view type and are moved
 * into a recycled FrameLayout row at bind time.
 */
package im.weshine.stickers.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Wraps an adapter and shows the added header views as full rows above its items. Positions,
 * view types and change notifications of the wrapped adapter are shifted by the header count.
 */
public class AdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The wrapped adapter must not return this value or TYPE_FOOTER from getItemViewType, or its
     * rows would be created and bound as header rows.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final RecyclerView.Adapter adapter;
    private final Context context;
    /**
     * Header views in display order; a header's list index equals its wrapper position.
     */
    private final ArrayList<View> headers = new ArrayList<>();

    public AdapterWrapper(RecyclerView.Adapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
        // Shift example: with 2 headers, 3 rows inserted at wrapped position 0 are reported at
        // wrapper positions 2 to 4. A full change is forwarded without a shift, since everything
        // is redrawn.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + headers.size(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headers.size(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headers.size(), itemCount);
            }
        });
    }

    /**
     * View type of the header rows.
     */
    public static int getHeaderType() {
        return TYPE_HEADER;
    }

    /**
     * View type reserved for footer rows; this wrapper adds headers only, so no row has it.
     */
    public static int getFooterType() {
        return TYPE_FOOTER;
    }

    public void addHeaderView(View view) {
        headers.add(view);
        // The new header is appended after the existing ones, so it lands at index size - 1 and
        // every wrapped row moves down by one; adding the first header reports an insert at 0.
        notifyItemInserted(headers.size() - 1);
    }

    @Override
    public int getItemCount() {
        return headers.size() + adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            return TYPE_HEADER;
        }
        return adapter.getItemViewType(position - headers.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // Headers share one view type, so the row is a container the header is put into on bind.
            FrameLayout container = new FrameLayout(context);
            container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderHolder(container);
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            FrameLayout container = (FrameLayout) holder.itemView;
            View header = headers.get(position);
            // A view can have only one parent. After recycling, the container may hold a different
            // header, and this header may still sit in another container, so it is detached from
            // there before being added. If it is already in this container, nothing changes.
            if (header.getParent() != container) {
                container.removeAllViews();
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                container.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return;
        }
        // Wrapped rows get their own position back, e.g. wrapper position 5 with 2 headers binds
        // wrapped position 3.
        adapter.onBindViewHolder(holder, position - headers.size());
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View view) {
            super(view);
        }
    }
}
