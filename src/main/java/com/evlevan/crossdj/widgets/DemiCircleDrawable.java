/*
 * Draws a round button face as two half circles, left and right, each with its own border paint
 * and an optional filled half behind it. Bounds changes inset the circle by the border width.
 * Per-side flags decide which halves get the fill, and whether a border keeps a player color or
 * the gray-to-white tint set by setColorBorder. Every public setter invalidates the drawable so
 * the host redraws it.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.utils.CrossUtils;

public class DemiCircleDrawable extends Drawable {
    /**
     * mBorderOffset holds the buttonBorder dimension and serves as both the stroke width and the
     * inset of mCircle.
     */
    int mCenter, mHeight, mWidth, mBorderOffset;
    //mLeftBorderOpened & mRightBorderOpened : used to set cut of background face
    //mLeftBorderActive & mRightBorderActive : used to draw the border with the player color
    private boolean mLeftBorderOpened = false, mRightBorderOpened = false, mLeftBorderActive = false, mRightBorderActive = false;
    RectF mCircle = new RectF();
    Paint mLeftBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG),
            mRightBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG),
            mCenterPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int[] pressedStateSet = new int[]{android.R.attr.state_pressed};

    public DemiCircleDrawable(Resources res) {
        setupPainter(res);
    }

    private void setupPainter(Resources res) {
        mBorderOffset = res.getDimensionPixelSize(R.dimen.buttonBorder);
        mLeftBorderPainter.setStyle(Paint.Style.STROKE);
        mRightBorderPainter.setStyle(Paint.Style.STROKE);
        mCenterPainter.setStyle(Paint.Style.FILL);
        mLeftBorderPainter.setStrokeWidth(mBorderOffset);
        mRightBorderPainter.setStrokeWidth(mBorderOffset);
        // Inactive borders start at the base gray (106, 109, 115), the same point setColorBorder
        // interpolates from.
        mLeftBorderPainter.setColor(Color.argb(255, 106, 109, 115));
        mRightBorderPainter.setColor(Color.argb(255, 106, 109, 115));
        mCenterPainter.setColor(0xFF4A4D53);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Insetting by one stroke width keeps the stroke inside the bounds: a 100 px square with a
        // 4 px border gives a circle spanning 4 to 96.
        mCircle.set(bounds.left + mBorderOffset, bounds.top + mBorderOffset, bounds.right - mBorderOffset, bounds.bottom - mBorderOffset);
        mCenter = bounds.centerX();
    }

    @Override
    public void draw(Canvas canvas) {
        // Angles run clockwise from three o'clock, so starting at 90 (the bottom) a +180 sweep
        // covers the left half and a -180 sweep covers the right. With FILL style, each arc paints
        // that half disc.
        if (mLeftBorderOpened) {
            canvas.drawArc(mCircle, 90, 180, false, mCenterPainter);
        }
        if (mRightBorderOpened) {
            canvas.drawArc(mCircle, 90, -180, false, mCenterPainter);
        }
        // Borders are drawn after the fills so they sit on top of them.
        canvas.drawArc(mCircle, 90, 180, false, mLeftBorderPainter);
        canvas.drawArc(mCircle, 90, -180, false, mRightBorderPainter);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = false;

        int color = mCenterPainter.getColor();
        // The pressed state darkens the fill. The redraw is requested through invalidateSelf, and
        // the method returns false either way.
        if (StateSet.stateSetMatches(pressedStateSet, state) && color != 0xFF404445) {
            mCenterPainter.setColor(0xFF404445);//TODO remove fixed color
            changed = true;
        } else if (color != 0xFF4A4D53) {
            mCenterPainter.setColor(0xFF4A4D53);//TODO remove fixed color
            changed = true;
        }

        if (changed) {
            invalidateSelf();
        }
        return false;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Sets the border availability, so we can set things behind to be visible
     *
     * @param isOpened  whether the border is opened
     * @param playerIdx 0 for left, 1 for right, 10 for both
     */
    public void setBorderOpened(boolean isOpened, int playerIdx) {
        // Case 0 sets only the left side. CrossUtils.BOTH sets the left side, then falls through
        // to case 1 for the right. Any other index changes nothing but still invalidates.
        switch (playerIdx) {
            case 0:
            case CrossUtils.BOTH:
                mLeftBorderOpened = isOpened;
                // 10 also opens the right border

                if (playerIdx == 0) {
                    // then quit;
                    break;
                }

            case 1:
                mRightBorderOpened = isOpened;
                break;
        }
        invalidateSelf();
    }

    /**
     * Sets whether the border is drawn with the player color
     *
     * @param isActive  whether the border is active
     * @param playerIdx 0 or 10 for left, 1 for right
     */
    public void setBorderActive(boolean isActive, int playerIdx) {
        // Unlike setBorderOpened, CrossUtils.BOTH here affects only the left flag and paint, and
        // it is passed as the index to ThemeUtils.getPlayerColor.
        switch (playerIdx) {
            case 0:
            case CrossUtils.BOTH:
                // The flag is stored before the setColorBorder call because that method skips
                // sides marked active.
                mLeftBorderActive = isActive;

                if (isActive) {
                    mLeftBorderPainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
                } else {
                    // An inactive border turns white when its side is opened and base gray
                    // otherwise. With CrossUtils.BOTH, setColorBorder also recolors the right
                    // border unless that side is active.
                    setColorBorder(mLeftBorderOpened ? 1.0f : 0f, playerIdx);
                }
                break;

            case 1:
                mRightBorderActive = isActive;
                if (isActive) {
                    mRightBorderPainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
                } else {
                    setColorBorder(mRightBorderOpened ? 1.0f : 0f, playerIdx);
                }
                break;
        }
        invalidateSelf();
    }

    /**
     * Set the color of the inactive border(s) of the given player
     *
     * @param interpolatedTransition the % of transition between base color and white
     */
    public void setColorBorder(float interpolatedTransition, int playerIdx) {

        // Each channel moves linearly from the base gray toward 255 and is truncated. At 0.5, red
        // is 106 + 149 * 0.5 = 180.5, giving 180; green is 182 and blue 185.
        int valueToReachRed = (int) (106f + (255f - 106f) * interpolatedTransition);
        int valueToReachGreen = (int) (109f + (255f - 109f) * interpolatedTransition);
        int valueToReachBlue = (int) (115f + (255f - 115f) * interpolatedTransition);

        switch (playerIdx) {
            case 0:
            case CrossUtils.BOTH:
                // Active sides keep their player color. The fall-through for CrossUtils.BOTH
                // matches setBorderOpened.
                if (!mLeftBorderActive) {
                    mLeftBorderPainter.setColor(Color.argb(255, valueToReachRed, valueToReachGreen, valueToReachBlue));
                }
                if (playerIdx == 0) {
                    break;
                }
            case 1:
                if (!mRightBorderActive) {
                    mRightBorderPainter.setColor(Color.argb(255, valueToReachRed, valueToReachGreen, valueToReachBlue));
                }
                break;
        }

        invalidateSelf();
    }
}
