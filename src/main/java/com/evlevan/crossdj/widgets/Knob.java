/*
 * Turns a vertical drag into a value from 0 to 1 and draws it as an arc and a pointer on a round
 * body. A drag is measured from the value and finger position saved on touch-down, so the knob
 * never jumps. Only user drags call OnKnobChangeListener; values pushed by the engine are simply
 * stored and redrawn, and they are dropped while the knob is held, so mIsTouched is shared state
 * between the touch handling and the engine callback.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Rotary knob with a value of 0..1 over a 270 degree turn. Dragging up turns it clockwise; the
 * engine pushes its value through positionListener.
 */
public class Knob extends View {

    public interface OnKnobChangeListener {
        void valueChanged(Knob knob, float value);
    }

    /**
     * Canvas angles run clockwise from 3 o'clock with y down, so 135 degrees is lower left and the
     * 270 degree sweep ends at 405, lower right, leaving a gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    // Drag distance, in dp, that turns the knob from 0 to 1.
    private static final float FULL_DRAG_DP = 200f;

    /**
     * Volatile because the engine may write these from another thread while the UI thread reads
     * them.
     */
    private volatile float mValue = 0f;
    private volatile boolean mIsTouched = false;
    private float mStartY;
    private float mStartValue;
    private OnKnobChangeListener mListener;

    private final float mDp;
    private final Paint mBodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public Knob(Context context) {
        this(context, null);
    }

    public Knob(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Knob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDp = context.getResources().getDisplayMetrics().density;
        mBodyPaint.setColor(0xFF4C5159);
        mRingPaint.setColor(0xFF2A2D33);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(3 * mDp);
        mValuePaint.setColor(0xFF5EDAFE);
        mValuePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setStrokeWidth(3 * mDp);
        mIndicatorPaint.setColor(0xFFFFFFFF);
        mIndicatorPaint.setStrokeWidth(2 * mDp);
        mIndicatorPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnKnobChangeListener(OnKnobChangeListener listener) {
        mListener = listener;
    }

    /**
     * Engine callback, (D)V, value 0..1, possibly off the UI thread. Ignored while the knob is
     * being turned.
     */
    public void positionListener(double value) {
        if (!mIsTouched) {
            // postInvalidate rather than invalidate, since this may run off the UI thread.
            mValue = clamp((float) value);
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouched = true;
                mStartY = event.getY();
                // The drag is relative to this value, so the first move does not snap the knob to
                // the finger.
                mStartValue = mValue;
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving up gives a positive delta; at a density of 2 the full range takes 400 px,
                // so 100 px up from 0.2 gives 0.45.
                final float value = clamp(mStartValue + (mStartY - event.getY()) / (FULL_DRAG_DP * mDp));
                // Once the value is clamped at 0 or 1, further dragging changes nothing and the
                // listener is not called again.
                if (value != mValue) {
                    mValue = value;
                    if (mListener != null) {
                        mListener.valueChanged(this, value);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouched = false;
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                setPressed(false);
                return true;
            default:
                // Returning true for every other action keeps this view receiving the rest of the
                // gesture.
                return true;
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float w = getWidth() - getPaddingLeft() - getPaddingRight();
        final float h = getHeight() - getPaddingTop() - getPaddingBottom();
        final float cx = getPaddingLeft() + w / 2;
        final float cy = getPaddingTop() + h / 2;
        // The 3 dp inset keeps the 3 dp ring stroke, which is centred on the radius, inside the
        // view.
        final float radius = Math.min(w, h) / 2 - 3 * mDp;
        // A view too small for a ring draws nothing.
        if (radius <= 0) {
            return;
        }

        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mRingPaint);
        // The value arc covers the same start angle with its sweep scaled by the value, for
        // example 135 degrees of sweep at 0.5.
        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE * mValue, false, mValuePaint);

        // The body stops 5 dp inside the ring, so the arcs stay visible around it.
        final float bodyRadius = radius - 5 * mDp;
        canvas.drawCircle(cx, cy, bodyRadius, mBodyPaint);

        final double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * mValue);
        // The pointer runs from 30 % to 90 % of the body radius at the value's angle; at 0.5 the
        // angle is 270 degrees, pointing straight up.
        canvas.drawLine(cx + (float) Math.cos(angle) * bodyRadius * 0.3f, cy + (float) Math.sin(angle) * bodyRadius * 0.3f,
                cx + (float) Math.cos(angle) * bodyRadius * 0.9f, cy + (float) Math.sin(angle) * bodyRadius * 0.9f,
                mIndicatorPaint);
    }
}
