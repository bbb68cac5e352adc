package com.evlevan.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overview of a whole track: its peak envelope (one unsigned byte per 5 ms) spread over the width,
 * scaled to its loudest peak and mirrored around the middle line. A partial envelope, sent while
 * the track is still being analysed, is drawn fainter.
 */
public class PeakView extends View {

    /**
     * Volatile because preLoadPeakPoints and resetPeak may write from any thread while onDraw
     * reads on the UI thread.
     */
    private volatile byte[] mPeaks = null;
    private volatile boolean mComplete = false;
    private final Paint mPeakPaint = new Paint();
    private float[] mLines = new float[0];

    public PeakView(Context context) {
        this(context, null);
    }

    public PeakView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeakView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPeakPaint.setColor(0xFFB0B4BA);
        mPeakPaint.setStrokeWidth(1);
    }

    public void setPeakColor(int color) {
        mPeakPaint.setColor(color);
        invalidate();
    }

    /**
     * May be called from any thread.
     *
     * @param peaks    the envelope, one byte per 5 ms
     * @param complete true once the whole track is analysed
     */
    public void preLoadPeakPoints(byte[] peaks, boolean complete) {
        mPeaks = peaks;
        mComplete = complete;
        // postInvalidate rather than invalidate, because the caller may be off the UI thread.
        postInvalidate();
    }

    public void resetPeak() {
        mPeaks = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once, so a concurrent update cannot swap the array in the middle of a draw.
        final byte[] peaks = mPeaks;
        final int left = getPaddingLeft();
        final int width = getWidth() - left - getPaddingRight();
        if (peaks == null || peaks.length == 0 || width <= 0) {
            return;
        }
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        final float halfHeight = centerY - getPaddingTop();
        // Reused between draws. Each column takes four floats: x0, y0, x1, y1.
        if (mLines.length != width * 4) {
            mLines = new float[width * 4];
        }
        // Scaled to the loudest peak, so a quiet track still fills the height.
        int loudest = 1;
        for (byte peak : peaks) {
            loudest = Math.max(loudest, peak & 0xFF);
        }
        // Each column shows the highest peak of the bytes that fall in it.
        for (int x = 0; x < width; x++) {
            // Long math avoids overflow on long tracks. For example, 1000 bytes over 400 columns
            // gives column 1 bytes 2 to 4. With 100 bytes over 400 columns, each byte spans about
            // 4 columns, because `to` is at least from + 1.
            final int from = (int) ((long) x * peaks.length / width);
            final int to = Math.max(from + 1, (int) ((long) (x + 1) * peaks.length / width));
            int max = 0;
            for (int i = from; i < to && i < peaks.length; i++) {
                max = Math.max(max, peaks[i] & 0xFF);
            }
            final float amplitude = max / (float) loudest * halfHeight;
            mLines[x * 4] = left + x;
            mLines[x * 4 + 1] = centerY - amplitude;
            mLines[x * 4 + 2] = left + x;
            mLines[x * 4 + 3] = centerY + amplitude;
        }
        // The alpha is halved for a partial envelope and restored after the draw, so each draw
        // starts from the paint's own alpha.
        final int alpha = mPeakPaint.getAlpha();
        if (!mComplete) {
            mPeakPaint.setAlpha(alpha / 2);
        }
        canvas.drawLines(mLines, mPeakPaint);
        mPeakPaint.setAlpha(alpha);
    }
}
