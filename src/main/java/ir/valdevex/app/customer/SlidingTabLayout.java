/*
 * Builds one clickable TextView tab for each page title of a ViewPager's adapter, inside a
 * horizontally scrolling strip, and draws a coloured bar under the current tab. setViewPager
 * creates the tabs and hooks pageListener to the pager. During a swipe the bar moves fractionally
 * toward the next tab. When a page is selected, its tab is marked selected and scrolled toward the
 * centre. setDistributeEvenly must be called before setViewPager, because tab widths are fixed
 * when the tabs are built.
 */
package ir.valdevex.app.customer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one for each page title of a ViewPager's adapter. Tapping a tab shows its page;
 * a strip in the colorizer's colour under the tabs marks the current page and follows swipes.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * The scroll view's only child; it holds the tabs and the bar's position.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;
    /**
     * When null, the bar is drawn black (0xFF000000).
     */
    private TabColorizer tabColorizer;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 to 1 as the page slides toward position + 1, so the bar
            // moves by the same fraction.
            tabStrip.moveTo(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.moveTo(position, 0f);
            // Selection snaps the offset to 0, then updates the selected state and scroll position
            // of the tabs.
            markSelected(position);
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the view's width when the tabs are narrower, which
        // evenly weighted tabs need in order to share the full width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter and keeps them in step with the pager. Calling it
     * again (with the same or another pager) rebuilds them.
     */
    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager first, so only the newest pager moves the bar.
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(pageListener);
        tabStrip.removeAllViews();
        viewPager = pager;
        // A null pager, or one without an adapter, gets no tabs and no listener; viewPager still
        // holds whatever was passed in.
        if (pager == null || pager.getAdapter() == null)
            return;
        pager.addOnPageChangeListener(pageListener);

        PagerAdapter adapter = pager.getAdapter();
        int padding = G.convertDpToPixel(12, getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            tab.setLayoutParams(params);
            // Captured for each tab so that each click selects its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        // Places the bar and the selection at the pager's current page without waiting for a
        // scroll event.
        tabStrip.moveTo(pager.getCurrentItem(), 0f);
        markSelected(pager.getCurrentItem());
    }

    private void markSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++)
            tabStrip.getChildAt(i).setSelected(i == position);
        View tab = tabStrip.getChildAt(position);
        // Centres the tab: with a 400px view, a tab at left 500 and width 100 gives x = 500 - 150
        // = 350. The scroll view clamps out-of-range values, such as the negatives that the first
        // tabs produce.
        if (tab != null)
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
    }

    /**
     * Holds the tabs and draws the strip under the current one, part way to the next while a swipe
     * is in progress.
     */
    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int stripHeight;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw by default, and the bar is drawn there.
            setWillNotDraw(false);
            stripHeight = G.convertDpToPixel(3, context);
        }

        void moveTo(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            // Draws nothing when there is no tab at position, as before any tabs are built.
            if (tab == null)
                return;
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            // Example: the current tab spans 0 to 100 and the next spans 100 to 250; with offset
            // 0.5 the bar spans 50 to 175.
            if (next != null && offset > 0f) {
                left += (next.getLeft() - left) * offset;
                right += (next.getRight() - right) * offset;
            }
            paint.setColor(tabColorizer != null ? tabColorizer.getIndicatorColor(position) : 0xFF000000);
            // The bar fills the bottom stripHeight pixels (3dp) of the strip.
            canvas.drawRect(left, getHeight() - stripHeight, right, getHeight(), paint);
        }
    }
}
