/*
 * Sampler pad button that keeps three flags (empty, playing, looping). It mirrors the playing and
 * looping flags onto its background when that background is a SamplerPadDrawable, then redraws.
 * Blinking works by registering that drawable with the shared BlinkingCentral instance. With any
 * other background the flags still change, but nothing is drawn differently.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.evlevan.crossdj.BlinkingCentral;

public class PadButton extends Button {

    public PadButton(Context context) {
        super(context);
    }

    public PadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts true; setEmpty only stores the flag and never touches the background drawable.
     */
    private boolean emptyPad = true;
    private boolean padPlaying = false;
    private boolean padLooping = false;

    public void setEmpty(boolean isEmpty) {
        emptyPad = isEmpty;
    }

    public boolean isEmpty() {
        return emptyPad;
    }

    public boolean isPlaying() {
        return padPlaying;
    }

    public boolean isLooping() {
        return padLooping;
    }

    /**
     * Each setter redraws the pad on its own, so a reset can trigger two invalidations.
     */
    public void resetPadState() {
        setLooping(false);
        setPlaying(false);
    }

    /**
     * Method to set if the pad must blink or not
     * @param shouldBlink true if must blink, false otherwise
     */
    public void setBlink(boolean shouldBlink) {
        // Does nothing when the background is not a SamplerPadDrawable, so a pad whose background
        // was replaced never blinks.
        if (getBackground() instanceof SamplerPadDrawable) {
            SamplerPadDrawable padDrawable = (SamplerPadDrawable) getBackground();
            if (shouldBlink) {
                BlinkingCentral.blinkingCentral.registerFastClient(padDrawable);
            } else {
                BlinkingCentral.blinkingCentral.unRegisterClient(padDrawable);
            }
        }
    }

    /**
     * Set if this pad is looping or not
     *
     * @param looping pad looping or not
     */
    public void setLooping(boolean looping) {
        padLooping = looping;
        if (getBackground() instanceof SamplerPadDrawable) {
            SamplerPadDrawable padDrawable = (SamplerPadDrawable) getBackground();
            padDrawable.setShouldDrawActiveLoop(looping);

            // invalidate may only be called from the UI thread, so calls made from any other
            // thread go through postInvalidate instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }
    }

    /**
     * Set if this pad is playing or not
     *
     * @param playing pad playing or not
     */
    public void setPlaying(boolean playing) {
        padPlaying = playing;
        final Drawable padDrawable = getBackground();
        // Same order as setLooping: store the flag first, then update the drawable state, then
        // request a redraw suited to the calling thread.
        if (padDrawable instanceof SamplerPadDrawable) {
            SamplerPadDrawable samplerPadDrawable = (SamplerPadDrawable) padDrawable;
            samplerPadDrawable.setPlayingState(playing);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }
    }

}
