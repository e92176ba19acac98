/*
 * Reduces an UpdateVersion to the choice the update card needs. fromVersion trims and checks the
 * version's strings, decides whether the APK can be downloaded in the app, and caps the list of
 * notes.
 */
package com.zenledor.android.feature.update;

import com.zenledor.android.network.model.update.UpdateVersion;

import java.util.List;

/**
 * What the update card can do with a version: download and install it in the app (an APK url and
 * a SHA-256 to check it against), or only open its external page.
 */
final class UpdateInfo2 {

    /**
     * True only with both an APK url and a SHA-256, with externalOnly off, and not when
     * preferExternal is set and an external page exists.
     */
    final boolean isDownloadable;
    /** The version's external page, or null. */
    final String externalUrl;
    /** At most maxNotes of the version's notes. */
    final List<String> notes;

    private UpdateInfo2(boolean isDownloadable, String externalUrl, List<String> notes) {
        this.isDownloadable = isDownloadable;
        this.externalUrl = externalUrl;
        this.notes = notes;
    }

    /**
     * @param externalOnly    the APK is never downloaded in the app, only the page is offered
     * @param preferExternal  a version with an external page offers that page instead of the APK
     * @param maxNotes        how many notes to keep
     */
    static UpdateInfo2 fromVersion(UpdateVersion version, boolean externalOnly, boolean preferExternal, int maxNotes) {
        boolean hasUrl = version.url != null && !version.url.trim().isEmpty();
        boolean hasHash = version.sha256 != null && !version.sha256.trim().isEmpty();
        // A blank or whitespace-only page becomes null; any other page is trimmed.
        String external = version.externalUrl == null || version.externalUrl.trim().isEmpty()
                ? null : version.externalUrl.trim();
        List<String> notes = version.getNotes();
        // Without a SHA-256 the APK could not be checked, so it is not offered for download.
        boolean downloadable = !externalOnly && hasUrl && hasHash && !(preferExternal && external != null);
        return new UpdateInfo2(downloadable, external,
                notes.subList(0, Math.min(Math.max(maxNotes, 0), notes.size())));
    }
}
