package com.evlevan.common.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * RecyclerView whose rows are dragged to a new position: a row's handle starts the drag with
 * manageMoveFromTouch, the list then follows the finger and reports the row it is over, and the
 * drop (or touchEventsEnded) ends it.
 */
public class DragAndDropRecyclerView extends RecyclerView {

    public interface OnMoveElementListener {
        void startMove(int position);

        void onElementMoved(int initialPosition, int newPosition);

        void endMove(int initialPosition, int newPosition);
    }

    /**
     * Ends are reported as adapter positions. Intermediate rows are reported only when the target
     * changes.
     */
    private OnMoveElementListener mOnMoveListener;
    private boolean mMoving = false;
    private int mFromPosition = NO_POSITION;
    private int mToPosition = NO_POSITION;

    public DragAndDropRecyclerView(Context context) {
        super(context);
    }

    public DragAndDropRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMoveListener(OnMoveElementListener onMoveListener) {
        mOnMoveListener = onMoveListener;
    }

    /**
     * @param event     the down event on the handle
     * @param itemView  the row being moved
     * @param handleTop top of the handle in the row
     */
    public void manageMoveFromTouch(MotionEvent event, View itemView, int handleTop) {
        // A row with no adapter position (for example, one being removed) starts no move.
        int position = getChildAdapterPosition(itemView);
        if (position == NO_POSITION) {
            return;
        }
        mMoving = true;
        mFromPosition = position;
        // The target starts at the origin, so the first onElementMoved comes only once the finger
        // reaches another row.
        mToPosition = position;
        if (mOnMoveListener != null) {
            mOnMoveListener.startMove(position);
        }
    }

    public void touchEventsEnded() {
        if (mMoving) {
            mMoving = false;
            if (mOnMoveListener != null) {
                // endMove can report the same from and to positions when the row was never moved.
                mOnMoveListener.endMove(mFromPosition, mToPosition);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While moving, the events go to this list rather than to the handle or to scrolling.
        return mMoving || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!mMoving) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The row is probed at the horizontal centre, so only the finger's Y position
                // counts. A gap between rows gives no child, and the last target is kept.
                View under = findChildViewUnder(getWidth() / 2f, e.getY());
                int position = under == null ? NO_POSITION : getChildAdapterPosition(under);
                if (position != NO_POSITION && position != mToPosition) {
                    mToPosition = position;
                    if (mOnMoveListener != null) {
                        mOnMoveListener.onElementMoved(mFromPosition, position);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchEventsEnded();
                break;
        }
        // Every event is consumed while moving, including ACTION_DOWN and pointer events that the
        // switch ignores.
        return true;
    }
}
