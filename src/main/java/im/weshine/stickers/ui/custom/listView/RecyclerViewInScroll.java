package im.weshine.stickers.ui.custom.listView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView placed inside a ScrollView: it measures the full height of all its rows, so the
 * ScrollView scrolls them instead of the list.
 */
public class RecyclerViewInScroll extends RecyclerView {

    public RecyclerViewInScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, expandSpec);
    }
}
