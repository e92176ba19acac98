/*
 * Provides typed download preferences over a PreferenceStore, with defaults for missing keys and
 * range clamping. Numeric settings are clamped both when written and when read, so a value stored
 * out of range is corrected on read. Boolean flags read false when absent, except subtitles, which
 * read true.
 */
package app.settings2;

public final class DownloadSettings {

    private final PreferenceStore store;

    public DownloadSettings(PreferenceStore store) {
        this.store = store;
    }

    /**
     * Subtitles are downloaded only when the caller asks for them and the setting allows it.
     */
    public boolean canDownloadSubtitles(boolean requestedDownload) {
        return requestedDownload && isSubtitlesEnabled();
    }

    public boolean isExactAlarmAsked() {
        return store.contains("exact_alarm_asked")
                && store.getBoolean("exact_alarm_asked");
    }

    public boolean isDownloadScheduleEnabled() {
        return store.contains("download_schedule_enabled")
                && store.getBoolean("download_schedule_enabled");
    }

    public void markExactAlarmAsked() {
        store.putBoolean("exact_alarm_asked", true);
    }

    public String getDownloadFolderUri() {
        // Null is mapped to an empty string, so callers always get a non-null value.
        String value = store.getString("download_folder_uri");
        return value == null ? "" : value;
    }

    /**
     * Returns -1 when the key is absent, meaning no day is pending.
     */
    public int getPendingKeepaliveDay() {
        return store.contains("pending_keepalive_day")
                ? store.getInt("pending_keepalive_day")
                : -1;
    }

    public boolean isDownloadWifiOnly() {
        return store.contains("download_wifi_only")
                && store.getBoolean("download_wifi_only");
    }

    /**
     * Defaults to 480 minutes, which is 08:00. With the start defaulting to 120 (02:00), the
     * default window runs from 02:00 to 08:00.
     */
    public int getDownloadWindowEnd() {
        int value = store.contains("download_window_end")
                ? store.getInt("download_window_end")
                : 480;
        return clampMinutes(value);
    }

    public int getDownloadWindowStart() {
        int value = store.contains("download_window_start")
                ? store.getInt("download_window_start")
                : 120;
        return clampMinutes(value);
    }

    /**
     * Defaults to 2 and is kept within 1..3; a stored 5 reads as 3 and a stored 0 reads as 1.
     */
    public int getDownloadConcurrency() {
        int value = store.contains("download_concurrency")
                ? store.getInt("download_concurrency")
                : 2;
        return clamp(value, 1, 3);
    }

    public void setDownloadFolderUri(String uri) {
        store.putString("download_folder_uri", uri == null ? "" : uri);
    }

    public void setPendingKeepaliveDay(int dayOfWeek) {
        store.putInt("pending_keepalive_day", dayOfWeek);
    }

    /**
     * Defaults to 4 and is kept within 1..8.
     */
    public int getDownloadConnections() {
        int value = store.contains("download_connections")
                ? store.getInt("download_connections")
                : 4;
        return clamp(value, 1, 8);
    }

    /**
     * A missing key means enabled, so subtitles download by default until they are explicitly
     * turned off.
     */
    public boolean isSubtitlesEnabled() {
        return !store.contains("download_subtitles")
                || store.getBoolean("download_subtitles");
    }

    public void setDownloadSubtitles(boolean enabled) {
        store.putBoolean("download_subtitles", enabled);
    }

    public void setDownloadWifiOnly(boolean wifiOnly) {
        store.putBoolean("download_wifi_only", wifiOnly);
    }

    public void setDownloadWindowEnd(int minute) {
        store.putInt("download_window_end", clampMinutes(minute));
    }

    public void setDownloadWindowStart(int minute) {
        store.putInt("download_window_start", clampMinutes(minute));
    }

    public void setDownloadConcurrency(int concurrency) {
        store.putInt(
                "download_concurrency",
                clamp(concurrency, 1, 3)
        );
    }

    public void setDownloadScheduleEnabled(boolean enabled) {
        store.putBoolean("download_schedule_enabled", enabled);
    }

    public void setDownloadConnections(int connections) {
        store.putInt(
                "download_connections",
                clamp(connections, 1, 8)
        );
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Keeps a minute-of-day value within 00:00..23:59.
    private static int clampMinutes(int minutesOfDay) {
        // 23 * 60 + 59 = 1439, the last minute of the day.
        return clamp(minutesOfDay, 0, 23 * 60 + 59);
    }
}
