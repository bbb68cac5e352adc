/*
 * Draws a vertical gradient bar in the left third of the view and a set of horizontal ticks to its
 * right. The gradient shader depends on both the player colour and the view height, so it is
 * rebuilt whenever either changes.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * Scale beside the FX pad: a bar fading from the player colour at the top to dark at the bottom,
 * with ten graduations.
 */
public class FxControlBar extends View {

    private static final int GRADUATIONS = 10;

    private int mColor = 0xFFB0B4BA;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FxControlBar(Context context) {
        this(context, null);
    }

    public FxControlBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTickPaint.setColor(0x99FFFFFF);
        mTickPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setPlayerIdx(int playerIdx) {
        mColor = ThemeUtils.getPlayerColor(playerIdx);
        // Before the first layout getHeight is 0; updateShader clamps it, and onSizeChanged
        // rebuilds the shader once the real height is known.
        updateShader(getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader(h);
    }

    private void updateShader(int h) {
        // The gradient end is at least 1 px, so it never has zero length.
        mBarPaint.setShader(new LinearGradient(0, 0, 0, Math.max(h, 1), mColor, 0xFF2A2D33, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float left = getPaddingLeft();
        final float right = getWidth() - getPaddingRight();
        final float top = getPaddingTop();
        final float bottom = getHeight() - getPaddingBottom();
        // The width is split in thirds: the bar, then short ticks ending at two thirds, then long
        // ticks reaching the right edge.
        final float barWidth = (right - left) / 3;
        canvas.drawRect(left, top, left + barWidth, bottom, mBarPaint);
        // Inclusive bound, so there are 11 ticks, the first at the top and the last at the bottom.
        for (int i = 0; i <= GRADUATIONS; i++) {
            final float y = top + (bottom - top) * i / GRADUATIONS;
            // Ticks 0, 5 and 10 are long.
            final float tickEnd = (i % 5 == 0) ? right : left + barWidth * 2;
            canvas.drawLine(left + barWidth, y, tickEnd, y, mTickPaint);
        }
    }
}
