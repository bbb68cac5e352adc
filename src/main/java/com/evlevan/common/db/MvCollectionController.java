/*
 * Turns cue, loop and locator callbacks from one mix player into save calls that subclasses
 * implement. A static factory installed with setFactory builds each controller. When
 * shouldRegisterToNativeEvents is true, the controller is added to MixSession's mode listeners, so
 * modeWillChange drops its four player listeners and modeHasChanged adds them again. The listener
 * methods read float arrays from the player and save values only when the active flag is positive.
 * The loaded MediaInfo is kept under the object's lock for subclasses to read.
 */
package com.evlevan.common.db;

import android.content.ContentResolver;
import android.content.Context;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;

public abstract class MvCollectionController implements MixSession.ModeListener {

    public static interface MvCollectionControllerFactory {
        public MvCollectionController create(int playerIdx, ContentResolver contentResolver);
    }

    /**
     * Ordinals serve as slot indices: MainCue is 0, MainLoopId 1, MainLoopStart 2, and locator
     * slots begin at Locator1's ordinal, 3.
     */
    public static enum idCues {
        MainCue, MainLoopId, MainLoopStart, Locator1, Locator2, Locator3,
        Locator4, Locator5, Locator6, Locator7, Locator8;
    }

    /**
     * Set by loopModeListener; while it is true, loopListener saves nothing.
     */
    protected boolean dontStoreLoop = false;
    protected int mPlayerIdx;
    protected MediaInfo mCurrentMediaInfo;

    protected ContentResolver mContentResolver;

    public static void setFactory(MvCollectionControllerFactory mFactory) {
        MvCollectionController.sFactory = mFactory;
    }

    protected abstract boolean shouldRegisterToNativeEvents();

    /**
     * Returns null when no factory has been set; otherwise the factory gets the application
     * context's ContentResolver, and the controller may be registered for mode changes.
     */
    public static MvCollectionController create(int playerIdx, Context applicationContext) {
        if (sFactory != null) {
            MvCollectionController controller = sFactory.create(playerIdx, applicationContext.getApplicationContext()
                    .getContentResolver());
            if (controller.shouldRegisterToNativeEvents())
                MixSession.registerModeListener(controller);
            return controller;
        } else {
            return null;
        }
    }

    private static MvCollectionControllerFactory sFactory = null;

    protected MvCollectionController(int playerIdx, ContentResolver cr) {
        mPlayerIdx = playerIdx;
        mContentResolver = cr;
    }

    /**
     * Only undoes the mode-listener registration made in create; the player listeners stay until
     * unRegisterNativeListeners runs or the mode changes.
     */
    public void destroy() {
        if (shouldRegisterToNativeEvents()) {
            MixSession.unRegisterModeListener(this);
        }
    }

    public void unRegisterNativeListeners() {
        MixSession.getInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    public void registerNativeListeners() {
        // Each string matches the name of a callback method of this class, and this object is the
        // target, so renaming those methods must keep the strings in step.
        MixSession.getInstance().player()
                .registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", this);
        MixSession.getInstance().player()
                .registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getInstance().player()
                .registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPMODE, "loopModeListener", this);
        MixSession.getInstance().player()
                .registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorStateListener",
                        this);
    }

    // functions that need to be implemented
    public abstract void loadCueLoopsToDjMixEngine();

    public abstract void saveLocators(int index, float position);

    public abstract void saveLoop(int index, float length);

    public abstract void saveMainCue(float length);

    public abstract void saveBpm(float bpm);

    public abstract void saveKey(String key);

    public abstract boolean wantTransitionAreas();

    public abstract void saveTransitionAreas(double[] areas);

    /**
     * set the media info for future use
     *
     * @param currentMediaInfo the current preloaded MediaInfo or null if nothing loaded.
     */
    public synchronized void setCurrentMediaInfo(MediaInfo currentMediaInfo) {
        this.mCurrentMediaInfo = currentMediaInfo;
    }

    /**
     * get the media info that should be at hand for use in cue loop states operations
     *
     * @return null if no media currently in the player, or the mediainfo of the current loaded media.
     */
    public final synchronized MediaInfo getCurrentMediaInfo() {
        return mCurrentMediaInfo;
    }

    // native callbacks

    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }

    /**
     * values holds the locator index, its position and an active flag; for example [2, 1500, 1]
     * saves position 1500 to slot 3 + 2 = 5. Fewer than three values, or a flag that is not
     * positive, saves nothing.
     */
    public void locatorStateListener(float[] values, int length) {
        if (length < 3)
            return;
        int index;
        float position;
        float isActive;
        index = (int) values[0];
        position = values[1];
        isActive = values[2];
        if (isActive > 0) {
            int base = idCues.Locator1.ordinal();
            saveLocators(base + index, position);
        }
    }

    /**
     * values[0] is the loop length, values[2] is used as the slot when values[3] is positive, and
     * values[4] is the active flag; values[1] is not read. For example [4, x, 2, 1, 1] calls
     * saveLoop(2, 4), while [4, x, 2, 0, 1] calls saveLoop(-1, 4).
     */
    public void loopListener(float[] values, int length) {
        if (length < 5) {
            return;
        }
        float middlePos;
        float loopLength;
        float loopState;
        float isActive;
        loopLength = values[0];
        middlePos = values[2];
        loopState = values[3];
        isActive = values[4];
        if (isActive > 0 && !dontStoreLoop) {
            if (loopState > 0) {
                int index = (int) middlePos;
                saveLoop(index, loopLength);
            } else
                saveLoop(-1, loopLength);
        }
    }

    public void cuePosListener(float[] values, int length) {
        float cuePosMs;
        // The negated test also returns on NaN, which a plain values[1] <= 0 check would let
        // through; values[0] is saved unchanged as the cue position.
        if (length < 2 || !(values[1] > 0))
            return;
        cuePosMs = values[0];
        saveMainCue(cuePosMs);
    }

    /**
     * disables storing loops while the player is in loop mode 1
     */
    public void loopModeListener(int isInLoopMode) {
        // Any value other than 1 turns loop storing back on.
        dontStoreLoop = (isInLoopMode == 1);
    }
}
