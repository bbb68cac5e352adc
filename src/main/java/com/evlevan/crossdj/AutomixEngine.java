package com.evlevan.crossdj;

import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's view of automix for its screens. The automix itself is the session's MixAutoEngine
 * (MixSession.getInstance().autoMixEngine()); this class only keeps its started state and passes
 * it on as automixChanged. It follows the session's engine across mode changes.
 */
public class AutomixEngine implements MixAutoEngine.AutomixStateListener, MixSession.ModeListener {

    public interface AutomixStateListener {
        void automixChanged(boolean isMixing);
    }

    /**
     * Copy-on-write, so the engine's thread can iterate while screens register. A listener added
     * twice is called once.
     */
    private final Set<AutomixStateListener> mListeners = new CopyOnWriteArraySet<>();
    private volatile boolean mStarted = false;

    public boolean isAutomixStarted() {
        return mStarted;
    }

    /**
     * The listener is told the current state at once, as MixAutoEngine does.
     */
    public void registerAutomixStateListener(AutomixStateListener listener) {
        mListeners.add(listener);
        // Called on the registering thread, before any later state change.
        listener.automixChanged(mStarted);
    }

    public void unRegisterAutomixStateListener(AutomixStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Called by the session's MixAutoEngine, possibly off the UI thread.
     */
    @Override
    public void automixStateChanged(boolean isStarted) {
        // Stored before notifying, so a listener that calls isAutomixStarted sees the new state.
        mStarted = isStarted;
        for (AutomixStateListener listener : mListeners) {
            listener.automixChanged(isStarted);
        }
    }

    @Override
    public void modeWillChange() {
        // Detaches before the mode change and reattaches to the session's engine after it, so
        // states come only from the engine in use.
        MixSession.getInstance().autoMixEngine().unRegisterAutomixStateListener(this);
    }

    @Override
    public void modeHasChanged() {
        MixSession.getInstance().autoMixEngine().registerAutomixStateListener(this);
    }
}
