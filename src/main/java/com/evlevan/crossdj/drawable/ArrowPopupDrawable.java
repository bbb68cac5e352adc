/*
 * Fills a speech-bubble shape in one colour: a rectangle with optionally rounded corners, plus a
 * triangular arrow on its top or bottom edge. The whole outline is built into one path only when
 * the bounds change, and draw just fills that path. So arrow height, centre, gravity and corner
 * radius must be set before setBounds; their setters request a redraw but do not rebuild the path.
 */
package com.evlevan.crossdj.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * A popup bubble type drawable with corners:
 * <ul>
 * <li>rounded or not
 * <li>an arrow at the top or bottom
 * </ul>
 */

public class ArrowPopupDrawable extends Drawable {

    private final Path mPath = new Path();
    private final RectF mRoundedRect = new RectF();

    private int mArrowGravity = Gravity.TOP;

    private int mBackgroundColor = Color.WHITE;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mRadius;
    /**
     * Horizontal position of the arrow tip in canvas coordinates, not relative to bounds.left.
     */
    private int mArrowCenter;
    /**
     * Also half the arrow's base width, so the arrow is a triangle twice as wide as it is tall.
     */
    private int mArrowHeight;

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(mBackgroundColor);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }


    @SuppressWarnings("unused")
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidateSelf();
    }

    @SuppressWarnings("unused")
    public void setBackgroundColor(Resources res, int id) {
        mBackgroundColor = res.getColor(id);
    }

    @Override
    public int getOpacity() {
        return mPaint.getAlpha();
    }

    public void setArrowHeight(int value) {
        this.mArrowHeight = value;
        invalidateSelf();
    }

    public void setArrowCenter(int value) {
        mArrowCenter = value;
        invalidateSelf();
    }

    public void setArrowGravity(int value) {
        mArrowGravity = value;
        invalidateSelf();
    }

    /**
     * Define the radius of the rounded rectangle.
     *
     * @param radius the value in pixels. 0 (zero) means not rounded
     */
    public void setRoundedCorners(int radius) {
        this.mRadius = radius;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Clear the previously built path
        mPath.reset();

        // Any gravity other than TOP or BOTTOM adds nothing, which leaves an empty path, so
        // nothing is drawn.
        switch (mArrowGravity) {
            case Gravity.TOP:
                // The arrow height is taken off the top of the rectangle, leaving room for the tip
                // at bounds.top. With bounds top 0, arrow height 10 and centre 50, the arrow runs
                // (40,10), (50,0), (60,10).
                mRoundedRect.set(bounds.left,
                        bounds.top + mArrowHeight,
                        bounds.right,
                        bounds.bottom);
                mPath.addRoundRect(mRoundedRect,
                        mRadius, mRadius,
                        Direction.CW);
                //Draw the arrow
                mPath.moveTo(mArrowCenter - mArrowHeight, mRoundedRect.top);
                mPath.lineTo(mArrowCenter, bounds.top);
                mPath.lineTo(mArrowCenter + mArrowHeight, mRoundedRect.top);
                break;
            case Gravity.BOTTOM:
                // Mirror of the top case: the rectangle is shortened by the arrow height, and the
                // tip reaches bounds.bottom below it.
                mRoundedRect.set(bounds.left,
                        bounds.top,
                        bounds.right,
                        bounds.bottom - mArrowHeight);
                mPath.addRoundRect(mRoundedRect,
                        mRadius, mRadius,
                        Direction.CW);
                //Draw the arrow
                mPath.moveTo(mArrowCenter - mArrowHeight, mRoundedRect.bottom);
                mPath.lineTo(mArrowCenter, bounds.bottom);
                mPath.lineTo(mArrowCenter + mArrowHeight, mRoundedRect.bottom);
                break;
        }

        // Close the arrow contour
        mPath.close();
    }
}
