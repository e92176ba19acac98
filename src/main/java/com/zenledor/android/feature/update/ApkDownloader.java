package com.zenledor.android.feature.update;

import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The folder that downloaded update APKs go to, and its clean-up.
 */
public final class ApkDownloader {

    /** Update files are named update-<versionCode>.apk. */
    private static final Pattern APK_NAME = Pattern.compile("update-(\\d+)\\.apk(\\.part)?");

    private ApkDownloader() {
    }

    public static File getDownloadDir(Context context) {
        return new File(context.getCacheDir(), "updates");
    }

    /**
     * Deletes update files for versions up to {@code installedCode} (already installed or older),
     * and files not named like an update.
     */
    public static void deleteOldApks(File dir, int installedCode) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            Matcher match = APK_NAME.matcher(file.getName());
            if (!match.matches() || Long.parseLong(match.group(1)) <= installedCode) {
                file.delete();
            }
        }
    }
}
