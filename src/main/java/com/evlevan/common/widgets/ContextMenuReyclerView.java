package com.evlevan.common.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * RecyclerView whose selection can also be moved row by row from a controller. While it is, the
 * list reports it is not in touch mode, so its rows (which follow this) can take focus; the next
 * touch returns to touch mode.
 */
public class ContextMenuReyclerView extends RecyclerView {

    /**
     * Set by moveControlledSelection and cleared by the next touch. While set, isInTouchMode
     * reports false.
     */
    private boolean mControlledSelection = false;

    public ContextMenuReyclerView(Context context) {
        super(context);
    }

    public ContextMenuReyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuReyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Focuses the next (or previous) row; with no focused row yet, the first row shown is focused.
     */
    public void moveControlledSelection(boolean next) {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || getAdapter() == null || layoutManager.getChildCount() == 0) {
            return;
        }
        // This is set before the range check, so a move past either end still takes the list out
        // of touch mode.
        mControlledSelection = true;
        View focused = layoutManager.getFocusedChild();
        int target;
        if (focused == null) {
            // With nothing focused, the target is the first attached row itself, not the row after
            // it.
            target = layoutManager.getPosition(layoutManager.getChildAt(0));
        } else {
            target = layoutManager.getPosition(focused) + (next ? 1 : -1);
        }
        if (target < 0 || target >= getAdapter().getItemCount()) {
            return;
        }
        final int position = target;
        scrollToPosition(position);
        // The target row may not be laid out until the scroll's next layout pass, so focus is
        // requested on a post. If the row is still not bound then, nothing gets focus.
        post(new Runnable() {
            @Override
            public void run() {
                ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
                if (viewHolder != null) {
                    viewHolder.itemView.requestFocus();
                }
            }
        });
    }

    @Override
    public boolean isInTouchMode() {
        return !mControlledSelection && super.isInTouchMode();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch on the list passes here, even one a row consumes, so any touch returns the
        // list to touch mode.
        mControlledSelection = false;
        return super.dispatchTouchEvent(ev);
    }
}
