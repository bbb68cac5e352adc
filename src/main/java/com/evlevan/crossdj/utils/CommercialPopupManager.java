/*
 * Decides on each app start whether to show a popup that offers an in-app purchase the user
 * doesn't own yet, and shows it. run counts launches and prompt times in a private preference
 * file. Only when the launch and day thresholds pass does it record a prompt and call showDialog.
 * showDialog picks a random unowned item from the billing manager's table and decodes that item's
 * popup image off the main thread; the dialog appears only once that image is its background, and
 * the buy button hands the item's SKU to the shared billing manager. forceShow skips every
 * threshold.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CommercialPopupManager {
	private final static String TAG = "CrossCommercialPopup";

	/**
	 * Thresholds for run. The first prompt needs at least this many launches and this many whole
	 * days since the first launch; later prompts need the next-prompt pair, counted from the last
	 * prompt. With these defaults, the third launch at least a day after the first prompts, and
	 * every launch after that qualifies again.
	 */
	private int mMinLaunchesUntilInitialPrompt = 3;
	private int mMinDaysUntilInitialPrompt = 1;
	private int mMinLaunchesUntilNextPrompt = 1;
	private int mMinDaysUntilNextPrompt = 0;
	/**
	 * When false, run returns at once on devices without the Play Store package, so no launches
	 * are counted there.
	 */
	private boolean mRunWithoutPlayStore = false;

	private Activity mActivity;
	private SharedPreferences mPreferences;

	public CommercialPopupManager(Activity activity) {
		this.mActivity = activity;
		mPreferences = mActivity.getSharedPreferences(PREF.NAME, 0);
	}

	/**
	 * Removes every key of the popup preference file, so the next run acts as the very first
	 * launch and the day and launch counts start over.
	 */
	public void resetData() {
		final SharedPreferences.Editor editor = mActivity.getSharedPreferences(PREF.NAME, 0).edit();
		editor.clear().commit();
		Log.d(TAG, "Cleared CommercialPopup shared preferences.");
	}

	/**
	 * This in app is chosen after searching in app that user don't own
	 * @return a random in app the user doesn't own, or null if there is none
	 */
	private InAppDesc chooseInAppPopup() {
		// Collects only items not yet owned; when everything is owned the list stays empty and no
		// popup is offered.
		final List<InAppDesc> inAppPopup = new ArrayList<>();
		for (InAppDesc inAppInfo : InAppBillingManager.inAppInformation.values()) {
			if (!inAppInfo.isOwnedByUser()) {
				inAppPopup.add(inAppInfo);
			}
		}

		if (inAppPopup.isEmpty()) {
			return null;
		} else {
			Random r = new Random();
			int randomPopupIndex = 0;
			// With one candidate the index stays 0; with three, nextInt(3) returns 0, 1 or 2, so
			// each unowned item is equally likely.
			if (inAppPopup.size() - 1 > 0) {
				randomPopupIndex = r.nextInt(inAppPopup.size());
			}
			if (randomPopupIndex >= inAppPopup.size()) {
				randomPopupIndex = 0;
			}

			return inAppPopup.get(randomPopupIndex);
		}
	}


	/**
	 * The dialog has no title and a transparent window, and taps outside it don't close it.
	 */
	private void showDialog() {
		//--------------setup dialog
		final Dialog popupDialog = new Dialog(mActivity);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.setContentView(R.layout.commercial_popup);
		popupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		popupDialog.setCanceledOnTouchOutside(false);

		//--------------get popup to show
		final InAppDesc inApp = chooseInAppPopup();
		// With no unowned item the dialog is built but never shown.
		if (inApp != null) {
			//--------------Setup elements in dialog
			popupDialog.findViewById(R.id.closeCommercialPopupBtn)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupDialog.dismiss();
						}
					});

			popupDialog.findViewById(R.id.buyInAppBtn)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Dismisses first, then starts the purchase for the chosen SKU; if the
							// shared billing manager is null, the tap only closes the popup.
							popupDialog.dismiss();
							if (CrossDJApplication.iabManager != null) {
								CrossDJApplication.iabManager.buyInapp(inApp.getSku(), mActivity);
							}
						}
					});
			//------------Show dialog
			AsyncTask<Integer, Void, Bitmap> asyncPopupShower = new AsyncTask<Integer, Void, Bitmap>() {
				private Resources resources;

				@Override
				protected void onPreExecute() {
					// Resources are fetched on the main thread before the background step, so
					// doInBackground and onPostExecute share one reference.
					resources = mActivity.getResources();
				}

				@Override
				protected Bitmap doInBackground(Integer... params) {
					Bitmap bitmap = null;
					try {
						// Decodes the item's popup image by its resource id; any exception leaves
						// the bitmap null, which onPostExecute treats as do not show.
						bitmap = BitmapFactory.decodeResource(resources, params[0]);
					} catch (final Exception e) {
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap bmp) {
					// The dialog appears only when decoding succeeded and the layout holds the
					// popup container.
					if (bmp != null) {
						View v = popupDialog.findViewById(R.id.commercialPopupLayout);
						if (v != null) {
							BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bmp);
							// Sets the insets on the drawable
							final int inset = resources.getDimensionPixelSize(R.dimen.paddingCommercialPopup);
							
							// Creates the inset drawable by wrapping the bitmap drawable
							final InsetDrawable insetDrawable = new InsetDrawable(bitmapDrawable, inset);
							
							// The image is inset by the same dimension on all four sides.
							// setBackground takes the inset drawable's insets as view padding, so
							// the padding is cleared right after to keep the children unshifted.
							v.setBackground(insetDrawable);
							// Sets padding on the text container (the children)
							v.setPadding(0,0,0,0);

							if (mActivity != null) {
								popupDialog.show();
							}
						}
					}
				}
			};
			// Passes the item's popup image resource id as the single parameter that
			// doInBackground reads.
			asyncPopupShower.execute(inApp.getInAppCommercialPopupId());
		}

	}

	/**
	 * Shows the popup at once, ignoring all thresholds and leaving the stored counters untouched.
	 */
	public void forceShow() {
		showDialog();
	}

	public void run() {

		// Checks run in this order: store presence, billing manager, then counters. An early
		// return here skips counting this launch.
		if (!isPlayStoreInstalled()) {
			Log.d(TAG, "No Play Store installed on device.");
			if (!mRunWithoutPlayStore)
				return;
		}

		if (CrossDJApplication.iabManager == null) return;

		final SharedPreferences.Editor editor = mPreferences.edit();

		// Both counters are bumped before any threshold test, so the launch that triggers a prompt
		// is already counted: the third start reads 2 and stores 3.
		final int totalLaunchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
		editor.putInt(PREF.TOTAL_LAUNCH_COUNT, totalLaunchCount);

		long currentTime = System.currentTimeMillis();

		long timeOfAbsoluteFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
		// if it's the first time then write the time of first launch
		if (timeOfAbsoluteFirstLaunch == 0) {
			// A stored 0 means no launch has been recorded, so the current time becomes the base
			// for the day threshold.
			timeOfAbsoluteFirstLaunch = currentTime;
			editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfAbsoluteFirstLaunch);
		}

		// Check the dates
		long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);
		int launchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0) + 1;
		editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);

		// Wait at least n launches before prompting
		if (totalLaunchCount >= mMinLaunchesUntilInitialPrompt) {
			// Wait at least n days before first prompt
			if (currentTime - timeOfAbsoluteFirstLaunch >= mMinDaysUntilInitialPrompt * 24L * 60 * 60 * 1000) {
				// A zero last-prompt time means no prompt yet, so only the initial thresholds
				// apply; after that, both next-prompt rules must pass. Days become milliseconds
				// through a long product, so one day is 86,400,000 ms without int overflow.
				if (timeOfLastPrompt == 0
						|| (
						launchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt
								&& currentTime - timeOfLastPrompt >= mMinDaysUntilNextPrompt * 24L * 60 * 60 * 1000
				)
						) {
					// The prompt is recorded and the since-prompt count reset before the dialog is
					// built, so the same values are stored whether or not an image or an unowned
					// item exists.
					editor.putLong(PREF.TIME_OF_LAST_PROMPT, currentTime);
					editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);

					showDialog();
				}
			}
		}
		// One commit writes the launch counters and any prompt record together; it runs on every
		// path past the billing manager check.
		editor.commit();

	}

	public void handleLater() {
	}

	public void handleNow() {
		try {
			// Opens this app's own store listing through a market URI; if no app can handle it, a
			// short toast is shown instead.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, R.string.could_not_launch_play_store, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when the package is absent, and that maps to
	 * false.
	 */
	private Boolean isPlayStoreInstalled() {
		final PackageManager packageManager = mActivity.getPackageManager();
		try {
			packageManager.getApplicationInfo("com.android.vending", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Preference file name and keys shared by run and resetData. Times are stored as epoch
	 * milliseconds, with 0 meaning unset.
	 */
	static class PREF {
		public static final String NAME = "cross_commercial_popup";
		public static final String LAUNCHES_SINCE_LAST_PROMPT = "PREF_LAUNCHES_SINCE_LAST_PROMPT";
		public static final String TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";
		public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
		public static final String TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";
	}

}
