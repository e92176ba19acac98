/*
 * Verifies a downloaded APK in a fixed order and returns the first status that fails, or OK. The
 * file must exist and an expected hash must be given. That hash must match the SHA-256 that
 * sha256Of streams over the file. Only then does the package manager parse the archive, to compare
 * its package name with this app and its version code with the expected one.
 */
package com.zenledor.android.feature.update;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a downloaded update before it goes to the installer: the file's SHA-256 must equal the
 * server's, and the archive must be this app at the expected version code.
 */
public final class InstallCheck {

    public enum InstallCheckStatus { OK, MISSING, HASH_MISMATCH, NOT_AN_APK, WRONG_PACKAGE, WRONG_VERSION }

    private InstallCheck() {
    }

    /**
     * sha256 is trimmed and compared without regard to case, so upper-case or space-padded hex
     * from the server still matches the lower-case hex that toHex produces.
     */
    static InstallCheckStatus check(Context context, File apk, int versionCode, String sha256) {
        if (apk == null || !apk.isFile()) {
            return InstallCheckStatus.MISSING;
        }
        // Without an expected hash the file cannot be trusted.
        if (sha256 == null || sha256.trim().isEmpty()) {
            return InstallCheckStatus.HASH_MISMATCH;
        }
        String actual;
        try {
            actual = sha256Of(apk);
        } catch (IOException e) {
            // A read failure is reported the same way as a file that is not there.
            return InstallCheckStatus.MISSING;
        }
        if (!actual.equalsIgnoreCase(sha256.trim())) {
            return InstallCheckStatus.HASH_MISMATCH;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null) {
            return InstallCheckStatus.NOT_AN_APK;
        }
        if (!context.getPackageName().equals(info.packageName)) {
            return InstallCheckStatus.WRONG_PACKAGE;
        }
        // The int widens to long. An archive with code 43 when 42 was expected gives
        // WRONG_VERSION, whether it is newer or older.
        if (PackageInfoCompat.getLongVersionCode(info) != versionCode) {
            return InstallCheckStatus.WRONG_VERSION;
        }
        return InstallCheckStatus.OK;
    }

    static String sha256Of(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The file is read in 64 KiB chunks, so a large APK is never held in memory whole.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // For b = -1 (bits 0xFF) the shift sign-extends and the mask keeps only the low four
            // bits, so 15 and 15 give "ff". A 32-byte digest yields 64 characters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
