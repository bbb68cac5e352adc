package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * XY pad of an effect. The engine reports whether the effect runs (fxEnabledListener) and its XY
 * position (positionListener, 0..1 with Y up), and the pad draws a grid, a tint while the effect
 * runs and a dot at the position. The touches themselves are handled by FxView.
 */
public class FxSurfaceView extends View {

    private static final int GRID_LINES = 4;

    private volatile boolean mFxEnabled = false;
    private volatile boolean mFakePosition = false;
    // Negative while there is no position to show.
    private volatile float mX = -1;
    private volatile float mY = -1;

    private final float mDp;
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEnabledPaint = new Paint();
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCrossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FxSurfaceView(Context context) {
        this(context, null);
    }

    public FxSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDp = context.getResources().getDisplayMetrics().density;
        mGridPaint.setColor(0x33FFFFFF);
        mGridPaint.setStrokeWidth(mDp);
        mCrossPaint.setStrokeWidth(mDp);
        setPlayerColor(0xFFB0B4BA);
    }

    public void setPlayerIdx(int playerIdx) {
        setPlayerColor(ThemeUtils.getPlayerColor(playerIdx));
        invalidate();
    }

    private void setPlayerColor(int color) {
        mDotPaint.setColor(color);
        mCrossPaint.setColor(color);
        mEnabledPaint.setColor(color);
        // Set after setColor, which also sets alpha: 50 of 255 leaves the tint about a fifth
        // opaque.
        mEnabledPaint.setAlpha(50);
    }

    /**
     * Engine callback, (I)V: non-zero while the effect runs. May come off the UI thread.
     */
    public void fxEnabledListener(int enabled) {
        mFxEnabled = enabled != 0;
        postInvalidate();
    }

    /**
     * Engine callback, ([FI)V: xy[0] and xy[1] are the position (0..1, Y up). May come off the UI
     * thread.
     */
    public void positionListener(float[] xy, int size) {
        // size is the number of values; fewer than two changes nothing.
        if (size >= 2) {
            mX = xy[0];
            mY = xy[1];
            postInvalidate();
        }
    }

    /**
     * For the tutorial: shows a running effect in the middle of the pad, whatever the engine says.
     */
    public void setFakePosition(boolean fake) {
        mFakePosition = fake;
        postInvalidate();
    }

    public void resetCoordinates() {
        // Back to no position, so the dot and cross disappear at the next draw.
        mX = -1;
        mY = -1;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        for (int i = 1; i < GRID_LINES; i++) {
            // i runs from 1 to 3, so only the three inner lines are drawn each way, splitting the
            // pad into 4 by 4 cells.
            canvas.drawLine(w * i / (float) GRID_LINES, 0, w * i / (float) GRID_LINES, h, mGridPaint);
            canvas.drawLine(0, h * i / (float) GRID_LINES, w, h * i / (float) GRID_LINES, mGridPaint);
        }

        // The fake position overrides the engine for both the tint and the dot.
        final boolean enabled = mFakePosition || mFxEnabled;
        float x = mFakePosition ? 0.5f : mX;
        float y = mFakePosition ? 0.5f : mY;
        if (enabled) {
            canvas.drawRect(0, 0, w, h, mEnabledPaint);
        }
        // Values above 1 are pinned to the edge, but a negative one hides the dot.
        if (x >= 0 && y >= 0) {
            final float px = Math.min(1f, x) * w;
            // Y is flipped because the engine's Y goes up: y 0.25 on a 400 px pad gives py 300.
            final float py = (1 - Math.min(1f, y)) * h;
            canvas.drawLine(px, 0, px, h, mCrossPaint);
            canvas.drawLine(0, py, w, py, mCrossPaint);
            canvas.drawCircle(px, py, 12 * mDp, mDotPaint);
        }
    }
}
