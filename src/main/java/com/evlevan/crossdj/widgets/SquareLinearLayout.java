package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * this View extends LinearLayout to apply custom measurement:
 * <ul>
 *     <li>the first child view will be measured as a square.</li>
 *     <li>other children are measured with their margins</li>
 *     <li>parent width is the given width, parent height is that width plus the heights of the other children</li>
 *
 * </ul>
 */
public class SquareLinearLayout extends LinearLayout {

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Children after the first are measured first, since their heights add to the total height.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        int otherChildrenHeight = 0;
        for (int i = 1; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            measureChildWithMargins(child, widthMeasureSpec, 0, widthMeasureSpec, 0);
            otherChildrenHeight += child.getMeasuredHeight();
        }

        // Width comes from the spec size alone, whatever its mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width + otherChildrenHeight;

        // The first child gets an exact square of the given width, e.g. 300x300 when the width is
        // 300.
        final int childWidgetMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final View childView = getChildAt(0);
        childView.measure(childWidgetMeasureSpec, childWidgetMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
