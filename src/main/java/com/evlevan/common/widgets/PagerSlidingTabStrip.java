/*
 * Builds one text tab per page of a ViewPager inside a horizontally scrolling row and keeps the
 * row in step with the pager. setViewPager must be called first: it fills the tab container, hooks
 * a page-change listener and selects the page already shown. After that, each page change runs
 * selectTab, which recolours the titles, scrolls the chosen tab to the middle and invalidates the
 * strip. onDraw then paints the underline under the tab of mPager's current item. The theme accent
 * colour in mIndicatorPaint also serves as the selected title colour.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.evlevan.mvlib.R;

/**
 * Row of tabs named by the pager's page titles: a tap selects the page, and the tab of the
 * current page is underlined in the theme accent colour and kept in view.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Sole child of the scroll view; its children are the tabs in page order, so child index i is
     * page i.
     */
    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    /**
     * Underline thickness in pixels, converted once from 3 dp; at a density of 2 this is 6 px.
     */
    private final int mIndicatorHeight;
    private ViewPager mPager;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the container to at least the strip width, so the weight-1 tabs
        // share the whole width when they fit.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Without this the view may skip onDraw, and the underline would never be painted.
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        TypedValue accent = new TypedValue();
        // The resolved data of colorAccent is used directly as an ARGB colour, for both the
        // underline and the selected title.
        context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        mIndicatorPaint.setColor(accent.data);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Old tabs are dropped so a later call rebuilds the row from the new adapter.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy of the index, because the click listener reads it after the loop has
            // moved on.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the container width.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // The page already shown fires no page-change event, so it is selected here by hand.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        // The selected title takes the accent colour and every other title is white.
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            ((TextView) mTabsContainer.getChildAt(i)).setTextColor(i == position ? mIndicatorPaint.getColor() : Color.WHITE);
        }
        // getChildAt gives null for a position with no tab, and the scroll is then skipped.
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // Centres the tab: with a strip 400 wide and a tab at left 500 with width 100, the
            // scroll x is 500 - 150 = 350, so the tab shows at 150..250 with 150 on each side.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The underline follows the pager's current item, not the last selected position; nothing
        // is drawn before setViewPager.
        View tab = mPager == null ? null : mTabsContainer.getChildAt(mPager.getCurrentItem());
        if (tab != null) {
            // A band mIndicatorHeight tall along the bottom edge, spanning the tab's left and
            // right in container coordinates.
            canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(), mIndicatorPaint);
        }
    }
}
