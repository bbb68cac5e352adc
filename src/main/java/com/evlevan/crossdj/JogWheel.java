/*
 * Draws a deck's jog wheel as a square view, using one of three disc drawables picked by the
 * "jog_covers_mode" shared preference. The drawable is first created when setPlayerIdx runs and is
 * swapped when that preference changes. The view is set as the drawable's callback, so the
 * drawable's invalidations redraw the view. Playback state, jog-mode changes and pitch-bend values
 * become arrow, info and bend-effect settings on the drawable; updates that arrive off the main
 * thread are posted to a handler first. Media-load events for this deck update the cover art, and
 * a dots image is drawn over the disc while the deck is empty.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.crossdj.drawable.AbstractJogDrawable;
import com.evlevan.crossdj.drawable.FullCoverJogDrawable;
import com.evlevan.crossdj.drawable.MonoChromaticJogDrawable;
import com.evlevan.crossdj.drawable.SmallCoverJogDrawable;

public final class JogWheel extends AbstractJogWheel {

    /**
     * Preference values are stored as strings, turned into numbers with Integer.parseInt and
     * matched in manageJogCoversMode.
     */
    private static final int FULL_COVER_MODE = 0;
    private static final int SMALL_COVER_MODE = 1;
    private static final int MONOCHROMATIC_COVER_MODE = 2;

    /**
     * Null until setPlayerIdx chooses a mode; onJogModeChanged, manageBendArrows, onLayout and
     * onDraw use it without a null check, so setPlayerIdx has to run first.
     */
    private AbstractJogDrawable mJogDrawable;
    /*
     * This image is shown when the scratch disc is empty
     */
    private BitmapDrawable dotsDrawable;
    /**
     * Kept so that a drawable created later by a mode switch can be given the same cover.
     */
    private String mArtworkPath;

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * view.
     */
    private Handler mGuiHandler = new Handler();

    private boolean mIsPlaying = false;


    public JogWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast needs the resource to be a bitmap; its bounds are set in onLayout.
        dotsDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.dots_evlevan);
        notifyTouchOnEmptyDeck = true;
        managePitch = true;
        manageBend = true;
        displayTempo = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the listeners so a detached wheel stops getting scratch, preference and native
        // callbacks.
        jogScratchListeners.clear();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        unRegisterNativeListeners();
    }

    public JogWheel(Context context) {
        this(context, null);

    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default "0" selects full-cover mode when the preference is unset; a non-numeric
        // value makes parseInt throw NumberFormatException.
        String sJogMode = sharedPrefs.getString("jog_covers_mode", "0");
        manageJogCoversMode(Integer.parseInt(sJogMode));
    }

    @Override
    protected boolean verifyDrawable(Drawable dr) {
        // Recognising the disc drawable lets its invalidation and scheduling requests reach this
        // view.
        return mJogDrawable == dr || super.verifyDrawable(dr);
    }

    @Override
    protected void editPitchImageChange() {
    }

    @Override
    protected void onJogModeChanged(JOG_MODE newMode, JOG_MODE oldMode) {
        super.onJogModeChanged(newMode, oldMode);
        if (newMode == JOG_MODE.Edit) {
            mJogDrawable.showHideBendArrows(true);
            mJogDrawable.showHidePitchArrow(true);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(true);
        } else if (newMode == JOG_MODE.Bend) {
            mJogDrawable.showHideBendArrows(true);
            mJogDrawable.showHidePitchArrow(false);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(true);
        } else if (newMode == JOG_MODE.Pitch) {
            mJogDrawable.showHidePitchArrow(true);
            // In Pitch mode and in the default branch, the bend arrows follow playback. In Edit
            // and Bend they are always shown.
            mJogDrawable.showHideBendArrows(mIsPlaying);
            mJogDrawable.setPitchMode(true);
            mJogDrawable.showHideBendInfos(false);
        } else {
            mJogDrawable.showHideBendArrows(mIsPlaying);
            mJogDrawable.showHidePitchArrow(false);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(false);
        }
    }

    public void setPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
        // Drawable calls must happen on the main thread, so a call from any other thread is posted
        // through mGuiHandler.
        if (Looper.getMainLooper() == Looper.myLooper())
            manageBendArrows();
        else {
            mGuiHandler.post(new Runnable() {
                @Override
                public void run() {
                    manageBendArrows();
                }
            });
        }
    }

    /**
     * Returns early when the current drawable already has the requested type, which keeps its
     * bounds and cover. A replaced drawable loses its callback, so it can no longer invalidate the
     * view, and its bounds pass to the new one. On the very first call previousBounds stays an
     * empty Rect until onLayout runs. Any other mode number skips the switch and only
     * re-initialises the current drawable.
     */
    private void manageJogCoversMode(int mode) {
        Rect previousBounds = new Rect();
        switch (mode) {
            case FULL_COVER_MODE:
                if (mJogDrawable instanceof FullCoverJogDrawable) return;
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    previousBounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new FullCoverJogDrawable(getContext());
                break;
            case SMALL_COVER_MODE:
                if (mJogDrawable instanceof SmallCoverJogDrawable) return;
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    previousBounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new SmallCoverJogDrawable(getContext());
                break;
            case MONOCHROMATIC_COVER_MODE:
                if (mJogDrawable instanceof MonoChromaticJogDrawable) return;
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    previousBounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new MonoChromaticJogDrawable(getContext());
                break;
        }
        mJogDrawable.setCallback(this);
        mJogDrawable.setPlayerIdx(PlayerIdx);
        mJogDrawable.setBounds(previousBounds);
        // The cover is set only while this deck has media loaded.
        if (MixSession.getDjMixInstance() != null && !MixSession.getDjMixInstance().mediaLoader().isEmpty(PlayerIdx))
            mJogDrawable.setCoverUri(mArtworkPath);
    }

    /**
     * Arrows are hidden only when playback is stopped and the mode is neither Bend nor Edit.
     */
    private void manageBendArrows() {
        if (mIsPlaying) {
            mJogDrawable.showHideBendArrows(true);
        } else if (currentJogMode != JOG_MODE.Bend && currentJogMode != JOG_MODE.Edit) {
            mJogDrawable.showHideBendArrows(false);
        } else {
            mJogDrawable.showHideBendArrows(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The measure spec mode is ignored and the smaller side wins: a 400x300 spec measures as
        // 300x300.
        int sz = Math.min(widthSize, heightSize);
        setMeasuredDimension(sz, sz);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped so the geometry is never built from a zero radius. For w=400 and
        // h=300, size is 300, radius 150, inner radius 54, xOffset 50 and yOffset 0.
        if (w > 0 && h > 0) {
            size = Math.min(w, h);
            final float radius = size >> 1;
            wheelCenter.set(radius, radius);

            float jogBorderWidth = getResources().getDimension(R.dimen.jog_border_width);
            radiusCircle = radius - jogBorderWidth;
            radiusCircleWithin = radius * 0.36f;
            xOffset = (w - size) / 2;
            yOffset = (h - size) / 2;

            // Edges of the inner circle in view coordinates, with the centering offsets included.
            insideCircleBorderLeft = xOffset + wheelCenter.x - radiusCircleWithin;
            insideCircleBorderRight = xOffset + wheelCenter.x + radiusCircleWithin;
            insideCircleBorderUp = yOffset + wheelCenter.y - radiusCircleWithin;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The disc covers a size-by-size square starting at the layout's left and top.
        mJogDrawable.setBounds(left, top, size + left, size + top);

        // The dots sit at the wheel centre. With radius 150 and inner radius 54, the half-width is
        // 21.6 and the half-height 27, giving bounds 128,123 to 171,177.
        int dotsLeft = (int) (wheelCenter.x - (radiusCircleWithin / 2.5f));
        int dotsRight = (int) (wheelCenter.x + (radiusCircleWithin / 2.5f));
        int dotsTop = (int) (wheelCenter.y - (radiusCircleWithin / 2f));
        int dotsBottom = (int) (wheelCenter.y + (radiusCircleWithin / 2f));
        dotsDrawable.setBounds(dotsLeft, dotsTop, dotsRight, dotsBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore stop the centering translation from affecting later drawing. Rotation
        // and pitch position are passed to the drawable on every frame, before draw.
        canvas.save();
        // translate accordingly to given circle position
        canvas.translate(xOffset, yOffset);
        // draw base disc
        mJogDrawable.rotateJog(absoluteDiscRotation);
        mJogDrawable.setPitchPosition(pitchCirclePosition);
        mJogDrawable.draw(canvas);
        // Drawn after the disc so the dots appear on top, and only while no media is loaded on
        // this deck.
        if (MixSession.getDjMixInstance().mediaLoader().isEmpty(PlayerIdx)) dotsDrawable.draw(canvas);
        canvas.restore();

    }

    @Override
    public void onMediaLoading(int deckIdx, MediaInfo media) {
    }

    @Override
    public void onMediaLoaded(int deckIdx, MediaInfo media, boolean loadSuccess) {
        // Events for other decks are ignored. TextUtils.equals handles nulls, so the cover is
        // reset only when the path actually changes, and null media clears it.
        if (deckIdx == PlayerIdx) {
            String artworkPath = media != null ? media.artworkPath : null;
            if (!TextUtils.equals(artworkPath, mArtworkPath)) {
                mArtworkPath = artworkPath;
                mJogDrawable.setCoverUri(mArtworkPath);
            }
        }
    }

    @Override
    public void onAnalysisFinished(int deckIdx) {
    }

    @Override
    public void pitchBendListener(final float pitchBendValue) {
        super.pitchBendListener(pitchBendValue);
        // Same threading rule as setPlaying; the final parameter is captured by the posted
        // Runnable.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            pitchBendChanged(pitchBendValue);
        }
        else {
            mGuiHandler.post(new Runnable() {
                @Override
                public void run() {
                    pitchBendChanged(pitchBendValue);

                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Other keys are handled only by the superclass.
        if (TextUtils.equals(key, "jog_covers_mode")) {
            String sMode = sharedPreferences.getString(key, "0");
            manageJogCoversMode(Integer.parseInt(sMode));
        }
    }

    /**
     * Only the sign is used: a bend of 0.3 sets the effect to 1.0 and -0.3 sets it to -1.0.
     */
    private void pitchBendChanged(float pitchBendValue) {
        if (pitchBendValue > 0) {
            mJogDrawable.setBendEffect(1.0f);
        }
        else if (pitchBendValue < 0) {
            mJogDrawable.setBendEffect(-1.0f);
        }
        else {
            mJogDrawable.setBendEffect(0.0f);
        }
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        // The disc drawable's requests redraw the whole view; any other drawable goes to the
        // default handling.
        if (dr == mJogDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(dr);
        }
    }
}
