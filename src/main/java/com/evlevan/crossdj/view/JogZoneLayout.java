/*
 * Lays out a deck's jog area with up to three children found by id: an optional pitch view, a jog
 * wheel and a key-note label. onMeasure sizes the pitch view first, because its width limits how
 * much room the jog wheel gets. The jog wheel is then measured in one of two ways, chosen by the
 * isLayoutTablet boolean resource. onLayout places the pitch view against one side edge and the
 * wheel next to it or centred in the rest of the width, and puts the key note in the opposite
 * bottom corner. mPlayerIdx picks the side, with 0 for left, and any other value mirrors the
 * layout.
 */
package com.evlevan.crossdj.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

public final class JogZoneLayout extends ViewGroup {

    /**
     * Chooses the side: 0 puts the pitch view on the left and the key note bottom-right; any other
     * value mirrors both, and the jog wheel follows the pitch view.
     */
    private int mPlayerIdx;
    private int mZoneSwitchHeight;

    private View mPitchView;
    private View mJogWheel;
    private View mKeyNote;

    public JogZoneLayout(Context context) {
        super(context);
        init(context);
    }

    public JogZoneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JogZoneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JogZoneLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Runs once per instance, whichever constructor was used.
     */
    private void init(Context c) {
        mZoneSwitchHeight = c.getResources().getDimensionPixelSize(R.dimen.default_btn_size);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The pitch view may be absent, and each use of it checks for null. The jog wheel and key
        // note are used in measure and layout with no check, so the inflated layout must contain
        // both ids.
        mPitchView = findViewById(R.id.pitch_view);
        mJogWheel = findViewById(R.id.jogWheel);
        mKeyNote = findViewById(R.id.player_key_note);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // A child added without params fills both dimensions, and it still gets margins so the
        // casts below succeed.
        return new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Accepting only MarginLayoutParams makes the framework convert any other params through
        // generateLayoutParams(p). That is what lets onMeasure and onLayout cast each child's
        // params without checking.
        return p instanceof ViewGroup.MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Records this view's own size from the specs before any child is measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int pitchViewWidth = 0;
        if (mPitchView != null) {
            // The pitch view is measured against the full parent specs with no space marked as
            // used, so it may take its natural width up to the whole spec.
            measureChildWithMargins(mPitchView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            pitchViewWidth = mPitchView.getMeasuredWidth();
        }

        boolean isLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams) mJogWheel.getLayoutParams());
        if (isLayoutTablet) {

            // Width left for the wheel is the spec size minus both paddings, the pitch width and
            // the wheel's own side margins; the wheel's declared width and height are then
            // resolved inside that space.
            int jogWheelWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + pitchViewWidth + getPaddingRight() + mlp.leftMargin + mlp.rightMargin, mlp.width);
            int jogWheelHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom() + mlp.topMargin + mlp.bottomMargin, mlp.height);

            mJogWheel.measure(jogWheelWidthMeasureSpec, jogWheelHeightMeasureSpec);

        } else {
            // Half of the switch-button width and its full height, both in pixels, are kept clear
            // in one corner of the wheel's area.
            int zoneSwitchWidth = getResources().getDimensionPixelSize(R.dimen.btn_switch_layout_width) >> 1;
            int zoneSwitchHeight = getResources().getDimensionPixelSize(R.dimen.btn_switch_layout_height);

            // Room beside the pitch view after the wheel's margins; padding is not subtracted in
            // this branch.
            int estimatedJogWidth = totalWidth - pitchViewWidth - mlp.leftMargin - mlp.rightMargin;
            int estimagedJogHeight = totalHeight - mlp.topMargin - mlp.bottomMargin;

            // W and H: the distances from the far corner of the area to the inner corner of the
            // switch button.
            int zoneSwitchRectLength = estimatedJogWidth - zoneSwitchWidth;
            int zoneSwitchRectHeight = estimagedJogHeight - zoneSwitchHeight;

            float delta = zoneSwitchRectHeight * 8 * zoneSwitchRectLength;
            // The radius is r = (W + H) - sqrt(2WH), the smaller root of (W - r)² + (H - r)² = r².
            // It gives a circle tangent to two sides of the corner that passes through the point W
            // and H away from it. For example, W=300 and H=200 give delta=480000, sqrt≈692.8 and
            // r=(1000-692.8)/2≈153.6, which truncates to 153.
            int jogRadius = (int) ((2 * (zoneSwitchRectHeight + zoneSwitchRectLength) - Math.sqrt(delta)) / 2);

            // The wheel is forced to an exact square whose side is the diameter: 306 in the
            // example above.
            int jogMeasureSpec = MeasureSpec.makeMeasureSpec(jogRadius * 2, MeasureSpec.EXACTLY);
            mJogWheel.measure(jogMeasureSpec, jogMeasureSpec);
        }

        mlp = ((ViewGroup.MarginLayoutParams) mKeyNote.getLayoutParams());
        // The key note gets the parent specs with nothing marked as used and resolves its own
        // declared width and height against them.
        int keyNoteWidthMeasure = getChildMeasureSpec(widthMeasureSpec, 0, mlp.width);
        int keyNoteHeightMeasure = getChildMeasureSpec(heightMeasureSpec, 0, mlp.height);
        mKeyNote.measure(keyNoteWidthMeasure, keyNoteHeightMeasure);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        // Changing the side moves every child, so both passes must run again.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Stays 0 when there is no pitch view, so the wheel lines up against the edge itself.
        int xOffset = 0;
        ViewGroup.MarginLayoutParams mlp;
        if (mPitchView != null) {
            mlp = ((ViewGroup.MarginLayoutParams) mPitchView.getLayoutParams());
            // Player 0 pins the pitch view to the top-left corner inside its margins; otherwise it
            // goes to the top-right.
            if (mPlayerIdx == 0) {
                mPitchView.layout(
                        mlp.leftMargin,
                        mlp.topMargin,
                        mlp.leftMargin + mPitchView.getMeasuredWidth(),
                        mlp.topMargin + mPitchView.getMeasuredHeight()
                );
            } else {
                mPitchView.layout(
                        getWidth() - mlp.rightMargin - mPitchView.getMeasuredWidth(),
                        mlp.topMargin,
                        getWidth() - mlp.rightMargin,
                        mlp.topMargin + mPitchView.getMeasuredHeight()
                );
            }


            // Horizontal room used by the pitch view including both of its margins, whichever side
            // it sits on.
            xOffset = mPitchView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;
        }


        mlp = ((ViewGroup.MarginLayoutParams) mJogWheel.getLayoutParams());

        boolean isLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        if (isLayoutTablet) {
            if (mPlayerIdx == 0) {
                // The wheel is centred between xOffset and the far edge, with its bottom margin
                // above the bottom. For example, a width of 1000, xOffset 200 and wheel 500 give
                // left=(1200-500)>>1=350 and right=850, centred on 600.
                mJogWheel.layout((getWidth() + xOffset - mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - mJogWheel.getMeasuredHeight() - mlp.bottomMargin,
                        (getWidth() + xOffset + mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - mlp.bottomMargin);
            } else {
                // Mirror image: centred between the left edge and getWidth() - xOffset.
                mJogWheel.layout((getWidth() - xOffset - mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - mJogWheel.getMeasuredHeight() - mlp.bottomMargin,
                        (getWidth() - xOffset + mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - mlp.bottomMargin);
            }
        } else {
            if (mPlayerIdx == 0) {
                // The wheel sits just past the pitch view, then its own left margin, and is
                // bottom-aligned above its bottom margin.
                mJogWheel.layout(mlp.leftMargin + xOffset,
                        getHeight() - mJogWheel.getMeasuredHeight() - mlp.bottomMargin,
                        mlp.leftMargin + xOffset + mJogWheel.getMeasuredWidth(),
                        getHeight() - mlp.bottomMargin
                );
            } else {
                mJogWheel.layout(getWidth() - mlp.rightMargin - xOffset - mJogWheel.getMeasuredWidth(),
                        getHeight() - mJogWheel.getMeasuredHeight() - mlp.bottomMargin,
                        getWidth() - mlp.rightMargin - xOffset,
                        getHeight() - mlp.bottomMargin
                );
            }
        }

        mlp = ((ViewGroup.MarginLayoutParams) mKeyNote.getLayoutParams());
        if (mPlayerIdx == 0) {
            // The key note goes in the bottom corner opposite the pitch view. Only the side margin
            // is applied; its bottom edge lies on getHeight().
            mKeyNote.layout(
                    getWidth() - mlp.rightMargin - mKeyNote.getMeasuredWidth(),
                    getHeight() - mKeyNote.getMeasuredHeight(),
                    getWidth() - mlp.rightMargin,
                    getHeight()
            );
        } else {
            mKeyNote.layout(
                    mlp.leftMargin,
                    getHeight() - mKeyNote.getMeasuredHeight(),
                    mlp.leftMargin + mKeyNote.getMeasuredWidth(),
                    getHeight()
            );
        }
    }
}
