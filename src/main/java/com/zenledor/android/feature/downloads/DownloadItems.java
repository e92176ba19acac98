package com.zenledor.android.feature.downloads;

import com.zenledor.android.network.model.downloads.SiteDownloadItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DownloadItems {
	/** Keep downloads that are not excluded and whose type / link ID key is not known yet. */
	public static List<SiteDownloadItem> filterNewDownloads(List<SiteDownloadItem> downloads,
			Set<?> excludedIds, Set<String> knownTypedIds) {
		List<SiteDownloadItem> filtered = new ArrayList<>();
		// Copying leaves the caller's set untouched. It also removes duplicates within the list,
		// where the first item with a key wins.
		Set<String> seen = new HashSet<>(knownTypedIds);
		for (SiteDownloadItem item : downloads) {
			// Null items are skipped, and exclusion matches item.id, not linkId.
			if (item == null || excludedIds.contains(item.id)) continue;
			if (seen.add(buildKey(normalizeType(item.type), item.linkId))) {
				filtered.add(item);
			}
		}
		return filtered;
	}

	/** Build the combined type / ID lookup key. */
	public static String buildKey(String type, long linkId) {
		// For example, ("movie", 42) gives "movie:42".
		return type + ":" + linkId;
	}

	/** Map series types to "tvseries" and every other type to "movie". */
	public static String normalizeType(String type) {
		// A null or unknown type becomes "movie".
		if ("series".equals(type) || "tvseries".equals(type)) return "tvseries";
		return "movie";
	}
}
