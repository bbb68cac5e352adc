package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * Fader: progress 0..1000 from bottom to top, or from left to right when the view is wider than
 * tall (the crossfader), a track filled up to a thumb in the player colour, and an optional text
 * drawn on the thumb. The engine pushes its value through progressListener; the user moves it
 * through an OnBlockingSliderTouchListener (one of its own when none is set).
 */
public class CrossSlider extends View {

    public interface OnCrossSliderChangeListener {
        /**
         * Called with the new progress (0..1) just before the slider shows it.
         */
        void onSliderProgressWillChange(CrossSlider slider, double progress);
    }

    /**
     * Drags the slider relatively to where the finger went down, so a touch never makes it jump.
     * While the finger is down, the parent may not steal the gesture and engine updates are
     * ignored. A double tap puts it back to the centre, unless built with noCenterReset.
     */
    public static class OnBlockingSliderTouchListener implements View.OnTouchListener {
        private final CrossSlider mSlider;
        private final boolean mNoCenterReset;
        private final GestureDetector mGestureDetector;
        private float mStart;
        private int mStartProgress;

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider) {
            this(context, slider, false);
        }

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider, boolean noCenterReset) {
            mSlider = slider;
            mNoCenterReset = noCenterReset;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!mNoCenterReset) {
                        // Goes through changeProgressFromUser, so the listener hears this reset
                        // like any drag.
                        mSlider.changeProgressFromUser(MAX_PROGRESS / 2);
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Fed every event before the switch, so the detector sees each down and up and can
            // spot a double tap.
            mGestureDetector.onTouchEvent(event);
            final ViewParent parent = v.getParent();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Set first, so engine values that arrive from now on are dropped until the
                    // finger lifts.
                    mSlider.mIsTouched = true;
                    mStart = mSlider.isHorizontal() ? event.getX() : event.getY();
                    mStartProgress = mSlider.getProgress();
                    if (parent != null) {
                        // Keeps a scrolling parent from taking the drag over once it has started.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    mSlider.setPressed(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float trackLength = mSlider.getTrackLength();
                    if (trackLength > 0) {
                        // Moving up must raise a vertical slider, so the Y difference is taken the
                        // other way round.
                        final float moved = mSlider.isHorizontal() ? event.getX() - mStart : mStart - event.getY();
                        // Relative to the progress at touch down, not to where the finger is: on a
                        // 300 px track, a 60 px move adds 200. The cast drops the fraction, and
                        // changeProgressFromUser clamps the result.
                        int progress = mStartProgress + (int) (moved / trackLength * MAX_PROGRESS);
                        mSlider.changeProgressFromUser(progress);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cancel clears the flag too; otherwise engine updates would stay ignored
                    // after the gesture ends this way.
                    mSlider.mIsTouched = false;
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                    mSlider.setPressed(false);
                    break;
                default:
                    break;
            }
            // Always true, so the view keeps getting the move and up events of the gesture.
            return true;
        }
    }

    private static final int MAX_PROGRESS = 1000;

    /**
     * Volatile because the engine writes these from its own thread while the UI thread reads them.
     */
    private volatile int mProgress = 0;
    private volatile boolean mIsTouched = false;
    private boolean mThumbHidden = false;
    private String mTextToDisplay = null;
    private OnCrossSliderChangeListener mListener;

    private final float mDp;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mThumbHeight;

    public CrossSlider(Context context) {
        this(context, null);
    }

    public CrossSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDp = context.getResources().getDisplayMetrics().density;
        mTrackPaint.setColor(0xFF2A2D33);
        mProgressPaint.setColor(0xFFB0B4BA);
        mThumbPaint.setColor(0xFF595F69);
        mThumbLinePaint.setColor(0xFFB0B4BA);
        mThumbLinePaint.setStrokeWidth(2 * mDp);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mThumbHeight = 22 * mDp;
    }

    private OnBlockingSliderTouchListener mOwnTouchListener;

    /**
     * Reached only when no touch listener took the event: such a slider (the sampler's volume) is
     * moved as a volume slider, with no double-tap reset.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Built on first use, with no double-tap reset.
        if (mOwnTouchListener == null) {
            mOwnTouchListener = new OnBlockingSliderTouchListener(getContext(), this, true);
        }
        return mOwnTouchListener.onTouch(this, event);
    }

    public void setOnCrossSliderChangeListener(OnCrossSliderChangeListener listener) {
        mListener = listener;
    }

    public void setPlayerIdx(int playerIdx) {
        final int color = ThemeUtils.getPlayerColor(playerIdx);
        mProgressPaint.setColor(color);
        mThumbLinePaint.setColor(color);
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * May be called from any thread; values are clamped to 0..1000.
     */
    public void setProgress(int progress) {
        final int clamped = Math.max(0, Math.min(MAX_PROGRESS, progress));
        // The same value causes no redraw. postInvalidate lets this run off the UI thread.
        if (clamped != mProgress) {
            mProgress = clamped;
            postInvalidate();
        }
    }

    /**
     * Engine callback, (D)V, value 0..1, possibly off the UI thread. Ignored while the finger is
     * on the slider, so the engine does not fight the user.
     */
    public void progressListener(double value) {
        if (!mIsTouched) {
            // Rounded, not truncated: 0.4996 becomes 500.
            setProgress((int) Math.round(value * MAX_PROGRESS));
        }
    }

    public void setTextToDisplay(String text) {
        mTextToDisplay = text;
        invalidate();
    }

    public void hideThumb(boolean hide) {
        mThumbHidden = hide;
        invalidate();
    }

    /**
     * Space between the bottom of the view and the lowest position of the thumb centre.
     */
    public int getCrossPaddingBottom() {
        // With no padding and a full 22 dp thumb, this is 11 dp.
        return getPaddingBottom() + (int) (getThumbHeight() / 2);
    }

    void changeProgressFromUser(int progress) {
        final int clamped = Math.max(0, Math.min(MAX_PROGRESS, progress));
        // Only a real change reaches the listener. It is told before setProgress, so getProgress
        // there still gives the old value.
        if (clamped != mProgress) {
            if (mListener != null) {
                mListener.onSliderProgressWillChange(this, clamped / (double) MAX_PROGRESS);
            }
            setProgress(clamped);
        }
    }

    boolean isHorizontal() {
        // A square view counts as vertical.
        return getWidth() > getHeight();
    }

    private float getThumbHeight() {
        // A short slider gets a smaller thumb, at most a quarter of its length.
        final int h = isHorizontal() ? getWidth() : getHeight();
        // Before layout the size is 0 and the full thumb is used. A 60 px slider gets a 15 px
        // thumb.
        return h > 0 ? Math.min(mThumbHeight, h / 4f) : mThumbHeight;
    }

    float getTrackLength() {
        if (isHorizontal()) {
            // The thumb centre stops half a thumb from each end, so a whole thumb is taken off.
            // This may be zero or negative on a tiny view, and the drag code skips moves then.
            return getWidth() - getPaddingLeft() - getPaddingRight() - getThumbHeight();
        }
        return getHeight() - getPaddingTop() - getPaddingBottom() - getThumbHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isHorizontal()) {
            // Turned a quarter clockwise, the vertical drawing runs from left (0) to right.
            canvas.save();
            canvas.rotate(90);
            canvas.translate(0, -getWidth());
            // Paddings are passed turned too: the drawing's top is the view's right and its bottom
            // is the view's left, while its sides are the view's top and bottom.
            drawVertical(canvas, getHeight(), getWidth(), getPaddingTop(), getPaddingBottom(), getPaddingRight(), getPaddingLeft());
            canvas.restore();
        } else {
            drawVertical(canvas, getWidth(), getHeight(), getPaddingLeft(), getPaddingRight(), getPaddingTop(), getPaddingBottom());
        }
    }

    private void drawVertical(Canvas canvas, int width, int height, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        final float thumbHeight = getThumbHeight();
        final float left = paddingLeft;
        final float right = width - paddingRight;
        final float centerX = (left + right) / 2;
        final float trackTop = paddingTop + thumbHeight / 2;
        // Equals height - paddingBottom - thumbHeight / 2.
        final float trackBottom = trackTop + height - paddingTop - paddingBottom - thumbHeight;
        // Progress 0 puts the thumb centre on trackBottom and 1000 puts it on trackTop; 250 is a
        // quarter of the way up.
        final float thumbY = trackBottom - (trackBottom - trackTop) * mProgress / MAX_PROGRESS;
        final float halfTrack = 2 * mDp;

        mRect.set(centerX - halfTrack, trackTop, centerX + halfTrack, trackBottom);
        canvas.drawRoundRect(mRect, halfTrack, halfTrack, mTrackPaint);
        // The filled part runs from the thumb down to the bottom of the track.
        mRect.set(centerX - halfTrack, thumbY, centerX + halfTrack, trackBottom);
        canvas.drawRoundRect(mRect, halfTrack, halfTrack, mProgressPaint);

        if (!mThumbHidden) {
            final float radius = 3 * mDp;
            mRect.set(left, thumbY - thumbHeight / 2, right, thumbY + thumbHeight / 2);
            canvas.drawRoundRect(mRect, radius, radius, mThumbPaint);
            if (mTextToDisplay != null && mTextToDisplay.length() > 0) {
                // Half the thumb height, shrunk in proportion if the text is wider than the thumb:
                // 120 px of text on a 90 px thumb scales the size by 0.75.
                mTextPaint.setTextSize(thumbHeight * 0.5f);
                float textWidth = mTextPaint.measureText(mTextToDisplay);
                if (textWidth > right - left) {
                    mTextPaint.setTextSize(mTextPaint.getTextSize() * (right - left) / textWidth);
                }
                Paint.FontMetrics fm = mTextPaint.getFontMetrics();
                // The ascent is negative, so this puts the middle of the glyphs, not the baseline,
                // on thumbY.
                canvas.drawText(mTextToDisplay, centerX, thumbY - (fm.ascent + fm.descent) / 2, mTextPaint);
            } else {
                // The centre line only shows when there is no text.
                canvas.drawLine(left + radius, thumbY, right - radius, thumbY, mThumbLinePaint);
            }
        }
    }
}
