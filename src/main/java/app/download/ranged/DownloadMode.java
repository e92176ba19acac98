/*
 * Chooses how a download proceeds from folder presence, probe result and user settings, and checks
 * that probe and stored lengths agree.
 */
package app.download.ranged;

public enum DownloadMode {
    FOLDER_LOST,
    MULTI,
    SINGLE,
    EXPIRED,
    FAILED,
    RETRY;

    public static DownloadMode computeMode(boolean folderExists, boolean forceSingle, int setting, long remainingBytes, RangeProbe.ProbeStatus status, long totalLength) {
        if (!folderExists) {
            return FOLDER_LOST;
        }
        switch (status) {
            case EXPIRED:
                return EXPIRED;
            case FAILED:
                return FAILED;
            case NETWORK:
                return RETRY;
            default:
                if (forceSingle) {
                    return SINGLE;
                }
                boolean ranges = status == RangeProbe.ProbeStatus.RANGES;
                if (setting > 0) {
                    return ranges ? MULTI : SINGLE;
                }
                // With no thread setting, MULTI needs ranges, a known total and no remaining
                // bytes; e.g. RANGES, total 1000 and 200 remaining give SINGLE.
                return (!ranges || totalLength <= 0 || remainingBytes > 0) ? SINGLE : MULTI;
        }
    }

    public static boolean isLengthCompatible(long probeLength, long metaLength) {
        // A length of 0 or less on either side counts as unknown and therefore compatible.
        return probeLength <= 0 || metaLength <= 0 || probeLength == metaLength;
    }
}
