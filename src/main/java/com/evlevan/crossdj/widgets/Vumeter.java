/*
 * Draws a two-channel level meter: each channel is a filled bar rising from the bottom of its half
 * of the padded width, with a red strip above it while that channel's input is over 1.
 * updateSources caps linear levels at 1 and maps them through toIecScale to a 0 to 1 fraction. It
 * then scales that fraction by the padded height from onSizeChanged and posts a redraw, and onDraw
 * paints the stored heights. Before the first size change the padded height is 0, so the bars stay
 * empty. The opacity attribute only sets the background's alpha.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.R;

/**
 * Stereo level meter with a clipping indicator above each channel.
 *
 */
public class Vumeter extends View {

    public Paint volumePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint clippingPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Bar heights in pixels, not input levels.
     */
    float volumeSourceLeft = 0;
    float volumeSourceRight = 0;

    /**
     * Built in onSizeChanged; null until then.
     */
    RectF clippingRectLeft;
    RectF clippingRectRight;

    int mHeight = 0;
    int mPaddedHeight = 0;
    int mHalfPaddedWidth = 0;

    boolean isClippingLeft = false;

    boolean isClippingRight = false;

    /**
     * Captured once, after View's constructor has read the padding attributes. mPaddingTop is
     * later moved down by the clipping strip height.
     */
    int mPaddingLeft = getPaddingLeft();
    int mPaddingRight = getPaddingRight();
    int mPaddingTop = getPaddingTop();
    int mPaddingBottom = getPaddingBottom();
    /**
     * Gap of 1 dp on each side of the center line between the channels.
     */
    float mPaddingMiddle;
    private float sizeClippingRect;

    /**
     * Last raw inputs, used to skip unchanged updates; they start at 0, so a first call with two
     * zeros does nothing.
     */
    float oldSourceLeft;
    float oldSourceRight;

    public Vumeter(Context context) {
        this(context, null);
    }

    public Vumeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Vumeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray vumeter = context.obtainStyledAttributes(attrs,
                R.styleable.Vumeter, defStyle, 0);
        // Gets the Vumeter specified opacity  value or sets it to opaque is not specified
        final float alpha = vumeter.getFloat(R.styleable.Vumeter_opacity, 1.0f);
        //Applies the opacity to the drawable resource if any
        final Drawable background = getBackground();
        if (background != null) {
            // For example, an opacity of 0.5 gives an alpha of 127.
            background.setAlpha((int) (255.0f * alpha));
        }

        vumeter.recycle();

        Resources resources = getResources();

        float density = resources.getDisplayMetrics().density;
        mPaddingMiddle = density;
        clippingPainter.setColor(Color.RED);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Resources res = getResources();

        mHeight = h;
        // Half the padded width, rounded down: w 50 with 2 px side padding gives 23.
        mHalfPaddedWidth = (w - mPaddingLeft - mPaddingRight) >> 1;

        float density = res.getDisplayMetrics().density;

        sizeClippingRect = 5 * density;
        // The strips lie at negative y, which onDraw's translation by mPaddingTop moves into the
        // band reserved above the bars.
        clippingRectLeft = new RectF(0, -sizeClippingRect, mHalfPaddedWidth - mPaddingMiddle, 0);
        clippingRectRight = new RectF(mHalfPaddedWidth + mPaddingMiddle, -sizeClippingRect, mHalfPaddedWidth * 2, 0);

        // Reads getPaddingTop() rather than mPaddingTop because mPaddingTop is shifted below. h
        // 200, 4 px vertical padding and density 2 give a 10 px strip and a height of 200 - 4 - 4
        // - 10 = 182.
        mPaddedHeight = (int) (mHeight - getPaddingTop() - mPaddingBottom - sizeClippingRect);

        // Built from getPaddingTop() each time, so repeated size changes do not add the strip
        // height twice.
        mPaddingTop = (int) (getPaddingTop() + sizeClippingRect);
    }

    public synchronized void updateSources(float newSourceLeft, float newSourceRight) {
        // Exact float comparison: any change to either channel triggers a recompute.
        if (oldSourceLeft != newSourceLeft || oldSourceRight != newSourceRight) {
            oldSourceLeft = newSourceLeft;
            oldSourceRight = newSourceRight;
            if (newSourceLeft > 1) {
                isClippingLeft = true;
                newSourceLeft = 1;
            } else {
                isClippingLeft = false;
            }
            if (newSourceRight > 1) {
                isClippingRight = true;
                newSourceRight = 1;
            } else {
                isClippingRight = false;
            }
            // A level of 0.1 is -20 dB, which maps to 0.5, so a padded height of 182 gives a 91 px
            // bar.
            volumeSourceLeft = toIecScale(newSourceLeft) * mPaddedHeight;
            volumeSourceRight = toIecScale(newSourceRight) * mPaddedHeight;
            // postInvalidate lets this run off the UI thread.
            postInvalidate();
        }
    }

    private float toIecScale(float value) {
        // A level of 0 gives negative infinity dB, which falls in the first band and maps to 0.
        float valueDB = (float) (20.0 * Math.log10(value));
        float fDef;

        // Piecewise linear bands: -70 dB maps to 0, -60 to 0.025, -50 to 0.075, -40 to 0.15, -30
        // to 0.3, -20 to 0.5, and 0 dB, a level of 1, maps to 1.0.
        if (valueDB < -70)
            fDef = 0;
        else if (valueDB < -60)
            fDef = (valueDB + 70) * 0.0025F;
        else if (valueDB < -50)
            fDef = (valueDB + 60) * 0.005F + 0.025F;
        else if (valueDB < -40)
            fDef = (valueDB + 50) * 0.0075F + 0.075F;
        else if (valueDB < -30)
            fDef = (valueDB + 40) * 0.015F + 0.15F;
        else if (valueDB < -20)
            fDef = (valueDB + 30) * 0.02F + 0.3F;
        else
            fDef = (valueDB + 20) * 0.025F + 0.5F;

        return fDef;
    }

    public void setVolumeColor(int color) {
        volumePainter.setColor(color);
        volumePainter.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.translate(mPaddingLeft, mPaddingTop);
        // Each bar runs from the padded height less its level down to the bottom; the left bar
        // ends half the middle gap before the center.
        canvas.drawRect(0, (mPaddedHeight - volumeSourceLeft), mHalfPaddedWidth - mPaddingMiddle, mPaddedHeight, volumePainter); //left channel
        canvas.drawRect(mHalfPaddedWidth + mPaddingMiddle, (mPaddedHeight - volumeSourceRight), mHalfPaddedWidth * 2, mPaddedHeight, volumePainter); //right channel
        if (isClippingLeft)
            canvas.drawRect(clippingRectLeft, clippingPainter); //clip for left channel
        if (isClippingRight)
            canvas.drawRect(clippingRectRight, clippingPainter);// clip for right channel
        canvas.restore();
    }

}
