/*
 * Each size is read on demand from StatFs or ActivityManager and divided by MB using integer
 * division, so results round down. External sizes fall back to 0 when storage is not mounted, and
 * the string forms append " MB".
 */
package com.evlevan.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free and total sizes of RAM, external and internal storage, for checks and support e-mails.
 */
public class MemoryUtils {
	/**
	 * This is 1024 * 1024 bytes, so 1,572,864 free bytes give 1 MB after truncation.
	 */
	private static final long MB = 1024L * 1024L;

	/**
	 * Free space on external storage in megabytes; 0 when it is not mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		File dir = externalDir();
		return dir == null ? 0 : new StatFs(dir.getPath()).getAvailableBytes() / MB;
	}

	public static String getAvailableExternalMemorySizeString() {
		return getAvailableExternalMemorySize() + " MB";
	}

	public static String getTotalExternalMemorySizeString() {
		File dir = externalDir();
		return (dir == null ? 0 : new StatFs(dir.getPath()).getTotalBytes() / MB) + " MB";
	}

	public static String getAvailableInternalMemorySizeString() {
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() / MB + " MB";
	}

	public static String getTotalInternalMemorySizeString() {
		return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes() / MB + " MB";
	}

	public static String GetRAMSizeString(Context context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		// Free RAM comes first, then total, for example "512 MB/2048 MB".
		return memoryInfo.availMem / MB + " MB/" + memoryInfo.totalMem / MB + " MB";
	}

	/**
	 * Returns null when external storage is not mounted, so callers report 0 instead of querying
	 * an absent volume.
	 */
	private static File externalDir() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : null;
	}
}
