/*
 * Runs the slide-down panel of mixer knobs and action buttons. It inflates the panel once and
 * slides it into and out of its container. Knob moves become mixer parameter calls, and button
 * taps launch activities, start purchase prompts, or change recording, automix and key-lock state.
 * As a MixSession mode listener, it unregisters its knobs and itself from the native mixer,
 * recorder and both players before a mode change, then re-registers and picks up the new recorder
 * afterwards. Recorder state arrives through recorderStateChanged, which moves to the main thread
 * and starts or stops a half-second Handler loop that refreshes the record button text.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRecorder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.Knob;

public final class MoreViewController implements MixSession.ModeListener, AutomixEngine.AutomixStateListener {
    private final CrossDJActivity mCrossDJActivity;
    private final ViewGroup mMoreViewContainer;
    private final ViewGroup mMoreView;

    private Knob mMasterVolKnob;
    private Knob mGainAKnob;
    private Knob mGainBKnob;
    private Knob mMonitorMixKnob;
    private Knob mMonitorVolKnob;

    private View mRecordButton;
    private CrossButton mAutoMixButton;

    /**
     * Recorder of the current MixSession. It is null until modeHasChanged runs, and while it is
     * null manageRecord and updateRecorderState do nothing.
     */
    private DjMixAbstractRecorder mSessionRecorder;
    /**
     * Created with no looper argument, so it is bound to the constructing thread's looper, and the
     * refresh runnable runs there.
     */
    private Handler mRecorderHandler = new Handler();

    /**
     * Mirrors the last automixChanged value; manageAutomix reads it to choose between stopping and
     * starting.
     */
    private boolean mIsAutomixRunning = false;

    /**
     * Refresh interval in milliseconds for the record button: it shows elapsed time while
     * recording and a blinking label otherwise.
     */
    private static final long RECORD_UPDATE_FREQUENCY = 500l;
    /**
     * Scheduled by updateRecorderState, which reposts it each time it runs, so the two form a
     * periodic loop.
     */
    private final Runnable mRecorderUpdateMsRunnable = new Runnable() {
        @Override
        public void run() {
            updateRecorderState();
        }
    };

    public MoreViewController(CrossDJActivity crossDJActivity, ViewGroup moreViewContainer) {
        mCrossDJActivity = crossDJActivity;
        mMoreViewContainer = moreViewContainer;
        // Passing the container with attachToRoot false gives the panel the container's layout
        // params without attaching it; addMoreViewToContainer decides when it appears.
        mMoreView = (ViewGroup) ((LayoutInflater) mCrossDJActivity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_view, moreViewContainer, false);
        // While the panel is detached, each container layout moves it up by the container's
        // height, so a later animated add slides it down from above. For example, top 0 and bottom
        // 800 give a y of -800.
        moreViewContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(!isMoreViewAdded()){
                    mMoreView.setY(top-bottom);
                }
            }
        });

        // All five knobs share one listener, which dispatches on the view id.
        mMasterVolKnob = ((Knob)mMoreView.findViewById(R.id.gainMaster));
        mGainAKnob = ((Knob)mMoreView.findViewById(R.id.gainA));
        mGainBKnob = ((Knob)mMoreView.findViewById(R.id.gainB));
        mMonitorMixKnob = ((Knob)mMoreView.findViewById(R.id.monitorMix));
        mMonitorVolKnob = ((Knob)mMoreView.findViewById(R.id.monitorVol));

        mMasterVolKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mGainAKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mGainBKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mMonitorMixKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mMonitorVolKnob.setOnKnobChangeListener(mOnKnobChangeListener);

        View settingsBtn = mMoreView.findViewById(R.id.settingsButton);
        View storeBtn = mMoreView.findViewById(R.id.storeButton);
        // The record button comes from the panel or, if the panel layout lacks it, from the
        // activity as rec_btn. Both ids share a click branch, and updateRecorderState handles
        // either a CrossButton or a TextView.
        mRecordButton = (CrossButton)mMoreView.findViewById(R.id.recordButton);
        if(mRecordButton == null){
            mRecordButton = mCrossDJActivity.findViewById(R.id.rec_btn);
        }
        View myMixesBtn = mMoreView.findViewById(R.id.myMixesButton);
        mAutoMixButton = (CrossButton) mMoreView.findViewById(R.id.autoMixButton);
        View autoMixShuffle = mMoreView.findViewById(R.id.autoMixShuffleButton);
        View keylockBtn = mMoreView.findViewById(R.id.keylockButton);
        View tutoBtn = mMoreView.findViewById(R.id.tutoButton);

        settingsBtn.setOnClickListener(mOnClickListener);
        storeBtn.setOnClickListener(mOnClickListener);
        mRecordButton.setOnClickListener(mOnClickListener);
        myMixesBtn.setOnClickListener(mOnClickListener);
        mAutoMixButton.setOnClickListener(mOnClickListener);
        autoMixShuffle.setOnClickListener(mOnClickListener);
        keylockBtn.setOnClickListener(mOnClickListener);
        // The tutorial button is optional in the layout, so it is wired only when found.
        if (tutoBtn!=null)
            tutoBtn.setOnClickListener(mOnClickListener);
    }

    /**
     * Without animation, the panel jumps off-screen and is detached at once. With animation, it
     * slides up over 400 ms and is detached only in the end action, so isMoreViewAdded stays true
     * until the slide finishes.
     */
    public void removeMoreViewFromContainer(boolean withAnimation){
        if(isMoreViewAdded()) {
            if (!withAnimation) {
                mMoreView.setY(-mMoreViewContainer.getHeight());
                mMoreViewContainer.removeView(mMoreView);
            } else {
                mMoreView.animate()
                        .y(-mMoreViewContainer.getHeight())
                        .setDuration(400)
                        .setInterpolator(AnimationUtils.loadInterpolator(mCrossDJActivity,
                                android.R.interpolator.accelerate_cubic))
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mMoreViewContainer.removeView(mMoreView);
                            }
                        });
            }
        }
    }
    public void addMoreViewToContainer(boolean withAnimation){
        if(!isMoreViewAdded()){
            mMoreViewContainer.addView(mMoreView);
        }
        // Y of 0 is the on-screen position; the animated variant decelerates into it over 400 ms.
        if(!withAnimation){
            mMoreView.setY(0);
        }else{
            mMoreView.animate()
                    .y(0)
                    .setDuration(400)
                    .setInterpolator(AnimationUtils.loadInterpolator(mCrossDJActivity,
                    android.R.interpolator.decelerate_cubic));
        }
    }
    /**
     * Counts the panel as added when it has any parent at all.
     */
    public boolean isMoreViewAdded(){
        return mMoreView.getParent() != null;
    }

    public void setShowCueingControls(boolean showed) {
        View cueLayout = mMoreView.findViewById(R.id.monitorCueLayout);
        // The cue layout is optional in the panel layout, so a missing view is simply skipped.
        if(cueLayout!=null){
            cueLayout.setVisibility( showed? View.VISIBLE : View.GONE);
        }
    }
    public void setShowGainsAB(boolean showed) {
        View v = mMoreView.findViewById(R.id.gainLabel);
        // The label turns INVISIBLE and keeps its space, while the two knobs turn GONE and
        // collapse.
        v.setVisibility(showed?View.VISIBLE:View.INVISIBLE);
        mGainAKnob.setVisibility(showed? View.VISIBLE : View.GONE);
        mGainBKnob.setVisibility( showed ? View.VISIBLE : View.GONE);
    }

    private void startAdvancedSettings() {
        Intent intent = new Intent(mCrossDJActivity, SettingsActivity.class);
        // Request code 1 marks settings and 0 marks my mixes; both results come back to the
        // activity's onActivityResult.
        mCrossDJActivity.startActivityForResult(intent, 1);
    }
    private void startCrossDJShop() {
        Intent intent = new Intent(mCrossDJActivity, CrossDJStore.class);
        mCrossDJActivity.startActivity(intent);
    }

    private void startMyMixes() {
        Intent intent = new Intent(mCrossDJActivity, MyMixesActivity.class);
        mCrossDJActivity.startActivityForResult(intent, 0);
    }

    @MainThread
    public void manageRecord(boolean needToRecord) {
        // Acts only when a recorder exists and the requested state differs from the button's
        // selected state, which serves as the recording flag. For example, asking to record while
        // the button is already selected does nothing.
        if (mSessionRecorder != null && mRecordButton.isSelected() != needToRecord) {
            if (needToRecord) {
                // Without the recording pack, a purchase flow starts instead and nothing is
                // recorded.
                if (!InAppBillingManager.isPackPurchased("unlimited_record")) {
                    CrossDJApplication.iabManager.buyInapp("unlimited_record", mCrossDJActivity);
                } else {
                    boolean startResult = mSessionRecorder.startRecording(mCrossDJActivity);
                    // The button is selected only if startRecording reports success;
                    // updateRecorderState then starts the elapsed-time loop.
                    if (startResult) {
                        mRecordButton.setSelected(true);
                        updateRecorderState();
                    }
                }
            } else {
                // The button is not changed here; recorderStateChanged, the registered recorder
                // callback, resets it.
                mSessionRecorder.stopRecording();
            }
        }
    }
    private void manageAutomix(){
        // The running flag is updated later through automixChanged, not by this method. Starting
        // also requires the automix pack, or a purchase flow is shown.
        if(mIsAutomixRunning){
            mCrossDJActivity.stopAutomix();
        }else{
            if(!InAppBillingManager.isPackPurchased("automix")){
                CrossDJApplication.iabManager.buyInapp("automix", mCrossDJActivity);
            }else{
                mCrossDJActivity.startAutomix();
            }
        }
    }
    private void manageAutomixShuffle(View view) {
        // The button's own selected state holds the shuffle flag; it is flipped and passed on to
        // the activity.
        boolean needShuffle = !view.isSelected();
        mCrossDJActivity.shuffleAutomix(needShuffle);
        view.setSelected(needShuffle);
    }

    private void manageKeyLock(View keylockButton, boolean needKeyLock) {
        // Without the key-lock pack, neither the button nor the preference changes. With it, both
        // are set, and commit writes the preference synchronously.
        if(!InAppBillingManager.isPackPurchased("key_lock")){
            CrossDJApplication.iabManager.buyInapp("key_lock", mCrossDJActivity);
        }else {
            keylockButton.setSelected(needKeyLock);
            SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(mCrossDJActivity).edit();
            preferences.putBoolean("keylock_on", needKeyLock);
            preferences.commit();
        }
    }

    /**
     * Single handler for every panel button, dispatched on the view id. The panel and activity
     * record ids share the record branch.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.settingsButton:{
                    startAdvancedSettings();
                    break;
                }
                case R.id.myMixesButton:{
                    startMyMixes();
                    break;
                }
                case R.id.rec_btn:
                case R.id.recordButton:{
                    boolean isRecording = mRecordButton.isSelected();
                    manageRecord(!isRecording);
                    break;
                }
                case R.id.autoMixButton:{
                    manageAutomix();
                    break;
                }
                case R.id.autoMixShuffleButton:{
                    manageAutomixShuffle(v);
                    break;
                }
                case R.id.storeButton:{
                    startCrossDJShop();
                    break;
                }case R.id.keylockButton:{
                    // The target state is the opposite of the button's current selection.
                    boolean needKeyLock = !v.isSelected();
                    manageKeyLock(v, needKeyLock);
                    break;
                }
                case R.id.tutoButton:{
                    mCrossDJActivity.loadPayment();
                    break;
                }
            }
        }
    };


    private Knob.OnKnobChangeListener mOnKnobChangeListener = new Knob.OnKnobChangeListener() {
        @Override
        public void valueChanged(Knob knob, float value) {
            // Knob changes are dropped while no MixSession instance exists.
            MixSession mixSession = MixSession.getDjMixInstance();
            if (mixSession != null) {
                switch (knob.getId()) {
                    case R.id.monitorMix:
                        mixSession.mixer().setMixerParameter(IMixMixer.Parameters.MONITOR_MIX, value);
                        break;
                    case R.id.monitorVol:
                        mixSession.mixer().setMixerParameter(IMixMixer.Parameters.MONITOR_VOL, value);
                        break;
                    case R.id.gainMaster:
                        // The master knob drives the activity's music stream volume rather than a
                        // mixer parameter.
                        mCrossDJActivity.updateMusicStreamVolumeFromKnob(value);
                        break;
                    case R.id.gainA:
                        mixSession.mixer().setMixerParameter(IMixMixer.Parameters.GAIN_A, value);
                        break;
                    case R.id.gainB:
                        mixSession.mixer().setMixerParameter(IMixMixer.Parameters.GAIN_B, value);
                        break;
                }
            }
        }
    };


    /**
     * Removes any pending refresh first, so at most one is queued, then reposts every 500 ms while
     * a recorder exists. While recording it shows the elapsed time. Otherwise each tick swaps the
     * label with empty text, so it blinks: for example, "RECORD", then "", then "RECORD" over one
     * second.
     */
    private void updateRecorderState() {
        mRecorderHandler.removeCallbacks(mRecorderUpdateMsRunnable);
        if (mSessionRecorder != null) {
            if (mSessionRecorder.isRecording()) {
                long timeMs = mSessionRecorder.getRecordTime();
                if(mRecordButton instanceof CrossButton) {
                    ((CrossButton)mRecordButton).setTextToDisplay(CollectionUtils.convertTimeToPresentableString(timeMs, true));
                }else if(mRecordButton instanceof TextView){
                    ((TextView)mRecordButton).setText(CollectionUtils.convertTimeToPresentableString(timeMs, true));
                }
            } else {
                if(mRecordButton instanceof CrossButton) {
                    // The CrossButton form uses the label RECORD and the TextView form uses REC;
                    // blinking compares against the form's own label.
                    if(((CrossButton)mRecordButton).getTextToDisplay().equals("RECORD")){
                        ((CrossButton)mRecordButton).setTextToDisplay("");
                    }else{
                        ((CrossButton)mRecordButton).setTextToDisplay("RECORD");
                    }
                }else if(mRecordButton instanceof TextView){
                    String textDisplayed = ((TextView)mRecordButton).getText().toString();
                    if(TextUtils.equals("REC", textDisplayed)){
                        ((TextView)mRecordButton).setText("");
                    }else{
                        ((TextView)mRecordButton).setText("REC");
                    }
                }
            }
            // Reposts even when not recording, so the blink continues until recorderStateChanged
            // removes the callback.
            mRecorderHandler.postDelayed(mRecorderUpdateMsRunnable, RECORD_UPDATE_FREQUENCY);
        }
    }

    /**
     * Invoked by name from the native recorder, so it may arrive on any thread. State 0 means
     * stopped and any other value means started. On the main thread the button is updated
     * directly; otherwise the same work is posted to the main looper.
     */
    public void recorderStateChanged(int recorderState) {
        final boolean started = recorderState != 0;

        if(Looper.getMainLooper() == Looper.myLooper()){
            mRecordButton.setSelected(started);
            if(started) {
                updateRecorderState();
            }else{
                // Stopping cancels the refresh loop and restores the static label, so the button
                // does not stay blank mid-blink.
                mRecorderHandler.removeCallbacks(mRecorderUpdateMsRunnable);
                if(mRecordButton instanceof CrossButton) {
                    ((CrossButton)mRecordButton).setTextToDisplay("RECORD");
                }else if(mRecordButton instanceof TextView){
                    ((TextView)mRecordButton).setText("REC");
                }
            }
        }else{
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mRecordButton.setSelected(started);
                    if(started) {
                        updateRecorderState();
                    }else{
                        mRecorderHandler.removeCallbacks(mRecorderUpdateMsRunnable);
                        if(mRecordButton instanceof CrossButton) {
                            ((CrossButton)mRecordButton).setTextToDisplay("RECORD");
                        }else if(mRecordButton instanceof TextView){
                            ((TextView)mRecordButton).setText("REC");
                        }
                    }
                }
            });
        }


    }

    /**
     * Native callback from either player. A mode above 0 means key lock on. The work runs on the
     * UI thread because it changes a view, and it still goes through the pack check in
     * manageKeyLock.
     */
    public void requestKeyLockMode(int keylockMode) {
        final boolean needToKeyLock = keylockMode > 0;
        mCrossDJActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View keyLockButton = mMoreView.findViewById(R.id.keylockButton);
                manageKeyLock(keyLockButton, needToKeyLock);
            }
        });
    }

    /**
     * Listeners are bound by method-name strings: each knob by positionListener, and this
     * controller by recorderStateChanged and requestKeyLockMode for players 0 and 1.
     * getDjMixInstance must return a session here.
     */
    public void registerNativeListeners(){
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.MASTERVOL, "positionListener", mMasterVolKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.GAINA, "positionListener", mGainAKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.GAINB, "positionListener", mGainBKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CUE_MONITOR_MIX, "positionListener", mMonitorMixKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CUE_MONITOR_VOL, "positionListener", mMonitorVolKnob);

        MixSession.getDjMixInstance().recorder().registerListener(DjMixRecorder.ListenableParam.STATE, "recorderStateChanged", this);

        MixSession.getDjMixInstance().player().registerListener(0, IMixPlayer.ListenableParam.PITCHMODE_REQUEST, "requestKeyLockMode", this);
        MixSession.getDjMixInstance().player().registerListener(1, IMixPlayer.ListenableParam.PITCHMODE_REQUEST, "requestKeyLockMode", this);
    }
    /**
     * Undoes every registration made in registerNativeListeners; modeWillChange calls it before
     * the session switches mode.
     */
    private void unregisterNativeListeners(){
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMasterVolKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mGainAKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mGainBKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMonitorMixKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMonitorVolKnob);

        MixSession.getDjMixInstance().recorder().unRegisterListener(this);

        MixSession.getDjMixInstance().player().unRegisterListener(0, this);
        MixSession.getDjMixInstance().player().unRegisterListener(1, this);
    }

    @Override
    public void modeWillChange() {
        unregisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        // The recorder is fetched again after each mode change, before the listeners are
        // registered on the new session.
        mSessionRecorder = MixSession.getDjMixInstance().recorder();
        registerNativeListeners();
    }

    @Override
    public void automixChanged(boolean isMixing) {
        // The flag is stored directly, while the button is updated through postSelected.
        mIsAutomixRunning = isMixing;
        mAutoMixButton.postSelected(isMixing);
    }
}
