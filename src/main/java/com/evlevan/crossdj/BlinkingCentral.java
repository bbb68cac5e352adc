package com.evlevan.crossdj;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * One shared clock that makes registered clients blink in step. Clients touch views, so every
 * callback runs on the UI thread; register and unregister may be called from any thread.
 */
public final class BlinkingCentral {

    public interface BlinkingClient {
        void doBlink(boolean onState);

        void finishTransition();
    }

    public static final BlinkingCentral blinkingCentral = new BlinkingCentral();

    /**
     * A full on-off cycle is two periods: 1 s here and 300 ms for fast clients.
     */
    private static final long BLINK_PERIOD_MS = 500;
    private static final long FAST_BLINK_PERIOD_MS = 150;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Only touched on the UI thread.
    private final Set<BlinkingClient> mClients = new HashSet<>();
    private final Set<BlinkingClient> mFastClients = new HashSet<>();
    private final Ticker mTicker = new Ticker(mClients, BLINK_PERIOD_MS);
    private final Ticker mFastTicker = new Ticker(mFastClients, FAST_BLINK_PERIOD_MS);

    private BlinkingCentral() {
    }

    public void registerClient(final BlinkingClient client) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A client is in at most one set. Registering again moves it from one speed to the
                // other.
                mFastClients.remove(client);
                mClients.add(client);
                // start posts a tick only if this ticker is not already running.
                mTicker.start();
            }
        });
    }

    public void registerFastClient(final BlinkingClient client) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mClients.remove(client);
                mFastClients.add(client);
                mFastTicker.start();
            }
        });
    }

    /**
     * A client that was blinking gets finishTransition so it is left in its resting look.
     */
    public void unRegisterClient(final BlinkingClient client) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean removed = mClients.remove(client);
                // Non-short-circuit, so the client is taken out of both sets.
                removed |= mFastClients.remove(client);
                if (removed) {
                    client.finishTransition();
                }
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs at once on the UI thread, so a register followed by an unregister from that
            // thread keeps its order.
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * Toggles the on state of its clients every period, and stops once it has no client left.
     */
    private final class Ticker implements Runnable {
        private final Set<BlinkingClient> mTickerClients;
        private final long mPeriodMs;
        private boolean mRunning = false;
        private boolean mOnState = false;

        Ticker(Set<BlinkingClient> clients, long periodMs) {
            mTickerClients = clients;
            mPeriodMs = periodMs;
        }

        void start() {
            if (!mRunning) {
                mRunning = true;
                // Each run starts from off, so the first tick turns clients on.
                mOnState = false;
                mHandler.post(this);
            }
        }

        @Override
        public void run() {
            // Stops itself at the first tick with no clients, so no callback needs to be removed.
            if (mTickerClients.isEmpty()) {
                mRunning = false;
                return;
            }
            mOnState = !mOnState;
            // A copy, so a client may unregister itself from its callback.
            for (BlinkingClient client : new HashSet<>(mTickerClients)) {
                client.doBlink(mOnState);
            }
            // Re-posts itself, so ticks keep coming every period while clients remain.
            mHandler.postDelayed(this, mPeriodMs);
        }
    }
}
