package com.evlevan.crossdj;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's view of automix for its screens. The automix itself is the session's MixAutoEngine
 * (MixSession.getInstance().autoMixEngine()); this class only keeps its started state and passes
 * it on as automixChanged. It is fed through automixStateChanged, which has the name and signature
 * of MixAutoEngine.AutomixStateListener, so whoever owns the session registers it there.
 */
public class AutomixEngine {

    public interface AutomixStateListener {
        void automixChanged(boolean isMixing);
    }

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
        listener.automixChanged(mStarted);
    }

    public void unRegisterAutomixStateListener(AutomixStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Called by the session's MixAutoEngine, possibly off the UI thread.
     */
    public void automixStateChanged(boolean isStarted) {
        mStarted = isStarted;
        for (AutomixStateListener listener : mListeners) {
            listener.automixChanged(isStarted);
        }
    }
}
