/*
 * A list whose rows can be dragged by a handle, and which scrolls itself while a drag hovers near
 * its top or bottom edge. When a press lands on a view with id moveSongsButton, onTouch starts a
 * system drag carrying that row's adapter position, and the shadow builder records half the shadow
 * height. onDragEvent uses that offset so scrolling starts when the shadow's edge, not the finger,
 * reaches the list edge.
 */
package com.evlevan.crossdj.widgets;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evlevan.crossdj.R;

/**
 * Drag and Drop ListView
 * handling dragging touch adjustment
 */
public class DragAndDropListView extends ListView implements View.OnTouchListener {

    boolean isInDragMode = false;
    private int mOffsetDragCompY;

    public DragAndDropListView(Context context) {
        super(context);
    }

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While isInDragMode is true, every touch is consumed without reaching ListView handling.
        return isInDragMode || super.onTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN && v.getId() == R.id.moveSongsButton) {
            // getPositionForView gives the adapter position of the row holding the handle.
            // Subtracting the first visible position turns it into the child index getChildAt
            // expects.
            int position = getPositionForView(v) - getFirstVisiblePosition();

            final View row = getChildAt(position);
            Intent dataPosition = new Intent();
            dataPosition.putExtra("position", getPositionForView(v));
            // The adapter position travels as the "position" extra so a drop handler can tell
            // which row was dragged. The row itself is also passed as the drag's local state.
            ClipData data = ClipData.newIntent("", dataPosition);
            DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(row) {

                @Override
                public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                    super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                    // The touch point sits at the shadow's left edge, halfway down, and half the
                    // shadow height is kept for edge scrolling in onDragEvent.
                    shadowTouchPoint.set(0, shadowSize.y / 2);
                    mOffsetDragCompY = shadowSize.y / 2;
                }

                @Override
                public void onDrawShadow(Canvas canvas) {
                    canvas.save();
                    canvas.translate(row.getLeft(), 0);
                    row.draw(canvas);
                    canvas.restore();
                }
            };
            row.startDrag(data, shadowBuilder, row, 0);
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            //offset during drag : positive offset is bellow the list (required to go top of list)
            //negative offset is above the list (because drag takes all the space underthe finder)
            float dragYTop = event.getY() - getListPaddingTop() - mOffsetDragCompY;
            float dragYBottom = event.getY() - getListPaddingBottom() + mOffsetDragCompY;
            // The scroll amount is 10% of the overshoot, passed to smoothScrollByOffset, which
            // counts list positions rather than pixels. With a half height of 50 and a touch 30 px
            // below the padded top, -20 gives -2, two items up. An overshoot under 10 px truncates
            // to zero and does not scroll.
            if (dragYTop <= 0) {
                smoothScrollByOffset((int) (dragYTop * 0.1f));
            } else if (dragYBottom >= getHeight()) {
                // The bottom edge mirrors this: a shadow bottom 30 px past getHeight() scrolls
                // three items down.
                smoothScrollByOffset((int) ((dragYBottom - getHeight()) * 0.1f));
            }
        }

        return super.onDragEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
