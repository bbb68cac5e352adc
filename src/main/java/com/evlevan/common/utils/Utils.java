package com.evlevan.common.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

/**
 * Small helpers shared by the engine side and the app: API level checks, toasts, time strings and
 * mirrored layouts.
 */
public class Utils {
	public static boolean hasJellyBeanMr1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean hasJellyBeanMr2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Formats a duration as [H:]m:ss, e.g. 3723000 ms gives "1:2:03"; with needZeroForMinutes the
	 * minutes take two digits ("1:02:03", "00:05").
	 */
	public static String convertTimeToPresentableString(long ms, boolean needZeroForMinutes) {
		// The sub-second remainder is dropped: 59999 ms gives "0:59".
		long totalSec = ms / 1000;
		long sec = totalSec % 60;
		long min = totalSec / 60 % 60;
		// Hours are not capped; 25 hours give "25:0:00".
		long h = totalSec / 3600;
		String value = "";
		if (h > 0) {
			value += h + ":";
		}
		if (min < 10 && needZeroForMinutes) {
			value += "0";
		}
		value += min + ":";
		if (sec < 10) {
			value += "0";
		}
		return value + sec;
	}

	/**
	 * Swaps the view's layout direction (left-to-right and right-to-left), so deck B lays out its
	 * controls as the mirror of deck A while text stays readable. Needs API 17.
	 */
	public static void invertLeftToRightLayout(View view) {
		// Does nothing below API 17. getLayoutDirection gives the resolved direction, so anything
		// that is not RTL becomes RTL.
		if (view != null && hasJellyBeanMr1())
			view.setLayoutDirection(view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
					? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
	}
}
