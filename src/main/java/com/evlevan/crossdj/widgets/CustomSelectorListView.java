/*
 * A list whose selection code can step with synthetic up/down key presses while it stays
 * highlighted in touch mode. moveControlledSelection sets the controlled flag, which hides touch
 * mode from the list until the next touch event clears it.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewDebug;
import android.widget.ListView;

/**
 * ListView used to get focus if clicked, and leave it when touched again.
 * With keycode, will focus or keep focus.
 */
public class CustomSelectorListView extends ListView {

    boolean mIsControlled = false;

    public CustomSelectorListView(Context context) {
        super(context);
    }

    public CustomSelectorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSelectorListView(Context context, AttributeSet attrs, int defStyle) {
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

    public void moveControlledSelection(boolean goDown) {
        setControlled(true);

        // Focus is requested before the key presses so the list can act on them.
        requestFocus();
        // Each call moves one row: down when goDown is true, up otherwise, sent as a full down/up
        // press.
        int keyCode = goDown ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
