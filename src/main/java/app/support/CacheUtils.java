package app.support;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Disk cache size and cleanup helpers.
 */
public abstract class CacheUtils {
	private static final String[] units = {"Bytes", "kB", "MB", "GB", "TB"};

	/** Recursively deletes {@code dir} and everything under it; stops at the first failed delete. */
	private static boolean deleteRecursive(File dir) {
		if (dir == null)
			return false;

		// listFiles returns null for plain files or unreadable dirs. Then only the entry itself is
		// deleted.
		File[] children = dir.listFiles();

		if (children != null) {
			for (File child : children)
				if (!deleteRecursive(child))
					return false;
		}

		return dir.delete();
	}

	/** Deletes the internal cache dir. Returns success. */
	public static boolean clearCache(Context context) {
		// The cache directory itself is removed too, not just its contents.
		return deleteRecursive(context.getCacheDir());
	}

	/** Recursive directory size in bytes. */
	static long sizeOf(File dir) {
		if (dir == null)
			return 0;

		File[] files = dir.listFiles();

		if (files == null)
			return 0;

		long size = 0;

		for (File file : files)
			size += (file.isDirectory()) ? sizeOf(file) : file.length();

		return size;
	}

	/** Total cache footprint (internal + external) in bytes. */
	public static long totalCacheSize(Context context) {
		// getExternalCacheDir can return null when storage is unavailable. sizeOf counts that as
		// 0.
		return sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
	}

	/** Formats a byte count as a short human-readable string ("12 MB"). */
	public static String formatSize(long bytes) {
		if (bytes <= 0)
			return "0 Bytes";

		// The unit index is floor(log1024(bytes)), capped at TB. For example, 1,536 → 1 → "1.5 kB"
		// and 5,242,880 → 2 → "5 MB".
		int unit = Math.min(units.length - 1, (int)(Math.log10(bytes) / Math.log10(1024)));
		double value = bytes / Math.pow(1024, unit);

		return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
	}
}
