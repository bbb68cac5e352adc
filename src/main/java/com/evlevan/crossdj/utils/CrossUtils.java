/*
 * Gathers static helpers used across the app: API level checks, a support email carrying device
 * and audio engine details, a network check, and colors for cue locators and song rows. It also
 * builds collision-free file names, offers a gallery-or-camera chooser for mix covers, animates
 * view heights and tests for remote track paths. The methods keep no state of their own.
 * computeTextColor reads the collection screen's static track fields, and launchImagePickIntent
 * relies on the caller keeping the returned URI for the camera result.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.SongsSynchronizer;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class CrossUtils {


	/**
	 * Deck indices passed to ThemeUtils.getPlayerColor; BOTH uses 10, a value distinct from both
	 * deck indices.
	 */
	public static final int PLAYER_A = 0;
	public static final int PLAYER_B = 1;
	public static final int BOTH = 10;

	/**
	 * Packed ARGB colors, each with full alpha in the 0xff high byte.
	 */
	public final static int CROSS_GREEN = 0xffa4c739;
	public final static int CROSS_LIGHT_GRAY = 0xff999999;
	public final static int CROSS_DARK_GRAY = 0xff808080;
	public final static int CROSS_WHITE = 0xffe5e5e5;

	/**
	 * Each has-method compares the running SDK_INT with a platform version code and returns true
	 * on that version or newer.
	 */
	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Builds a plain-text feedback message and offers it through the system chooser. The message
	 * is the caller's text, three blank lines, a dashed separator, then one labelled line per
	 * system fact.
	 */
	public static void sendEmail(Context context, String startMessage) {
		final String appName = context.getResources().getString(R.string.app_name);
		String appVersion;
		try {
			// If the package lookup fails, the version shows as empty and the email is still
			// built.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersion = "";
		}
		final String newline = System.getProperty("line.separator");
		final Locale locale = Locale.getDefault();

		final StringBuilder body = new StringBuilder(startMessage + newline);
		body.append(newline);
		body.append(newline);
		body.append(newline);
		body.append("-----------" + newline);
		body.append("System information :" + newline);
		body.append(appName + " : " + appVersion + newline);
		body.append("Tracks : " + SongsSynchronizer.numberOfTracks + newline);
		body.append("Locale : " + locale.getDisplayName() + newline);
		body.append("Country : " + locale.getISO3Country() + " (" + locale.getCountry() + ")" + newline);
		body.append("Language : " + locale.getISO3Language() + " (" + locale.getLanguage() + ")" + newline);
		body.append("API Level : " + Build.VERSION.SDK_INT + newline);
		body.append("Model : " + Build.MODEL + newline);
		body.append("Brand : " + Build.BRAND + newline);
		body.append("Manufacturer : " + Build.MANUFACTURER + newline);
		body.append("Product : " + Build.PRODUCT + newline);
		body.append("Device : " + Build.DEVICE + newline);
		body.append("Cpu abi : " + Build.CPU_ABI + " , " + Build.CPU_ABI2 + newline);
		body.append("Serial : " + Build.SERIAL + newline);
		body.append("RAM : " + MemoryUtils.GetRAMSizeString(context) + newline);
		body.append("External ROM : " + MemoryUtils.getAvailableExternalMemorySizeString() + "/" + MemoryUtils.getTotalExternalMemorySizeString() + newline);
		body.append("Internal ROM : " + MemoryUtils.getAvailableInternalMemorySizeString() + "/" + MemoryUtils.getTotalInternalMemorySizeString() + newline);
		body.append("Cache Memory Used : " + MixSession.getDjMixInstance().engine().getTotalMemoryUsedForCaching() + newline);
		// By the labels below, index 0 is the sampling rate, 1 the buffer size and 2 the Neon
		// value, so the array needs at least three entries.
		final int[] audioInfo = DjMixSession.instance.getInfoForEmail();
		body.append("Neon : " + audioInfo[2] + newline);
		body.append("SamplingRate : " + audioInfo[0] + "   BufferSize : " + audioInfo[1] + newline);

		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Android] Cross DJ feedback");
		emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
		try {
			// The chooser lets the user pick any mail app; if none can send, a toast is shown
			// instead.
			context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_mail)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.there_are_no_email_clients_installed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only Wi-Fi and mobile networks are checked; returns true if either reports connected.
	 * getNetworkInfo returns null on devices without that network type, hence the null checks.
	 */
	public static boolean doWeHaveInternet(Context context) {
		final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		final NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());
	}

	/**
	 * Locators 0 to 5 each get a fixed opaque color; any other number, negatives included, falls
	 * back to black.
	 */
	public static int getLocatorColor(int locatorNum) {
		final int locatorColor;
		switch (locatorNum) {
			case 0: {
				locatorColor = Color.argb(255, 0, 204, 204);
				break;
			}
			case 1: {
				locatorColor = Color.argb(255, 153, 255, 0);
				break;
			}
			case 2: {
				locatorColor = Color.argb(255, 204, 0, 153);
				break;
			}
			case 3: {
				locatorColor = Color.argb(255, 0, 0, 204);
				break;
			}
			case 4: {
				locatorColor = Color.argb(255, 0, 102, 0);
				break;
			}
			case 5: {
				locatorColor = Color.argb(255, 153, 102, 255);
				break;
			}
			default: {
				locatorColor = Color.BLACK;
				break;
			}
		}
		return locatorColor;
	}

	/**
	 * Tests run in priority order: the automix track in green, then deck A, then deck B, then
	 * already played tracks in gray, else white. A track loaded on deck A that is also in the
	 * played set still shows the deck A color. A null id leaves the row's colors as they were.
	 */
	public static void computeTextColor(SongViewHolder svh, String trackIdStr) {
		if (trackIdStr != null) {

			if (trackIdStr.equals(CollectionActivity.trackAutomixPlayingStr)) {
				svh.songTitleTextView.setTextColor(CrossUtils.CROSS_GREEN);
				svh.songArtistAlbumTextView.setTextColor(Color.WHITE);
			} else if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerAStr)) {
				svh.songTitleTextView.setTextColor(ThemeUtils.getPlayerColor(CrossUtils.PLAYER_A));
				svh.songArtistAlbumTextView.setTextColor(Color.WHITE);
			} else if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerBStr)) {
				svh.songTitleTextView.setTextColor(ThemeUtils.getPlayerColor(CrossUtils.PLAYER_B));
				svh.songArtistAlbumTextView.setTextColor(Color.WHITE);
			} else if (CollectionActivity.trackPlayed.contains(trackIdStr)) {
				svh.songTitleTextView.setTextColor(Color.GRAY);
				svh.songArtistAlbumTextView.setTextColor(Color.GRAY);
			} else {
				svh.songTitleTextView.setTextColor(Color.WHITE);
				svh.songArtistAlbumTextView.setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * Returns only a file name, not a path, that doesn't exist yet in directory. The extension is
	 * appended as is, so it must include its dot. Example: with initialName mix(2) and .mp3, if
	 * mix(2).mp3 exists, the trailing (2) is dropped and mix(1).mp3, mix(2).mp3, mix(3).mp3 and so
	 * on are tried.
	 */
	public static String generateNonExistentFilename(File directory, final String initialName, final String extension, final int maxIndice) {

		int indice = 1;
		File fileToGenerate = new File(directory, initialName + (extension != null ? extension : ""));

		String generatedFilename;

		String nameBase = initialName;
		// (x)
		// we check that there is one int at the end
		int parenthesisRightIndice = nameBase.lastIndexOf(")");

		final boolean hasExistingIndice;

		// Only a name ending in ) is checked for a numeric suffix. The ( must not be the first
		// character, the parentheses must hold at least one character, and that content must be
		// digits. So mix(a) keeps its text and becomes mix(a)(1).
		if (parenthesisRightIndice == nameBase.length() - 1) {
			final int parenthesisLeftIndice = nameBase.lastIndexOf("(");

			if (parenthesisLeftIndice > 0 && parenthesisLeftIndice + 1 < parenthesisRightIndice) {

				hasExistingIndice = nameBase.substring(parenthesisLeftIndice + 1, parenthesisRightIndice)
						.matches("\\d*");
				if (hasExistingIndice) {
					nameBase = nameBase.substring(0, parenthesisLeftIndice);
				}
			}
		}

		// The first candidate is the unchanged name; if it is free, it is returned without any
		// suffix.
		while (fileToGenerate.exists()) {
			generatedFilename = nameBase + "(" + (indice) + ")" + (extension != null ? extension : "");
			indice++;
			fileToGenerate = new File(directory, generatedFilename);

			// if the maxIndice value is not 0 then
			// when we exceed this indice we return null
			if (maxIndice > 0 && indice >= maxIndice) {
				// Counting starts at 1 and is bumped before the limit test, so maxIndice 3 checks
				// at most name(1) before returning null. A maxIndice of 0 or less means no limit.
				return null;
			}
		}

		return fileToGenerate.getName();
	}

	/**
	 * Shows a list built from the imageChooserActions array. Item 0 starts a gallery pick with
	 * request code 0; item 1 starts the camera with request code 1. When a fragment is given, the
	 * fragment starts the activity, so its own onActivityResult receives the result. A media store
	 * row for the camera output is created before the dialog, and its URI is returned at once,
	 * whatever the user later picks.
	 */
	public static Uri launchImagePickIntent(Activity activity, long mixId, Fragment fragment) {
		final Intent imagePickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		final File imageFile = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"mix_cover_" + mixId + ".png"
		);
		final Uri currentMixCoverUri = createImageUri(activity, mixId);
		final Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera writes its photo into that media store row.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentMixCoverUri);
		final Activity finalActivity = activity;
		final Fragment finalFragment = fragment;
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(R.string.select_the_action);
		alertDialog.setItems(R.array.imageChooserActions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
						break;
					case 0:
						if (finalFragment != null)
							finalFragment.startActivityForResult(pickImageIntent, 0);
						else
							finalActivity.startActivityForResult(pickImageIntent, 0);
						break;
					case 1:
						if (finalFragment != null)
							finalFragment.startActivityForResult(cameraIntent, 1);
						else
							finalActivity.startActivityForResult(cameraIntent, 1);
						break;
				}
			}
		});
		alertDialog.show();
		return currentMixCoverUri;
	}


	/**
	 * Inserts a row holding only a title into external images and returns its content URI. The
	 * title is the app name, then _coverart, the mix id, and twelve digits of local time down to
	 * the second; mix 42 gives the app name plus _coverart42 plus those digits.
	 */
	private static Uri createImageUri(Activity activity, long mixId) {

		final DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
		final String tempName = activity.getString(R.string.app_name) + "_coverart" + mixId + dateFormat.format(Calendar.getInstance().getTime());
		final ContentResolver contentResolver = activity.getContentResolver();

		final ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.Media.TITLE, tempName);
		return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
	}

	/**
	 * Measures the view to learn its full height, then sets it visible at height 0 so it grows
	 * from nothing. Each frame sets the height to the target times progress, and the last frame
	 * switches to WRAP_CONTENT so later content changes still resize it.
	 */
	public static void expand(final View v) {
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targtetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		final Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targtetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Expansion Speed of 1dp/ms
		animation.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
		// The duration is the height in dp taken as milliseconds, which gives 1 dp per ms: 300 px
		// at density 2 gives 150 ms.
		v.startAnimation(animation);
	}

	/**
	 * Starts from the last measured height and shrinks linearly; on the final frame the view
	 * becomes GONE rather than being set to height 0.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		final Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Collapse speed of 1dp/ms
		animation.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		// Uses the same 1 dp per ms rule as expand, so a 200 px view at density 2 folds in 100 ms.
		v.startAnimation(animation);
	}

	// path : represente un chemin de fichier d'une track soit en local soit sur le network
	// return true si c'est par internet sinon false si c'est un path local
	public static boolean isRemoteTrack(String path) {
		// Matching on the three prefixes is case-sensitive, and null counts as local.
		return (path != null && (path.startsWith("https://") || path.startsWith("remote-track://") || path.startsWith("http://")));
	}
}
