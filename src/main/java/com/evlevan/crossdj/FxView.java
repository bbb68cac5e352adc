/*
 * Builds and drives one player's effects panel: a list for choosing an effect, a toggle that shows
 * or hides that list, a hold toggle, and a touch pad whose X/Y position is sent to the native mix
 * engine. When the mix mode changes, the view builds the effect list, sorts it, attaches an
 * adapter, selects an effect on the native side and registers for native callbacks. Before the
 * next mode change it unregisters them. Choosing an effect goes to the engine first, and the
 * engine reports the choice back through selectedFxListener, which updates the toggle label and
 * the highlighted row. Hold and touch state together decide when the effect is switched off.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.FxControlBar;
import com.evlevan.crossdj.widgets.FxSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FxView extends RelativeLayout implements MixSession.ModeListener, DynamicTutoView.TutoForFxListener {

    /**
     * Turns on the purchased-first ordering in FxStruct.compareTo.
     */
    static final boolean IS_MORE_FX_IN_APP_PURCHASE = true;

    private ListView fxListView;
    private FxArrayAdapter mFxAdapter;
    /**
     * Player this panel controls. At 1 the panel is mirrored left to right, and at 0 it reports
     * its button zones to the tutorial.
     */
    private int playerIdx = 0;
    /**
     * True while the hold toggle is on, which keeps the effect active after the finger leaves the
     * pad.
     */
    private boolean isHoldOn = false;
    /**
     * True between a pad ACTION_DOWN and ACTION_UP, so switchHoldOn does not switch off an effect
     * that is still being touched.
     */
    private boolean touched = false;
    /**
     * Index into the sorted fxList, not a native effect index; it is saved and restored with the
     * view state.
     */
    private int selectedFxPosition = 0;
    /**
     * Static, so every FxView shares one list; modeHasChanged builds it only when it is null or
     * empty.
     */
    protected static List<FxStruct> fxList = null;
    private TextView toggleFxList = null;
    private View toggleHoldOn = null;
    private FxSurfaceView fxSurfaceView = null;

    public FxView(Context context) {
        this(context, null);
    }

    public FxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this, onSaveInstanceState and onRestoreInstanceState would not be called for
        // this view.
        setSaveEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to window attachment, so modeHasChanged and modeWillChange reach
        // only views that are on screen.
        MixSession.registerModeListener(this);
    }

    protected void unRegisterNativeListeners(){
        // Looked up lazily because this can run before onFinishInflate has set the field.
        if (fxSurfaceView == null)
            fxSurfaceView = (FxSurfaceView) this.findViewById(R.id.fxSurfaceView);

        MixSession.getDjMixInstance().fx().unRegisterListener(playerIdx, fxSurfaceView);
        MixSession.getDjMixInstance().fx().unRegisterListener(playerIdx, this);
    }

    protected void registerNativeListeners(){

        // The string argument matches a method name on the target; "selectedFxListener" matches
        // the public method of that name in this class.
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.FX_ENABLED, "fxEnabledListener", fxSurfaceView);
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.XY, "positionListener", fxSurfaceView);
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.SELECTED_FX, "selectedFxListener", FxView.this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        FxSavedState ss = new FxSavedState(superState);
        ss.wasHoldOn = this.isHoldOn;
        // Stores the position in the sorted list, so restoring it relies on the list being sorted
        // the same way again.
        ss.selectedFx = this.selectedFxPosition;
        return ss;
    }

    /**
     * Callback for the engine's selected-effect value. It finds the row whose native index matches
     * and stores its position, then updates the views on the UI thread. The loop does not stop at
     * the first match. If no row matches, nothing changes.
     */
    public void selectedFxListener(int nativeFxIndex) {

        for (int i = 0; i < fxList.size(); i++) {
            FxStruct fxStruct = fxList.get(i);
            if (fxStruct.mNativeFxIndex == nativeFxIndex) {

                final String fxName = fxStruct.mFxName;
                selectedFxPosition = i;

                // The position is already stored at this point, so onRestoreInstanceState or a
                // later setup can still use it when the list has no adapter yet.
                if (fxListView == null || fxListView.getAdapter() == null)
                    return;

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleFxList.setText(fxName);
                        ((FxArrayAdapter) fxListView.getAdapter()).setCurrentPosition(selectedFxPosition);
                        // A selection closes the list when it is open, because
                        // switchFxListViewVisibility toggles the visibility.
                        if (fxListView.getVisibility() == VISIBLE)
                            switchFxListViewVisibility();
                    }
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof FxSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }


        // The hold and selection state are restored before the null checks below, so they survive
        // even when the views are not ready yet.
        FxSavedState ss = (FxSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.isHoldOn = ss.wasHoldOn;
        this.selectedFxPosition = ss.selectedFx;

        if (toggleHoldOn == null)
            toggleHoldOn = findViewById(R.id.toggleHoldOn);
        if (toggleHoldOn != null)
            toggleHoldOn.setSelected(isHoldOn);

        // This local shadows the static fxList field and refers to the ListView.
        ListView fxList = (ListView) this.findViewById(R.id.fxList);
        if (fxList == null || fxList.getAdapter() == null) {
            return;
        }

        // Uses the adapter's order, which is the sorted shared list, to turn the saved position
        // back into an effect name.
        FxStruct fxStruct = (FxStruct) fxList.getAdapter().getItem(selectedFxPosition);
        if (fxStruct == null)
            return;

        if (toggleFxList == null) {
            toggleFxList = (TextView) this.findViewById(R.id.toggleFxList);
        }

        if (toggleFxList != null) {
            toggleFxList.setText(fxStruct.mFxName);
        }

        ((FxArrayAdapter) fxList.getAdapter()).setCurrentPosition(selectedFxPosition);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Caches the child views so that setPlayerIdx and the touch handlers can use them.
        // setPlayerIdx depends on these fields being set.
        fxListView = (ListView) this.findViewById(R.id.fxList);
        fxSurfaceView = (FxSurfaceView) this.findViewById(R.id.fxSurfaceView);
        toggleHoldOn = findViewById(R.id.toggleHoldOn);
    }

    /**
     * Wires all the child listeners for one player. It needs onFinishInflate to have run, because
     * fxSurfaceView, fxListView and toggleHoldOn are used without null checks.
     */
    public void setPlayerIdx(final int playerIdx) {
        this.playerIdx = playerIdx;

        final FxControlBar fxControlBar = (FxControlBar) findViewById(R.id.fxControlBar);
        fxControlBar.setPlayerIdx(playerIdx);
        fxSurfaceView.setPlayerIdx(playerIdx);

        fxSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // ACTION_DOWN turns the effect on and then also sends the first position.
                        startTouchFxPad();
                        // falls through to apply the touch position
                    case MotionEvent.ACTION_MOVE:
                        // Maps the pad to 0..1 with Y flipped so that the top is 1. For example, a
                        // touch at (150, 50) on a 300x200 pad sends propX 0.5 and propY 0.75.
                        double propX = event.getX() / v.getWidth();
                        double propY = 1 - (event.getY() / v.getHeight());
                        MixSession.getDjMixInstance().fx().setFxParam(playerIdx, propX, propY);

                        break;
                    case MotionEvent.ACTION_UP:
                        stopTouchFxPad();
                        break;
                    default:

                }
                // Returning true for every event keeps this view as the touch target, so MOVE and
                // UP events keep arriving.
                return true;
            }
        });
        // mFxAdapter is only created in modeHasChanged, which sets the adapter again, so the list
        // is filled whichever of the two runs first.
        fxListView.setAdapter(mFxAdapter);

        if (toggleFxList == null)
            toggleFxList = (TextView) this.findViewById(R.id.toggleFxList);
        toggleFxList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFxListViewVisibility();
            }
        });

        fxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows for effects not yet bought stay clickable, because the adapter reports
                // every row as enabled. A click on one of them starts the pack purchase instead of
                // selecting the effect.
                FxStruct fx = (FxStruct) parent.getItemAtPosition(position);

                if (!fx.isPurchased()) {
                    if (getContext() instanceof Activity)
                        CrossDJApplication.iabManager.buyInapp(fx.mSkuFxPack, (Activity) getContext());
                } else {
                    // Only asks the engine. The label and the highlight change when
                    // selectedFxListener is called back.
                    MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
                }
            }
        });


        toggleHoldOn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchHoldOn();
            }
        });

        if (playerIdx == 1) {
            // Player 1's panel sits on the other side, so its controls are mirrored.
            Utils.invertLeftToRightLayout(fxControlBar);
            Utils.invertLeftToRightLayout(toggleFxList);
            Utils.invertLeftToRightLayout(toggleHoldOn);
            Utils.invertLeftToRightLayout(fxSurfaceView);
            Utils.invertLeftToRightLayout(this.findViewById(R.id.fxLayoutSurfaceView));
        }

        if (playerIdx == 0) {
            // Only player 0 reports screen rectangles to the tutorial overlay. Each rectangle is
            // the view's position in the window plus its width and height from the layout bounds.
            fxSurfaceView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    ((CrossDJActivity) getContext()).tutoView.setFxPadZone(point[0], point[1], point[0] + (right - left), point[1] + (bottom - top));
                }
            });
            toggleFxList.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    ((CrossDJActivity) getContext()).tutoView.setSelectFxBtnZone(point[0], point[1], point[0] + (right - left), point[1] + (bottom - top));
                }
            });
            toggleHoldOn.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    ((CrossDJActivity) getContext()).tutoView.setFxHoldBtnZone(point[0], point[1], point[0] + (right - left), point[1] + (bottom - top));
                }
            });

            // Lets the tutorial drive this panel through needToCallSpecificLayout.
            if (((CrossDJActivity) getContext()).tutoView != null)
                ((CrossDJActivity) getContext()).tutoView.setTutoForFxListener(this);
        }
    }

    protected void initFxList() {
        // Native effect names, in the engine's own order; a name's position here becomes its
        // native index.
        String[] fxs = MixSession.getDjMixInstance().fx().getFxList();

        class FxInfos {
            String sku;
            int fxIndex;

            FxInfos(String sku, int fxIndex) {
                this.sku = sku;
                this.fxIndex = fxIndex;
            }
        }
        // Maps each native name to its purchase pack and its display order. A null sku marks an
        // effect that is always available, which is only Low-Pass.
        Map<String, FxInfos> fxMapPacks = new LinkedHashMap<>();
        fxList = new ArrayList<>(fxs.length);

        fxMapPacks.put("Low-Pass", new FxInfos(null, 1));

        fxMapPacks.put("Bi-Filter", new FxInfos("fx_pack_delayfilter", 0));
        fxMapPacks.put("Hi-Pass", new FxInfos("fx_pack_delayfilter", 2));

        fxMapPacks.put("Delay", new FxInfos("fx_pack_delayfilter", 3));
        fxMapPacks.put("Echo", new FxInfos("fx_pack_delayfilter", 4));
        fxMapPacks.put("Reverb", new FxInfos("fx_pack_delayfilter", 14));

        fxMapPacks.put("Brake", new FxInfos("fx_pack_beat", 5));
        fxMapPacks.put("Roll", new FxInfos("fx_pack_beat", 6));
        fxMapPacks.put("Chopper", new FxInfos("fx_pack_beat", 7));
        fxMapPacks.put("Cut", new FxInfos("fx_pack_beat", 8));

        fxMapPacks.put("Phaser", new FxInfos("fx_pack_morphing", 9));
        fxMapPacks.put("X-Phaser", new FxInfos("fx_pack_morphing", 10));
        fxMapPacks.put("Jet", new FxInfos("fx_pack_morphing", 11));
        fxMapPacks.put("Flanger", new FxInfos("fx_pack_morphing", 12));
        fxMapPacks.put("Crush", new FxInfos("fx_pack_morphing", 13));
        fxMapPacks.put("Bliss", new FxInfos("fx_pack_morphing", 15));

        // Each name from getFxList must be a key of the map, since info is used without a null
        // check.
        for (int i = 0; i < fxs.length; i++) {
            FxInfos info = fxMapPacks.get(fxs[i]);
            // The native index is i, the position in the engine's array, while the display index
            // comes from the map.
            fxList.add(new FxStruct(fxs[i], info.sku, i, info.fxIndex));
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void needToCallSpecificLayout(boolean shouldSelectFx, boolean shouldShowHold, boolean shouldShowFakeFx) {
        View toggleFxList = findViewById(R.id.toggleFxList);
        if (toggleHoldOn == null)
            toggleHoldOn = findViewById(R.id.toggleHoldOn);
        if (fxSurfaceView == null)
            fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);

        if (toggleFxList.isSelected() != shouldSelectFx)
            toggleFxList.performClick();

        if (toggleHoldOn.isSelected() != shouldShowHold)
            toggleHoldOn.performClick();

        fxSurfaceView.setFakePosition(shouldShowFakeFx);
    }



    void switchFxListViewVisibility() {
        // The toggle's selected state mirrors whether the list is visible.
        boolean showFxListView = (fxListView.getVisibility() != View.VISIBLE);

        fxListView.setVisibility(showFxListView ? VISIBLE : View.GONE);
        // Scrolls the list to the current effect each time it is shown or hidden.
        fxListView.setSelection(selectedFxPosition);

        toggleFxList.setSelected(showFxListView);
    }

    /**
     * Walks backwards with wraparound and skips effects that are not bought. From position 0 in a
     * 16-item list it tries 15 first. The loop ends because Low-Pass has no sku and so always
     * counts as bought.
     */
    private void selectPreviousFx() {
        int previousPos = selectedFxPosition;
        FxStruct fx;
        do {
            if (previousPos > 0)
                previousPos--;
            else
                previousPos = fxList.size() - 1;
            fx = (FxStruct) fxListView.getItemAtPosition(previousPos);
        } while (!fx.isPurchased());

        Log.i("selectFx", String.valueOf(previousPos));
        // selectedFxPosition is not changed here; it is updated when the engine calls
        // selectedFxListener back.
        fxListView.setSelection(previousPos);
        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
    }

    /**
     * Same walk as selectPreviousFx, forwards. From the last position it wraps to 0.
     */
    private void selectNextFx() {
        int nextPos = selectedFxPosition;
        FxStruct fx;
        do {
            if (nextPos < fxList.size() - 1)
                nextPos++;
            else
                nextPos = 0;
            fx = (FxStruct) fxListView.getItemAtPosition(nextPos);
            Log.i("try", String.valueOf(nextPos) + " " + fx.isPurchased());
        } while (!fx.isPurchased());

        Log.i("selectFx", String.valueOf(nextPos));
        fxListView.setSelection(nextPos);

        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fx.mNativeFxIndex);
    }

    void switchHoldOn() {
        isHoldOn = !isHoldOn;
        toggleHoldOn.setSelected(isHoldOn);

        // When the finger is still on the pad, the effect is left on, and stopTouchFxPad switches
        // it off at ACTION_UP.
        if (!isHoldOn && !touched) {
            MixSession.getDjMixInstance().fx().activateFx(playerIdx, false);
            fxSurfaceView.resetCoordinates();
        }
    }

    void startTouchFxPad() {
        touched = true;

        MixSession.getDjMixInstance().fx().activateFx(playerIdx, true);
    }

    void stopTouchFxPad() {
        touched = false;

        // With hold on, the effect and pad position stay as they were after the finger lifts.
        if (!isHoldOn) {
            MixSession.getDjMixInstance().fx().activateFx(playerIdx, false);
            fxSurfaceView.resetCoordinates();
        }
    }

    @Override
    public void modeHasChanged() {

        // The list is shared across instances, so only the first view to get here builds it. The
        // list is sorted every time so that packs bought since the last sort move up.
        if (fxList == null || fxList.isEmpty()) {
            initFxList();
        }
        Collections.sort(fxList);

        mFxAdapter = new FxArrayAdapter(getContext(), R.layout.fx_list, R.id.fxName, fxList, playerIdx);
        fxListView.setAdapter(mFxAdapter);
        // Sends the engine the effect at the saved position, which makes the engine report back
        // through selectedFxListener once that listener is registered.
        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fxList.get(selectedFxPosition).mNativeFxIndex);
        if (toggleFxList == null)
            toggleFxList = (TextView) this.findViewById(R.id.toggleFxList);

        // Registration happens after the adapter is set, so the adapter check in
        // selectedFxListener passes.
        registerNativeListeners();
        if (CrossDJApplication.iabManager != null) {
            CrossDJApplication.iabManager.registerInAppBillingListener(mFxAdapter);
        }
    }

    @Override
    public void modeWillChange() {
        // Mirrors modeHasChanged, so listeners are not registered twice on the next mode change.
        if (CrossDJApplication.iabManager != null) {
            CrossDJApplication.iabManager.unRegisterInAppBillingListener(mFxAdapter);
        }

        unRegisterNativeListeners();
    }

    /**
     * One row of the effect list: a display name, its purchase pack (null when free), the engine's
     * index, and the display order.
     */
    public static class FxStruct implements Comparable<FxStruct> {
        String mFxName;
        String mSkuFxPack;
        int mNativeFxIndex;
        int mGuiFxIndex;

        public FxStruct(String fxName, String skuFxPack, int fxIndex, int guiFxIndex) {
            this.mFxName = fxName;
            this.mSkuFxPack = skuFxPack;
            this.mNativeFxIndex = fxIndex;
            this.mGuiFxIndex = guiFxIndex;
        }

        public boolean isPurchased() {
            return mSkuFxPack == null || InAppBillingManager.isPackPurchased(mSkuFxPack);
        }

        @Override
        public String toString() {
            return mFxName;
        }

        @Override
        public int compareTo(FxStruct fxStruct) {

            if (IS_MORE_FX_IN_APP_PURCHASE) {
                // if this has been bought
                if (this.isPurchased()) {
                    // and the other one hasn't, this one comes first.
                    if (!fxStruct.isPurchased()) {
                        return -1;
                    }
                    // else (if they both been bought we use our normal algo)
                } else {
                    // if that one has been bought but not me, he needs top rank
                    if (fxStruct.isPurchased()) {
                        return 1;
                        // else (if we both haven't been bought) we go the normal algo.
                    }
                }
            }


            return mGuiFxIndex - fxStruct.mGuiFxIndex;
        }
    }

    /**
     * Adapter over the shared fxList that greys out effects not yet bought and highlights the row
     * at currentPosition in the player's color.
     */
    private static class FxArrayAdapter extends ArrayAdapter<FxStruct> implements InAppBillingManager.InAppBillingListener {
        int currentPosition = 0;
        int playerIdx;
        final ColorDrawable bgColor;

        FxArrayAdapter(Context context, int resource, int textViewResourceId, List<FxStruct> objects, int playerIdx) {
            super(context, resource, textViewResourceId, objects);
            this.playerIdx = playerIdx;
            // Built once per adapter and shared by every row's selected and pressed states.
            this.bgColor = new ColorDrawable(ThemeUtils.getPlayerColor(playerIdx));

        }

        /**
         * Refreshes the rows so that only the new position gets the highlight colors.
         */
        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row stays clickable, even ones shown as disabled, so an unbought effect can
            // still start a purchase.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            class ViewHolder {
                TextView textView;
                ImageView logoView;
            }

            // The holder is cached in the view's tag, so recycled rows skip the findViewById
            // calls.
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.textView = (TextView) v.findViewById(R.id.fxName);
                holder.logoView = (ImageView) v.findViewById(R.id.fxInAppLogo);
                v.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) v.getTag();

            FxStruct fx = getItem(position);

            // Disabled state is only visual here; clicks still arrive because isEnabled returns
            // true.
            v.setEnabled(fx.isPurchased());

            StateListDrawable bg = new StateListDrawable();
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
            // StateListDrawable uses the first state that matches, so the empty catch-all state
            // must be added last.
            bg.addState(new int[]{android.R.attr.state_selected}, bgColor);
            bg.addState(new int[]{android.R.attr.state_pressed}, bgColor);
            bg.addState(new int[]{}, cd);
            v.setBackground(bg);

            if (fx.isPurchased()) {
                holder.textView.setTextColor(Color.WHITE);

                holder.logoView.setVisibility(GONE);
            } else {
                holder.textView.setTextColor(0xFF666666);

                holder.logoView.setVisibility(VISIBLE);
                // Shows the icon of the pack that sells this effect. An sku not listed here clears
                // the icon.
                if ("fx_pack_delayfilter".equals(fx.mSkuFxPack))
                    holder.logoView.setImageResource(R.drawable.picto_essential_fx);
                else if ("fx_pack_beat".equals(fx.mSkuFxPack))
                    holder.logoView.setImageResource(R.drawable.picto_beats_fx);
                else if ("fx_pack_morphing".equals(fx.mSkuFxPack))
                    holder.logoView.setImageResource(R.drawable.picto_morph_fx);
                else holder.logoView.setImageDrawable(null);

            }

            // Done after the purchased branch so that the current row's color list replaces the
            // plain white or grey.
            if (position == currentPosition) {

                int[][] states = {{android.R.attr.state_selected}, {android.R.attr.state_pressed}, {}};
                int[] textColors = {Color.WHITE, Color.WHITE, ThemeUtils.getPlayerColor(playerIdx)};
                ColorStateList textColorList = new ColorStateList(states, textColors);

                holder.textView.setTextColor(textColorList);
            }

            return v;
        }

        @Override
        public void onSuccessTransaction(String sku) {
            // A bought pack changes purchase status, so the shared list is sorted again to move
            // its effects into the bought group before the rows are redrawn.
            if ("fx_pack_beat".equals(sku) || "fx_pack_delayfilter".equals(sku) || "fx_pack_morphing".equals(sku)) {
                Collections.sort(fxList);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Saved view state holding the hold flag and the selected list position.
     */
    public static class FxSavedState extends BaseSavedState {
        int selectedFx;
        boolean wasHoldOn;

        public FxSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The boolean is written as an int. The reader must read the fields in this same
            // order.
            dest.writeInt(this.wasHoldOn ? 1 : 0);
            dest.writeInt(this.selectedFx);
        }

        private FxSavedState(Parcel in) {
            super(in);
            this.wasHoldOn = (in.readInt() != 0);
            this.selectedFx = in.readInt();
        }

        /**
         * Android needs a static CREATOR to rebuild this state from a Parcel.
         */
        public static final Creator<FxSavedState> CREATOR = new Creator<FxSavedState>() {
            public FxSavedState createFromParcel(Parcel in) {
                return new FxSavedState(in);
            }

            public FxSavedState[] newArray(int size) {
                return new FxSavedState[size];
            }
        };
    }
}
