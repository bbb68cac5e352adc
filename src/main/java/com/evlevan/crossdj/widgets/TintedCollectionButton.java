/*
 * An image button that is always measured square, tints its image with a player color, and fades
 * its image in or out when told to blink. setPlayerIdx builds the tint and applies it, and each
 * later image change applies it again. doBlink animates the image alpha over 200 ms, cancelling
 * any running fade first. finishTransition stops the fade and restores full opacity.
 */
package com.evlevan.crossdj.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.utils.ThemeUtils;

public class TintedCollectionButton extends ImageView implements BlinkingCentral.BlinkingClient {

    /**
     * Tint reapplied after each image change; null until setPlayerIdx runs.
     */
    private ColorFilter mColorFilter;
    /**
     * Latest blink animation, kept so the next blink or finishTransition can cancel it.
     */
    private ObjectAnimator mAnimator;


    public TintedCollectionButton(Context context) {
        this(context, null);
    }

    public TintedCollectionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintedCollectionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        applyColorFilter();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyColorFilter();
    }

    public void setPlayerIdx(int playerIdx) {
        // SRC_ATOP paints the player color only where the image already has pixels, so the icon
        // keeps its shape and transparency.
        mColorFilter = new PorterDuffColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.SRC_ATOP);
        applyColorFilter();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Both sides take the smaller spec size, ignoring spec modes: with 100 by 60 available the
        // button measures 60 by 60.
        int measuredSize = Math.min(measuredWidth, measuredHeight);
        setMeasuredDimension(measuredSize, measuredSize);
    }

    public void applyColorFilter() {
        setColorFilter(mColorFilter);
    }


    @Override
    public void doBlink(boolean onState) {
        if (mAnimator != null)
            mAnimator.cancel();

        // With a single target value the animator starts from the current imageAlpha, so an
        // interrupted fade continues from where it stopped.
        mAnimator = ObjectAnimator.ofInt(this, "imageAlpha", onState ? 255 : 0);
        mAnimator.setDuration(200);
        mAnimator.start();
    }

    @Override
    public void finishTransition() {
        if (mAnimator != null)
            mAnimator.cancel();
        // Cancelling leaves alpha wherever the fade stopped, so it is forced back to fully opaque.
        setImageAlpha(255);
    }
}
