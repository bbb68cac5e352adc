/*
 * Counts started activities to tell when the whole app leaves and re-enters the foreground. The
 * first start switches the app to the foreground, and the stop that brings the count back to zero
 * switches it to the background; each switch notifies every registered listener with the activity
 * involved. The static flag lets code without an application reference ask for the current state.
 */
package com.evlevan.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Application that tells when the app goes to the background (its last started activity stops)
 * and comes back to the foreground (an activity starts again).
 */
public class MvApplication extends Application implements Application.ActivityLifecycleCallbacks {
	public interface AppBackgroundListener {
		void appGoToBackground(Activity activity);
		void appComeToForeground(Activity activity);
	}

	/**
	 * Starts true, so the very first activity start counts as coming to the foreground.
	 */
	private static boolean inBackground = true;
	private int startedActivities = 0;
	private final Set<AppBackgroundListener> backgroundListeners = new HashSet<AppBackgroundListener>();

	public static boolean isInBackground() {
		return inBackground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
	}

	public void registerAppBackgroundListener(AppBackgroundListener listener) {
		// Listeners are kept in a HashSet, so registering the same listener twice notifies it
		// once, and listeners are called in no fixed order.
		backgroundListeners.add(listener);
	}

	public void unRegisterAppBackgroundListener(AppBackgroundListener listener) {
		backgroundListeners.remove(listener);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (startedActivities++ == 0) {
			inBackground = false;
			// Iterates over a copy so a listener may register or unregister itself during the
			// callback without a ConcurrentModificationException.
			for (AppBackgroundListener listener : new HashSet<AppBackgroundListener>(backgroundListeners))
				listener.appComeToForeground(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The guard keeps the count from going negative if a stop arrives without a matching
		// start.
		if (startedActivities > 0 && --startedActivities == 0) {
			inBackground = true;
			for (AppBackgroundListener listener : new HashSet<AppBackgroundListener>(backgroundListeners))
				listener.appGoToBackground(activity);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
