/*
 * Builds one TextView per ViewPager page title inside a horizontal LinearLayout and keeps it in
 * step with the pager through an OnPageChangeListener. Page scroll callbacks store the current
 * position and fraction. onDraw uses them to slide the indicator between tab centres, and
 * scrollToTab uses them to keep the tab centred. Page selection restyles the titles. setViewPager
 * must be called before notifyDataSetChanged, which reads the pager's adapter. The style setters
 * restyle existing tabs, so they can be called before or after.
 */
package im.weshine.stickers.ui.custom.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab titles for a ViewPager (one tab per page title). An indicator of fixed width is
 * drawn centred under the current tab and follows the pager while it scrolls; tapping a tab
 * selects its page. The current tab's title is drawn at full colour, the others faded.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;
    private int currentPosition;
    /**
     * Fraction from 0 to 1 of the way from currentPosition's tab to the next tab, as ViewPager
     * reports it.
     */
    private float currentPositionOffset;
    /**
     * The tab drawn at full colour; it can differ from currentPosition while a scroll is in
     * progress.
     */
    private int selectedPosition;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    private int textColor = Color.BLACK;
    private int textSizeSp = 16;
    private int indicatorHeight;
    private int indicatorWidth;
    private int tabPaddingLeftRight;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A HorizontalScrollView is a ViewGroup, which skips onDraw unless this is cleared, and
        // the indicator is drawn in onDraw.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes in dp converted to pixels: with density 2, 3dp, 20dp and 12dp become 6, 40 and 24
        // pixels.
        indicatorHeight = (int) (3 * density);
        indicatorWidth = (int) (20 * density);
        tabPaddingLeftRight = (int) (12 * density);
        indicatorPaint.setColor(textColor);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // With fill viewport on, the container is at least as wide as the strip, so a few short
        // tabs are centred instead of packed to the left.
        tabsContainer.setGravity(Gravity.CENTER);
        addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTextColorResource(int resId) {
        textColor = ContextCompat.getColor(getContext(), resId);
        updateTabStyles();
    }

    public void setIndicatorColorResource(int resId) {
        indicatorPaint.setColor(ContextCompat.getColor(getContext(), resId));
        invalidate();
    }

    /** Height of the indicator in pixels. */
    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    /** Width of the indicator in pixels. */
    public void setIndicatorWidth(int px) {
        indicatorWidth = px;
        invalidate();
    }

    /** Padding in pixels on each side of a tab's title. */
    public void setTabPaddingLeftRight(int px) {
        tabPaddingLeftRight = px;
        updateTabStyles();
    }

    /** Title size in sp. */
    public void setTextSize(int sp) {
        textSizeSp = sp;
        updateTabStyles();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentPositionOffset = positionOffset;
                scrollToTab(position, positionOffset);
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                selectedPosition = position;
                // While the pager is dragging or settling, onPageScrolled moves the indicator, so
                // the snap to the new page is made only when the scroll state is idle.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    currentPosition = position;
                    currentPositionOffset = 0f;
                    scrollToTab(position, 0f);
                    invalidate();
                }
                updateTabStyles();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the pager adapter's titles. */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        // A pager without an adapter gives no tabs.
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a tab asks the pager for that page, and the pager's callbacks then
                    // move the indicator and restyle the titles.
                    viewPager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Both positions restart at the pager's current page, so the indicator and the styles
        // match it after a rebuild.
        currentPosition = selectedPosition = viewPager.getCurrentItem();
        currentPositionOffset = 0f;
        updateTabStyles();
    }

    private void updateTabStyles() {
        // Keeps the RGB of textColor and sets alpha to 0x80, about half opaque: black 0xFF000000
        // becomes 0x80000000.
        int fadedColor = (textColor & 0x00FFFFFF) | 0x80000000;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setPadding(tabPaddingLeftRight, 0, tabPaddingLeftRight, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            tab.setTextColor(i == selectedPosition ? textColor : fadedColor);
            tab.setSelected(i == selectedPosition);
        }
        invalidate();
    }

    /** Scrolls so that the tab (moved on by offset towards the next one) sits in the middle. */
    private void scrollToTab(int position, float offset) {
        // Before the first layout the width is 0 and the tab bounds are unknown, so nothing
        // scrolls; onLayout repeats the call once sizes exist.
        if (position >= tabsContainer.getChildCount() || getWidth() == 0) {
            return;
        }
        View tab = tabsContainer.getChildAt(position);
        // Example: a 100px tab at left 300 in a 400px strip with offset 0 gives 300 - 150 = 150;
        // negative targets are clamped to 0.
        int target = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, target), 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scrollToTab(currentPosition, currentPositionOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        if (count == 0 || currentPosition >= count) {
            return;
        }
        View current = tabsContainer.getChildAt(currentPosition);
        float center = (current.getLeft() + current.getRight()) / 2f;
        // Example: the current tab spans 0..100 (centre 50) and the next spans 100..240 (centre
        // 170), so an offset of 0.25 gives 50 + 120 × 0.25 = 80.
        if (currentPositionOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            float nextCenter = (next.getLeft() + next.getRight()) / 2f;
            center += (nextCenter - center) * currentPositionOffset;
        }
        // Tab bounds are relative to the container, so the container's left is added.
        center += tabsContainer.getLeft();
        int height = getHeight();
        // The indicator is indicatorWidth wide, centred on that point, and covers the bottom
        // indicatorHeight pixels.
        canvas.drawRect(center - indicatorWidth / 2f, height - indicatorHeight,
                center + indicatorWidth / 2f, height, indicatorPaint);
    }
}
