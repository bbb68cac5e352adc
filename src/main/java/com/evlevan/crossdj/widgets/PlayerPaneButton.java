/*
 * Pane-switch button drawn by a DemiCircleDrawable that it creates and installs as its background.
 * setPartOpened and setPartActive push per-player state to that drawable, but only the opened
 * state is also kept in fields, and isPartOpened reads those fields. The player belonging and view
 * index are stored values that do not affect drawing.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.evlevan.crossdj.utils.CrossUtils;

public class PlayerPaneButton extends CrossButton {

    boolean mPlayerAPartOpened = false;
    boolean mPlayerBPartOpened = false;

    private int mViewIndex;

    /**
     * Stays -1 until setPlayerBelonging is called.
     */
    private int mBelongToPlayer = -1;

    DemiCircleDrawable mBackground;

    public PlayerPaneButton(Context context) {
        this(context, null);
    }

    public PlayerPaneButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerPaneButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mBackground = new DemiCircleDrawable(context.getResources());
        setBackground(mBackground);
    }

    public void setViewIndex(int viewIndex){
        mViewIndex = viewIndex;
    }

    public int getViewIndex() {
        return mViewIndex;
    }

    public void setPartOpened(final int playerIdx, final boolean isOpened) {
        // The border value is 1.0f when opened and 0f when closed. The drawable receives it before
        // the index is checked, so an unrecognised index still reaches the drawable even though no
        // flag below changes.
        mBackground.setColorBorder(isOpened ? 1.0f : 0f, playerIdx);
        mBackground.setBorderOpened(isOpened, playerIdx);
        // 0: player A, 1: player B, 10: both players
        switch (playerIdx) {
            case 0:
            // The both-players index sets A here and then falls through into case 1 to set B as
            // well; index 0 returns before reaching B.
            case CrossUtils.BOTH:
                mPlayerAPartOpened = isOpened;
                if (playerIdx == 0)
                    return;
            case 1:
                mPlayerBPartOpened = isOpened;
                break;
            default:
                return;
        }
    }

    public int getPlayerBelonging(){
        return mBelongToPlayer;
    }

    public void setPlayerBelonging(final int playerIdx){
        mBelongToPlayer = playerIdx;
    }

    public void setPartActive(final int playerIdx, final boolean isActive){
        mBackground.setBorderActive(isActive, playerIdx);
    }

    public boolean isPartOpened(final int playerIdx) {
        boolean result = false;
        switch (playerIdx) {
            case 0:
                result = mPlayerAPartOpened;
                break;
            case 1:
                result = mPlayerBPartOpened;
                break;
            // For both players the result is true if either part is opened; any other index yields
            // false.
            case CrossUtils.BOTH:
                result = mPlayerAPartOpened || mPlayerBPartOpened;
                break;
        }
        return result;
    }
}
