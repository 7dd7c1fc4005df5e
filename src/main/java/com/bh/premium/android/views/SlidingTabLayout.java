/*
 * Lays one TextView per pager page into a horizontal LinearLayout inside this scroll view, and
 * draws the underline itself after the children. setViewPager must run after the pager has its
 * adapter, because it reads the page count and titles only once. A tap sets the pager's page. The
 * page-change listener then scrolls the chosen tab to the middle and redraws, so dispatchDraw
 * moves the underline.
 */
package com.bh.premium.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bh.premium.android.util.Utils;

/**
 * Tabs over a ViewPager: one per page, titled by the adapter's getPageTitle. A tap on a tab shows
 * its page, and the current page's tab is underlined in its indicator colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private int[] indicatorColors = {Color.WHITE};
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // With fillViewport the strip is at least as wide as this view, so the zero-width,
        // weight-1 tabs share that width equally when they fit.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 3 dp in pixels: at density 2 that is 6 px.
        indicatorHeight = Utils.dpToPx(context, 3);
    }

    /**
     * Colours of the underline, taken in turn by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        tabStrip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int padding = Utils.dpToPx(getContext(), 12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            // A final copy of i, because the click listener captures it.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                View tab = tabStrip.getChildAt(position);
                // Centres the tab: with tab left 300, tab width 100 and view width 400, the scroll
                // goes to 300 - 150 = 150.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                invalidate();
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Skips drawing until setViewPager has run, and whenever the pager's current item has no
        // tab.
        if (viewPager != null && viewPager.getCurrentItem() < tabStrip.getChildCount()) {
            int position = viewPager.getCurrentItem();
            View tab = tabStrip.getChildAt(position);
            // Colours cycle by position: with two colours, tab 2 takes the first one; an empty
            // array would divide by zero.
            indicatorPaint.setColor(indicatorColors[position % indicatorColors.length]);
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
