package com.evlevan.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: the app's folders on external storage, copies out of the APK assets, emptying
 * folders and free file names.
 */
public class FileUtils {
	private static final String TAG = "FileUtils";

	/**
	 * The app's data folder on external storage, or null when that storage is not mounted.
	 */
	public static File getApplicationDataDir(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return context.getExternalFilesDir(null);
	}

	/**
	 * Path of the folder subDir in the app's data folder, created if needed; null when storage is
	 * missing or the folder can't be created.
	 */
	public static String getDirExternal(Context context, String subDir) {
		File dataDir = getApplicationDataDir(context);
		if (dataDir == null)
			return null;
		return makeDir(new File(dataDir, subDir));
	}

	/**
	 * Path of the folder subDir in the public Music folder, created if needed; null when storage
	 * is missing or the folder can't be created.
	 */
	public static String getMusicSubDir(Context context, String subDir) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// A null subDir gives the Music folder itself.
		return makeDir(subDir == null ? musicDir : new File(musicDir, subDir));
	}

	private static String makeDir(File dir) {
		// A path that already exists is returned as it is; mkdirs also creates missing parent
		// folders.
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(TAG, "Directory not created: " + dir);
			return null;
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Copies everything from in to out and closes both.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 only at the end of the stream.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			// Both streams are closed even when the copy fails, so the caller must not reuse them.
			in.close();
			out.close();
		}
	}

	/**
	 * Copies the asset folder assetPath (with its subfolders) into destDir, replacing files of the
	 * same name. Returns false when a copy fails.
	 */
	public static boolean updateFilesFromApk(Context context, String assetPath, File destDir) {
		AssetManager assets = context.getAssets();
		try {
			// For a plain file, list gives an empty array, so only a non-empty list marks a
			// folder.
			String[] names = assets.list(assetPath);
			if (names == null)
				return true;
			if (!destDir.exists() && !destDir.mkdirs())
				return false;
			for (String name : names) {
				String childAsset = assetPath + "/" + name;
				String[] children = assets.list(childAsset);
				if (children != null && children.length > 0) {
					if (!updateFilesFromApk(context, childAsset, new File(destDir, name)))
						return false;
				} else {
					// FileOutputStream truncates an existing file, which is how a file of the same
					// name is replaced.
					copyFile(assets.open(childAsset), new FileOutputStream(new File(destDir, name)));
				}
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Cannot copy " + assetPath, e);
			return false;
		}
	}

	/**
	 * Deletes everything in dir, subfolders included; dir itself goes too when deleteDir is set.
	 */
	public static void clearContent(File dir, boolean deleteDir) {
		// listFiles gives null when dir is not a folder or can't be read; then only the final
		// delete is tried.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					clearContent(child, true);
				else
					child.delete();
			}
		}
		if (deleteDir)
			dir.delete();
	}

	/**
	 * A name, not yet used in dir, made of baseName, "_" and a number from 1 up, then extension
	 * (none when null): "Bank_1", "Kick_2.wav". Tries at most maxTries numbers (no limit when
	 * negative) and returns null when all are taken.
	 */
	public static String generateNonExistentFilename(File dir, String baseName, String extension, int maxTries) {
		// The extension is appended as it is, so it must carry its own dot, e.g. ".wav".
		String ext = extension == null ? "" : extension;
		// maxTries 0 returns null without checking any name; a negative value keeps counting until
		// a free name turns up.
		for (int i = 1; maxTries < 0 || i <= maxTries; i++) {
			String name = baseName + "_" + i + ext;
			if (!new File(dir, name).exists())
				return name;
		}
		return null;
	}
}
