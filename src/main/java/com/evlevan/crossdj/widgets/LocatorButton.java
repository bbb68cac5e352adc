/*
 * A pad button for one locator number that uses its selected state to show whether that locator is
 * set, and in remove state draws a red cross over itself while selected.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.evlevan.crossdj.R;

/**
 * Pad for one locator of a deck. It is selected while its locator is set; in remove state a set
 * locator is crossed out, since touching it removes it.
 */
public class LocatorButton extends CrossButton {

    /**
     * Read once from the locatorNum XML attribute, defaulting to 0 when the attribute is absent.
     */
    private final int mLocatorNum;
    private boolean mRemoveState = false;
    private final Paint mRemovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LocatorButton(Context context) {
        this(context, null);
    }

    public LocatorButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocatorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LocatorButton, defStyle, 0);
        mLocatorNum = a.getInt(R.styleable.LocatorButton_locatorNum, 0);
        a.recycle();

        mRemovePaint.setColor(0xFFE53935);
        mRemovePaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels converted to pixels; at a density of 3 the stroke is 6 px
        // wide.
        mRemovePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public int getLocatorNum() {
        return mLocatorNum;
    }

    /**
     * true when the locator is set.
     */
    public void setState(boolean isSet) {
        setSelected(isSet);
    }

    public void setRemoveState(boolean removeState) {
        // Redraws only on an actual change, so repeated calls with the same value cost nothing.
        if (mRemoveState != removeState) {
            mRemoveState = removeState;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The button is drawn first so the cross lands on top of it.
        super.onDraw(canvas);
        // An unset locator is never crossed, even in remove state.
        if (mRemoveState && isSelected()) {
            // A quarter of the shorter side; a 120×80 pad gets inset 20, so one stroke runs from
            // (20,20) to (100,60).
            final float inset = Math.min(getWidth(), getHeight()) / 4f;
            canvas.drawLine(inset, inset, getWidth() - inset, getHeight() - inset, mRemovePaint);
            canvas.drawLine(getWidth() - inset, inset, inset, getHeight() - inset, mRemovePaint);
        }
    }
}
