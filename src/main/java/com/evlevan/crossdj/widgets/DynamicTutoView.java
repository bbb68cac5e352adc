/*
 * Collects the window-coordinate rectangles of the controls a tutorial highlights and, once
 * started, dims the screen and frames them. Fixed controls are stored in the mZones rectangles
 * through the set...Zone methods, and any control that has this view as its layout listener gets a
 * rectangle in mViewZones under its view id, refreshed on every layout. startTuto builds the frame
 * paint, switches drawing on and installs a click listener that undoes all of it. onDraw moves the
 * canvas by minus this view's own window position, so rectangles stored in window coordinates land
 * on the controls they describe.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * Transparent overlay over the whole DJ screen that keeps, in window coordinates, where the
 * controls a tutorial points at are. Panes report their controls through the set...Zone methods,
 * or by adding this view as layout listener of a control (kept by view id). Hidden, it draws
 * nothing and lets every touch through. The panes that a tutorial step drives register as
 * listeners. startTuto shows it: the screen dimmed, with a frame round each control it knows; a
 * tap ends it.
 */
public class DynamicTutoView extends View implements View.OnLayoutChangeListener {

    public interface TutoForFxListener {
        void needToCallSpecificLayout(boolean shouldSelectFx, boolean shouldShowHold, boolean shouldShowFakeFx);
    }

    public interface TutoForLocLoopListener {
        void needToCallSpecificLayout(boolean slipBtnShouldBeOn, boolean deleteLocBtnShouldBeOn, boolean loopBtnShouldBeOn, boolean locatorShouldBeSelected);
    }

    private final Rect mCrossfaderZone = new Rect();
    private final Rect mVolumeZone = new Rect();
    private final Rect mHiEqZone = new Rect();
    private final Rect mMidEqZone = new Rect();
    private final Rect mLowEqZone = new Rect();
    private final Rect mFxPadZone = new Rect();
    private final Rect mSelectFxBtnZone = new Rect();
    private final Rect mFxHoldBtnZone = new Rect();
    private final Rect mSlipLoopZone = new Rect();
    private final Rect mKillLocatorBtnZone = new Rect();
    private final Rect mSlipBtnZone = new Rect();
    private final Rect mMonitorBtnZone = new Rect();
    private final Rect mCollectionBtnZone = new Rect();
    /**
     * Only the rectangles listed here are drawn by onDraw, so a new fixed zone must also be added
     * to this array.
     */
    private final Rect[] mZones = {mCrossfaderZone, mVolumeZone, mHiEqZone, mMidEqZone, mLowEqZone, mFxPadZone,
            mSelectFxBtnZone, mFxHoldBtnZone, mSlipLoopZone, mKillLocatorBtnZone, mSlipBtnZone, mMonitorBtnZone,
            mCollectionBtnZone};
    /**
     * Reused by onDraw on every frame for the view's window position.
     */
    private final int[] mLocation = new int[2];
    // Zones of the controls that report themselves through onLayoutChange, by view id.
    private final SparseArray<Rect> mViewZones = new SparseArray<>();

    private TutoForFxListener mTutoForFxListener;
    private TutoForLocLoopListener mTutoForLocLoopListener;

    public DynamicTutoView(Context context) {
        this(context, null);
    }

    public DynamicTutoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicTutoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With drawing off and the view not clickable, the hidden overlay paints nothing and
        // touches reach the views below.
        setWillNotDraw(true);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Built in startTuto, before drawing is switched on with setWillNotDraw(false).
     */
    private Paint mZonePaint;

    /**
     * Shows the tutorial over the DJ screen until the user taps it.
     */
    public void startTuto() {
        mZonePaint = new Paint();
        mZonePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp, for example 8 px at a density of 2.
        mZonePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mZonePaint.setColor(Color.YELLOW);
        setWillNotDraw(false);
        // Setting a click listener also makes the view clickable, so from here on the overlay
        // catches taps instead of passing them through.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnClickListener(null);
                // Removing the listener leaves the view clickable, so clickability is cleared
                // explicitly to let touches through again.
                setClickable(false);
                setWillNotDraw(true);
                setVisibility(GONE);
            }
        });
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the whole view with translucent black before the canvas is moved, so the dimming
        // covers the view's own area.
        canvas.drawColor(0x99000000);
        getLocationInWindow(mLocation);
        // Turns window coordinates into this view's coordinates: with the view at window (0, 50),
        // a zone at window y 120 is drawn at y 70.
        canvas.translate(-mLocation[0], -mLocation[1]);
        for (Rect zone : mZones) {
            // A rectangle that was never set stays at 0,0,0,0 and is empty, so it is skipped.
            if (!zone.isEmpty()) {
                canvas.drawRect(zone, mZonePaint);
            }
        }
        // Layout-reported zones are drawn with no emptiness check.
        for (int i = 0; i < mViewZones.size(); i++) {
            canvas.drawRect(mViewZones.valueAt(i), mZonePaint);
        }
    }

    public void setTutoForFxListener(TutoForFxListener listener) {
        mTutoForFxListener = listener;
    }

    public void setTutoForLocLoopListener(TutoForLocLoopListener listener) {
        mTutoForLocLoopListener = listener;
    }

    public void setCrossfaderZone(int left, int top, int right, int bottom) {
        mCrossfaderZone.set(left, top, right, bottom);
    }

    public void setVolumeZone(int left, int top, int right, int bottom) {
        mVolumeZone.set(left, top, right, bottom);
    }

    public void setHiEqZone(int left, int top, int right, int bottom) {
        mHiEqZone.set(left, top, right, bottom);
    }

    public void setMidEqZone(int left, int top, int right, int bottom) {
        mMidEqZone.set(left, top, right, bottom);
    }

    public void setLowEqZone(int left, int top, int right, int bottom) {
        mLowEqZone.set(left, top, right, bottom);
    }

    public void setFxPadZone(int left, int top, int right, int bottom) {
        mFxPadZone.set(left, top, right, bottom);
    }

    public void setSelectFxBtnZone(int left, int top, int right, int bottom) {
        mSelectFxBtnZone.set(left, top, right, bottom);
    }

    public void setFxHoldBtnZone(int left, int top, int right, int bottom) {
        mFxHoldBtnZone.set(left, top, right, bottom);
    }

    public void setSlipLoopZone(int left, int top, int right, int bottom) {
        mSlipLoopZone.set(left, top, right, bottom);
    }

    public void setKillLocatorBtnZone(int left, int top, int right, int bottom) {
        mKillLocatorBtnZone.set(left, top, right, bottom);
    }

    public void setSlipBtnZone(int left, int top, int right, int bottom) {
        mSlipBtnZone.set(left, top, right, bottom);
    }

    public void setMonitorBtnZone(Rect zone) {
        // Copies the values, so later changes to the caller's Rect are not seen.
        mMonitorBtnZone.set(zone);
    }

    /**
     * The collection button sits in the top bar, a square of the top bar height.
     */
    public void setCollectionBtnZone(int topBarHeight) {
        // Anchored at the window origin: a top bar 48 px high gives the square 0,0 to 48,48.
        mCollectionBtnZone.set(0, 0, topBarHeight, topBarHeight);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int[] location = new int[2];
        v.getLocationInWindow(location);
        // Keyed by view id, so two reporting views with the same id share one rectangle, and the
        // last layout wins.
        Rect zone = mViewZones.get(v.getId());
        if (zone == null) {
            zone = new Rect();
            mViewZones.put(v.getId(), zone);
        }
        // The size comes from the new layout bounds and the origin from the window position, for
        // example a view at window (100, 200) laid out 80 px wide and 40 px high gives 100,200 to
        // 180,240.
        zone.set(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
    }
}
