package com.evlevan.common.djmix.api;

import android.app.Activity;
import android.content.Context;

/**
 * Bridge to the JUCE layer of the native engine: application name, message boxes and the current
 * activity. Also built without the native libraries (juce-only session), so the constructor only
 * keeps the context; native code hands the URLs it opens to urlHandler.
 */
public class DjMixJuce extends DjMixListening {
	public interface UrlHandler {
		void handleURL(String url);
	}

	/**
	 * Static, so it is shared by every instance, and it stays null until the app sets one.
	 */
	public static UrlHandler urlHandler = null;

	private Context context;

	public DjMixJuce(Context _context) {
		context = _context;
	}

	/**
	 * These need the native library loaded; without it each call throws UnsatisfiedLinkError.
	 */
	public native void init();
	public native void exit();
	public native String getApplicationName();
	public native void showMessage(String title, String message);
	public native void showRdioWarningIfNeeded();
	public native void showNetworkDataUsageWarningIfNeeded();
	public native Activity getCurrentActivity();
}
