/*
 * The host registers getOnScrollListener() on the RecyclerView so the thumb follows scrolling, and
 * calls setRecyclerView so touches can move the list. These two steps are independent, and either
 * can be missing. Scroll events and touches both set mProgress, and onDraw turns it into the
 * thumb's top. Touch jumps go by adapter position, not by pixel offset.
 */
package com.evlevan.common.view.fastscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.mvlib.R;

/**
 * Vertical bar beside a RecyclerView: its thumb follows the list's scroll position, and touching or
 * dragging along the bar jumps the list to the same relative position.
 */
public class VerticalRecyclerViewFastScroller extends View {

    private RecyclerView mRecyclerView;
    private final Paint mThumbPaint = new Paint();
    /**
     * This is 48 dp converted to pixels. The thumb's top is scaled over the bar height minus this
     * value, so the thumb stays inside the bar.
     */
    private final int mThumbHeight;
    /**
     * Scroll position of the list, from 0 (top) to 1 (bottom).
     */
    private float mProgress = 0f;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The scrollable distance is the content height less the visible part. For example,
            // range 2000, extent 500 and offset 750 give 750 / 1500 = 0.5.
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            mProgress = range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0f;
            invalidate();
        }
    };

    public VerticalRecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        TypedValue accent = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        mThumbPaint.setColor(accent.data);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Progress 0 puts the thumb at the top, and 1 puts it flush with the bottom.
        float top = mProgress * (getHeight() - mThumbHeight);
        canvas.drawRect(getWidth() / 3f, top, getWidth(), top + mThumbHeight, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null || getHeight() <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float progress = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                int itemCount = mRecyclerView.getAdapter().getItemCount();
                if (itemCount > 0) {
                    // Maps progress onto item indices 0 to itemCount-1, so 0.5 with 101 items
                    // scrolls to item 50.
                    mRecyclerView.scrollToPosition((int) (progress * (itemCount - 1)));
                }
                mProgress = progress;
                invalidate();
                return true;
            default:
                // Other actions are consumed as well, so the view keeps receiving the gesture.
                return true;
        }
    }
}
