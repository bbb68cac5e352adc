/*
 * A grid that code can drive as if directional keys were pressed, keeping its selection visible
 * even in touch mode. moveControlledSelection sets the controlled flag and sends synthetic key
 * presses; any touch clears the flag and returns the grid to normal touch behavior.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewDebug;
import android.widget.GridView;

/**
 * GridView used to get focus if clicked, and leave it when touched again.
 * With keycode, will focus or keep focus.
 */
public class CustomSelectorGridView extends GridView {

    /**
     * While true, isInTouchMode reports false, so the grid keeps drawing its selection highlight
     * as it does under key navigation. dispatchTouchEvent resets the flag.
     */
    boolean mIsControlled = false;

    public CustomSelectorGridView(Context context) {
        super(context);
    }

    public CustomSelectorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSelectorGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setControlled(boolean isControlled) {
        mIsControlled = isControlled;
    }

    public boolean isControlled() {
        return mIsControlled;
    }

    @Override
    @ViewDebug.ExportedProperty
    public boolean isInTouchMode() {
        return super.isInTouchMode() && !isControlled();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        setControlled(false);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Moves the selection one cell in reading order, wrapping across row ends by replaying key
     * presses.
     */
    public void moveControlledSelection(final boolean goRight) {
        setControlled(true);

        final int numCol = getNumColumns();
        int position = getSelectedItemPosition();
        final int keyCode;
        // With no selection yet, a single right press is sent to establish one.
        if (position < 0) {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (goRight) {
            // At the last column, numCol - 1 left presses return to the row's first column before
            // moving down. With 4 columns, position 7 goes left to 4, then down to 8.
            if ((position + 1) % numCol == 0) {
                for (int i = 1; i < numCol; i++) {
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
                }
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
            } else {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            }
        } else {
            // In the mirror case, at the first column, presses go right to the row's last column
            // and then up. Position 4 with 4 columns becomes 7, then 3.
            if (position % numCol == 0) {
                for (int i = 1; i < numCol; i++) {
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                }
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
            } else {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            }
        }

        // Each move is sent as a down/up pair so the grid sees a complete key press.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));

    }
}
