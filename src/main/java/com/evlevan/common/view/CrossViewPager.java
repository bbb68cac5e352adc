package com.evlevan.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that can be paged one page left or right by code, e.g. from a controller.
 */
public class CrossViewPager extends ViewPager {

    public CrossViewPager(Context context) {
        super(context);
    }

    public CrossViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return false when already on the first page
     */
    public boolean pageLeft() {
        if (getCurrentItem() > 0) {
            // Animates to the page, and the page-change listeners hear of it as for a swipe.
            setCurrentItem(getCurrentItem() - 1, true);
            return true;
        }
        return false;
    }

    /**
     * @return false when already on the last page
     */
    public boolean pageRight() {
        // A null adapter, or one with no pages, gives false; with 0 pages the check is 0 < -1.
        if (getAdapter() != null && getCurrentItem() < getAdapter().getCount() - 1) {
            setCurrentItem(getCurrentItem() + 1, true);
            return true;
        }
        return false;
    }
}
