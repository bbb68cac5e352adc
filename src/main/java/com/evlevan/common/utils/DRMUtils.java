/*
 * Answers whether a media file is DRM-protected and whether its rights allow use, asking a DRM
 * manager object when its classes are present and otherwise reading an "is_drm" column from the
 * external audio media store. The Uri overloads first turn a Uri into a file path with
 * convertUriToPath, then delegate to the path overloads. Manager instances are created lazily and
 * cached in static fields shared by every caller. Setting sShouldUseDRMUtils to false makes
 * isRightValid report true and isDRM report false without any lookup.
 */
package com.evlevan.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.drm.DrmStore;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.util.Log;

import com.jalrarel.drm.frameworks.MtkDrmManager;
import com.ralsalia.drm.api.TctDrmManager;

public class DRMUtils {

	private static final String TAG = DRMUtils.class.getSimpleName();
	/**
	 * Public mutable switch read only by isRightValid(Context, String) and isDRM; isDRMFile and
	 * isRightValidFile ignore it.
	 */
	public static boolean sShouldUseDRMUtils = true;
	/**
	 * Typed as Object because getDRMInstance may store either a MtkDrmManager or a TctDrmManager
	 * here; it is separate from mDRMQualcommManager, so the two getters never share an instance.
	 */
	private static Object mDRMManager;
	private static TctDrmManager mDRMQualcommManager;

	private static TctDrmManager getDrmInstance(Context context) {
		if(mDRMQualcommManager == null) {
			// Class is not mandatory, check if it exists. If not don't do anything
			try {
				// Probes for the client class before constructing the manager; when it is absent
				// the field stays null, so the probe repeats on every later call and callers fall
				// back to the media store.
				Class.forName("com.ralsalia.drm.TctDrmManagerClient");
				mDRMQualcommManager = new TctDrmManager(context);
			}
			catch(ClassNotFoundException e) {}
		}
		return mDRMQualcommManager;
	}

	private static String convertUriToPath(Context context, Uri uri) {
		String path = null;
		if (uri != null) {
			String scheme = uri.getScheme();
			// A null, empty or "file" scheme yields the raw path, "http" keeps the whole Uri
			// string, and "content" is resolved through the media store DATA column.
			if (scheme == null || scheme.equals("") || scheme.equals("file")) {
				path = uri.getPath();
			} else if (scheme.equals("http")) {
				path = uri.toString();
			} else if (scheme.equals("content")) {
				String[] projection = new String[] {
						MediaStore.Audio.Media.DATA
				};
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(uri, projection, null, null, null);
					// A content Uri with no matching row, an SQLiteException or an unknown scheme
					// all end in IllegalArgumentException; a null Uri returns null, which the path
					// overloads treat as empty and therefore valid.
					if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
						throw new IllegalArgumentException("Given Uri could not be found" +
								" in media store");
					}
					int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					path = cursor.getString(pathIndex);
				} catch (SQLiteException e) {
					throw new IllegalArgumentException("Given Uri is not formatted in a way so that it can be found in media store.");
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else {
				throw new IllegalArgumentException("Given Uri scheme is not supported");
			}
		}

		return path;
	}

	public static boolean isRightValid(Context context, Uri uri) {
		return isRightValid(context, convertUriToPath(context, uri));
	}

	public static boolean isRightValid(Context context, String path) {
		if (!sShouldUseDRMUtils) {
			return true;
		}
		boolean isRightValid = true;
		// A null or empty path is reported as valid without any lookup.
		if (!TextUtils.isEmpty(path)) {
			TctDrmManager manager = getDrmInstance(context);
			if(manager == null) {
				// Fallback lookup by exact DATA path: a missing row or a missing is_drm column
				// leaves the result true, and only is_drm equal to 1 yields false.
				Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null,
						Media.DATA + "=?", new String[]{path}, null);
				try {
					if (cursor != null && cursor.moveToFirst()) {
						int col = cursor.getColumnIndex("is_drm");
						if (col >= 0) {
							if (cursor.getInt(col) == 1) {
								return false;
							}
						}
					}
				} finally {
					if (cursor != null) cursor.close();
				}
			} else if (manager.isDrm(path)) {
				isRightValid = manager.isRightValid(path);
			}
		}
		return isRightValid;
	}

	/**
	 * Unlike isRightValid there is no empty-path check here; a missing row or column is only
	 * logged and the method ends with false.
	 */
	public static boolean isDRM(Context context, String path) {
		if (sShouldUseDRMUtils) {
			TctDrmManager manager = getDrmInstance(context);
			if(manager == null) {
				Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null,
						Media.DATA + "=?", new String[]{path}, null);
				try {
					if (cursor != null && cursor.moveToFirst()) {
						int col = cursor.getColumnIndex("is_drm");
						if (col >= 0) {
							return (cursor.getInt(col) == 1);
						} else {
							Log.w(TAG, "Couldn't find colum is_drm in system media database.");
						}
					} else {
						Log.w(TAG, "File " + path + " is not found is system media database.");
					}
				} finally {
					if (cursor != null) cursor.close();
				}
			} else {
				return manager.isDrm(path);
			}
		}
		return false;
	}

	private static Object getDRMInstance(Context context) {
		// isDrmEnabled is checked on every call, but once mDRMManager is set it is returned
		// unchanged whichever branch runs.
		if (MtkDrmManager.isDrmEnabled()) {
			if (mDRMManager == null) {
				mDRMManager = new MtkDrmManager(context);

			}
		} else {
			if (mDRMManager == null) {
				// Class is not mandatory, check if it exists. If not don't do anything
				try {
					Class.forName("com.ralsalia.drm.TctDrmManagerClient");
					mDRMManager = new TctDrmManager(context);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return mDRMManager;
	}

	public static boolean isDRMFile(Context context, String path) {
		Object manager = getDRMInstance(context);
		if(manager == null) {
			Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null,
					Media.DATA + "=?", new String[]{path}, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int col = cursor.getColumnIndex("is_drm");
					if (col >= 0) {
						return (cursor.getInt(col) == 1);
					} else {
						Log.w(TAG, "Couldn't find colum is_drm in system media database.");
					}
				} else {
					Log.w(TAG, "File " + path + " is not found is system media database.");
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		} else {
			// The cached manager is an Object, so the call is dispatched on its runtime type.
			if (manager instanceof MtkDrmManager) {
				return ((MtkDrmManager) manager).isDrm(path);
			} else {
				return ((TctDrmManager) manager).isDrm(path);
			}
		}
		return false;
	}

	public static boolean isRightValidFile(Context context, Uri uri) {
		return isRightValidFile(context, convertUriToPath(context, uri));
	}

	/**
	 * Defaults to true: only a manager that denies rights, or a media store row with is_drm equal
	 * to 1, returns false.
	 */
	public static boolean isRightValidFile(Context context, String path) {
		if (!TextUtils.isEmpty(path)) {
			TctDrmManager manager = getDrmInstance(context);
			if (manager != null) {
				if (((Object) manager) instanceof MtkDrmManager) {
					return ((MtkDrmManager) (Object) manager).checkRightsStatus(path, DrmStore.Action.PLAY) == DrmStore.RightsStatus.RIGHTS_VALID;
				} else {
					return manager.isRightValid(path);
				}
			} else {
				Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, Media.DATA + "=?", new String[]{path}, null);
				try {
					if (cursor != null && cursor.moveToFirst()) {
						int col = cursor.getColumnIndex("is_drm");
						if (col >= 0) {
							if (cursor.getInt(col) == 1) {
								return false;
							}
						}
					}
				} finally {
					if (cursor != null) cursor.close();
				}
			}
		}
		return true;
	}
}
