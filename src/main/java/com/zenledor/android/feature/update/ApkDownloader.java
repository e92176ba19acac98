package com.zenledor.android.feature.update;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads update APKs into app storage, checking them against their SHA-256; the folder they
 * go to, and its clean-up.
 */
public final class ApkDownloader {

    /** Why a download failed. */
    public enum DownloadError { NOT_FOUND, NO_SPACE, HASH_MISMATCH, NETWORK }

    /** A failed download and its reason. */
    public static final class DownloadException extends IOException {
        public final DownloadError error;

        DownloadException(DownloadError error, String message) {
            super(message);
            this.error = error;
        }
    }

    /** Told of the bytes written so far; returns false to stop the download. */
    public interface ProgressListener {
        boolean onProgress(long done, long total);
    }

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

    /** The final name of the APK of {@code code}. */
    public static File apkFile(File dir, int code) {
        return new File(dir, "update-" + code + ".apk");
    }

    /**
     * Downloads {@code url} to update-<code>.apk in {@code dir}, hashing it on the way. The file is
     * kept only when its SHA-256 equals {@code sha256}; a missing expected hash counts as a
     * mismatch. Returns the file's SHA-256 in lower-case hex.
     */
    public static String download(OkHttpClient client, String url, int code, String sha256, long size,
            File dir, ProgressListener listener) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new DownloadException(DownloadError.NOT_FOUND, "no url");
        }
        if (sha256 == null || sha256.trim().isEmpty()) {
            throw new DownloadException(DownloadError.HASH_MISMATCH, "no sha256");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DownloadException(DownloadError.NO_SPACE, "cannot create " + dir);
        }
        if (size > 0 && dir.getUsableSpace() < size) {
            throw new DownloadException(DownloadError.NO_SPACE, "not enough space");
        }
        File part = new File(dir, "update-" + code + ".apk.part");
        File target = apkFile(dir, code);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.code() == 404 || response.code() == 410) {
                throw new DownloadException(DownloadError.NOT_FOUND, "HTTP " + response.code());
            }
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new DownloadException(DownloadError.NETWORK, "HTTP " + response.code());
            }
            long total = body.contentLength() > 0 ? body.contentLength() : size;
            if (total > 0 && dir.getUsableSpace() < total) {
                throw new DownloadException(DownloadError.NO_SPACE, "not enough space");
            }
            long done = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    done += read;
                    if (!listener.onProgress(done, total)) {
                        throw new InterruptedIOException("stopped");
                    }
                }
            } catch (IOException e) {
                part.delete();
                String message = String.valueOf(e.getMessage());
                if (message.contains("ENOSPC") || message.contains("No space")) {
                    throw new DownloadException(DownloadError.NO_SPACE, message);
                }
                throw e;
            }
        }
        String actual = InstallCheck.toHex(digest.digest());
        if (!actual.equalsIgnoreCase(sha256.trim())) {
            part.delete();
            throw new DownloadException(DownloadError.HASH_MISMATCH, "sha256 " + actual);
        }
        target.delete();
        if (!part.renameTo(target)) {
            part.delete();
            throw new DownloadException(DownloadError.NO_SPACE, "cannot rename " + part);
        }
        return actual;
    }
}
