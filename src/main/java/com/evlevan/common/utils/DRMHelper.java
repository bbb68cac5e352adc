package com.evlevan.common.utils;

import android.content.Context;

/**
 * Service-wide DRM holder: made when the mix service starts and dropped when it stops; it keeps
 * the application context for as long as the service runs.
 */
public class DRMHelper {
	private static DRMHelper instance;

	private final Context context;

	private DRMHelper(Context context) {
		// Keeps the application context so that no activity is held by the static instance.
		this.context = context.getApplicationContext();
	}

	public static void createInstance(Context context) {
		// A second call keeps the first instance and ignores the new context until deleteInstance.
		if (instance == null)
			instance = new DRMHelper(context);
	}

	public static void deleteInstance() {
		instance = null;
	}
}
