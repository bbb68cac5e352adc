package com.evlevan.crossdj;

import android.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fades a double from a start value to a target over a duration, sending each new value to the
 * Listener from a single background thread every 50 ms.
 */
public class InterpolatorEngine{

    /**
     * Interface used to handle MVInterpolator engine callbacks
     */
    public interface Listener {

                /**
                 * This method is called to update the value of the fading
                 * 
                 * @param source Internal parameter that refers to this fader.
                 * @param newValue The new value on the fader
                 */
                public void interpolatorNewValue(InterpolatorEngine source, double newValue);

                /**
                 * This method is called when the fader is finished.
                 * 
                 * @param source Internal parameter that refers to this fader.
                 */
                public void interpolatorFinished(InterpolatorEngine source);
                /**
                 * This method is called when the fader is interrupted after {@link InterpolatorEngine#stop(boolean)}.
                 * @param source Internal parameter that refers to this fader.
                 */
                public void interpolatorStopped(InterpolatorEngine source);
    }

    private Listener listener = null;
    private ScheduledThreadPoolExecutor crossFaderExecutor = null;
    private ScheduledFuture<?> fadingFuture = null;
    public boolean isFading = false;

    /**
     * Creates an interpolator engine that allows to basically fades a double from one point to an other in a period of time.
     * @param _listener The listener called on new values and at the end of the fade. Look at {@link Listener}.
     */
	InterpolatorEngine(Listener _listener) {
        listener = _listener;
	}

    /**
     * Starts interpolating from {@code initialValue} to {@code targetValue}.
     *
     * @param initialValue Value of the interpolator for the start. 0<=initialValue<=1.
     * @param targetValue Value of interpolator for the end of the fade. 0<=targetValue<=1.
     * @param duration Duration of the task in millis sec. Should be positive. 0 is valid too for instant interpolation.
     * @return True if the fade was scheduled or the duration is negative, false otherwise.
     */
    boolean start(final double initialValue, final double targetValue, final double duration) {
        // A negative duration makes no callbacks at all and still returns true.
        if (duration < 0) {
            return true;
        } else if (duration == 0 || crossFaderExecutor != null) {
            listener.interpolatorNewValue(this, targetValue);
            listener.interpolatorFinished(this);
            return false;
        }
        final long period = 50l;
        final long fadeInitialTime = System.currentTimeMillis();
        isFading = true;
        try {
            crossFaderExecutor = new ScheduledThreadPoolExecutor(1);
            fadingFuture = crossFaderExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    final long currentTime = System.currentTimeMillis();
                    // Example: a fade from 0.2 to 0.8 over 1000 ms is at 0.5 after 500 ms, giving
                    // 0.2 + 0.6 * 0.5 = 0.5. Intermediate values are clamped to [0,1]. The last
                    // tick sends targetValue exactly, so the equality test below ends the fade.
                    final double progress = Math.min((currentTime - fadeInitialTime) / duration, 1);
                    final double fadePos = progress >= 1 ? targetValue : Math.max(Math.min(initialValue + (targetValue - initialValue) * progress, 1), 0);
                    listener.interpolatorNewValue(InterpolatorEngine.this, fadePos);
                    if (fadePos == targetValue) {
                        // These callbacks run on the executor thread, not on the thread that
                        // called start.
                        if (crossFaderExecutor != null) {
                            crossFaderExecutor.shutdown();
                            crossFaderExecutor = null;
                        }
                        isFading = false;
                        listener.interpolatorFinished(InterpolatorEngine.this);

                    }
                }
            }, 0, period, TimeUnit.MILLISECONDS);
            return true;
        } catch (Throwable t) {
            Log.i("crossFaderExecutor", "Fails to add task. Stack :");
            t.printStackTrace();
            listener.interpolatorNewValue(this, targetValue);
            listener.interpolatorFinished(this);
            stop(true);
            return false;
        }
    }

    /**
     * Stops the fade and notifies the listener through {@link Listener#interpolatorStopped(InterpolatorEngine)}. This method may block for up to 100 ms.
     * @param force Force interruption of threads. See the ScheduledFuture cancel method.
     */
	void stop(boolean force) {
        final ScheduledThreadPoolExecutor executor = crossFaderExecutor;
		if (executor != null) {
            fadingFuture.cancel(force);
            executor.shutdown();
            // Wait up to 100 ms so the running task can finish.
            try {
                executor.awaitTermination(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            executor.purge();
            crossFaderExecutor = null;
            listener.interpolatorStopped(this);
		}
        // isFading is cleared even when no fade was running, but interpolatorStopped fires only if
        // an executor existed.
        isFading = false;
	}
}
