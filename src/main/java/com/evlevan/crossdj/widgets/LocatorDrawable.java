package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Marker of one locator on a track view: a vertical line over the whole height and a small flag
 * holding the locator number, at the top (or at the bottom when inverted).
 */
public class LocatorDrawable extends Drawable {

    private final String mLabel;
    private final float mFlagSize;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mHeight = 0;
    private boolean mInverted = false;
    // Position as a fraction of the track; negative while the locator is not set.
    private float mPositionNormalized = -1;
    private float mPositionPx = 0;

    /**
     * @param dp      display density
     * @param number  number shown in the flag (1..8)
     */
    public LocatorDrawable(float dp, int number) {
        mLabel = String.valueOf(number);
        // The flag is a 9 dp square and the text is 85% of it, e.g. a 27 px flag with about 23 px
        // text at density 3.
        mFlagSize = 9 * dp;
        mLinePaint.setColor(0xFFFFC107);
        mLinePaint.setStrokeWidth(1 * dp);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mFlagSize * 0.85f);
    }

    /**
     * drawAt reads these; until this is called the height is 0 and the line has no length.
     */
    public void computeSize(int height, boolean inverted) {
        mHeight = height;
        mInverted = inverted;
    }

    /**
     * Moves a set locator to the same fraction of a new width.
     */
    public void changePositionLocator(int width) {
        // An unset locator keeps its old pixel position, which draw ignores.
        if (mPositionNormalized >= 0) {
            mPositionPx = mPositionNormalized * width;
        }
    }

    public void setLocator(float positionNormalized, int width) {
        mPositionNormalized = positionNormalized;
        // The pixel position is the fraction of the width, e.g. 0.25 of 800 px gives 200 px.
        mPositionPx = positionNormalized * width;
    }

    public void removeLocator() {
        // Only the fraction is cleared; draw checks it and skips the marker.
        mPositionNormalized = -1;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mPositionNormalized >= 0) {
            drawAt(canvas, mPositionPx);
        }
    }

    /**
     * Draws whether or not the locator is set; only draw checks that.
     */
    public void drawAt(Canvas canvas, float x) {
        canvas.drawLine(x, 0, x, mHeight, mLinePaint);
        // Inverted, the flag sits against the bottom edge, one flag size above the height.
        final float flagTop = mInverted ? mHeight - mFlagSize : 0;
        canvas.drawRect(x, flagTop, x + mFlagSize, flagTop + mFlagSize, mLinePaint);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative, so subtracting the mean of ascent and descent moves the baseline
        // down until the glyphs' middle meets the flag's middle.
        canvas.drawText(mLabel, x + mFlagSize / 2, flagTop + mFlagSize / 2 - (fm.ascent + fm.descent) / 2, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mLinePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mLinePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, since both paints are anti-aliased and take an alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
