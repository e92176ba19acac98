/*
 * Helpers over a part list: picking the next part to fetch, splitting a length into parts, and
 * totalling progress.
 */
package app.download.ranged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class PartUtils {
    /**
     * Returns the smallest index among unfinished, unclaimed parts, or -1 when none is left.
     */
    public static int findNextPart(List<DownloadPart> parts, Set<Integer> activeParts) {
        int next = -1;
        for (DownloadPart part : parts) {
            if (!part.isComplete() && !activeParts.contains(part.index) && (next < 0 || part.index < next)) {
                next = part.index;
            }
        }
        return next;
    }

    // Splits into parts of at least 8 MiB, at most 64 parts unless the minimum size forces more
    public static List<DownloadPart> splitIntoParts(long length) {
        if (length <= 0) {
            return Collections.emptyList();
        }
        long partLimit = 8388608;
        // E.g. 1 GiB gives 64 parts of 16 MiB; 100 MiB falls below the minimum and gives 13 parts
        // of 8 MiB, the last holding 4 MiB.
        long targetChunk = Math.max(partLimit, (63 + length) / 64);
        List<DownloadPart> result = new ArrayList<>();
        long offset = 0;
        while (offset < length) {
            long partStart = offset;
            result.add(new DownloadPart(result.size(), partStart, Math.min(length, partStart + targetChunk) - 1, 0));
            offset = partStart + targetChunk;
        }
        return result;
    }

    public static long countDownloadedBytes(List<DownloadPart> parts) {
        long sum = 0;
        for (DownloadPart part : parts) {
            // Each part counts at most its own length.
            sum += Math.min(part.downloaded, part.length());
        }
        return sum;
    }
}
