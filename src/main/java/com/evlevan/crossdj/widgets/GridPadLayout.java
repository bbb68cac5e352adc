/*
 * Lays out its children as equal-sized pads in row-major order and forwards each pad's events to
 * one listener, together with the pad's index. Pads are wired once in onFinishInflate, where each
 * index is fixed as the child's position at that moment. onMeasure computes one common pad size
 * from the column and row counts and the spacing, and onLayout places every child from that size.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grid of sampler pads (PadButton): one row up to four pads, two rows beyond. Each pad gets a
 * SamplerPadDrawable background, and its clicks, touches and drags are passed on with the pad
 * index. Pads come from the layout.
 */
public class GridPadLayout extends ViewGroup {

    public interface OnPadEventListener {
        void onPadClick(View gridPad, int padIdx);

        boolean onPadTouch(View pad, int padIdx, MotionEvent event);

        boolean onPadDragEvent(View pad, int padIdx, DragEvent event);
    }

    private OnPadEventListener mListener;
    private final int mSpacing;

    public GridPadLayout(Context context) {
        this(context, null);
    }

    public GridPadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridPadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Gap between pads, 4 dp, for example 8 px at a density of 2.
        mSpacing = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnPadEventListener(OnPadEventListener listener) {
        mListener = listener;
    }

    /**
     * Only the children present when inflation finishes get a background and listeners.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            initPad(getChildAt(i), i);
        }
    }

    /**
     * padIdx is captured by the listeners, so it stays the child's inflation index.
     */
    private void initPad(View pad, final int padIdx) {
        pad.setBackground(new SamplerPadDrawable(getResources()));
        pad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPadClick(v, padIdx);
                }
            }
        });
        pad.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false when there is no listener, or when it declines, lets the pad
                // handle the touch itself, so clicks can still reach onPadClick.
                return mListener != null && mListener.onPadTouch(v, padIdx, event);
            }
        });
        pad.setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return mListener != null && mListener.onPadDragEvent(v, padIdx, event);
            }
        });
    }

    private int getColumnCount() {
        final int count = getChildCount();
        // 3 pads give 3 columns, 5 give 3 columns over two rows, 8 give 4; with no pads this
        // returns 1, so onMeasure never divides by zero.
        return count <= 4 ? Math.max(count, 1) : (count + 1) / 2;
    }

    private int getRowCount() {
        return getChildCount() <= 4 ? 1 : 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int columns = getColumnCount();
        final int rows = getRowCount();
        // Example: a width of 400 with no padding, 4 columns and an 8 px spacing gives (400 - 3 *
        // 8) / 4 = 94 px per pad; the result is clamped at 0 when the space is too small.
        final int padWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - mSpacing * (columns - 1)) / columns);
        final int padHeight = Math.max(0, (height - getPaddingTop() - getPaddingBottom() - mSpacing * (rows - 1)) / rows);
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(padWidth, MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(padHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        // Takes both spec sizes as they are, whatever the measure mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int columns = getColumnCount();
        for (int i = 0; i < getChildCount(); i++) {
            final View pad = getChildAt(i);
            // Every pad has the same measured size, so its column (i % columns) and row (i /
            // columns) fix its position; with 3 columns, pad 4 goes to column 1 of row 1.
            final int left = getPaddingLeft() + (i % columns) * (pad.getMeasuredWidth() + mSpacing);
            final int top = getPaddingTop() + (i / columns) * (pad.getMeasuredHeight() + mSpacing);
            pad.layout(left, top, left + pad.getMeasuredWidth(), top + pad.getMeasuredHeight());
        }
    }
}
