/*
 * Installed as the default uncaught-exception handler. On a crash it writes the crash location,
 * exception type, both clocks and a breadcrumb string to one file, syncs the file and then defers
 * to the previously installed handler. On the next launch, loadCrash reads that file back once and
 * deletes it.
 */
package com.zenledor.android.core.analytics;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import javax.inject.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Records unhandled crashes as a small JSON file in the given directory, which is
 * turned into an {@code app_crash} event on the next launch.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * The fields mirror the JSON keys where, type, t, e and b. A missing b loads as an empty
     * string.
     */
    static final class CrashRecord {
        final String where;
        final String type;
        final long timestamp;
        final long elapsed;
        final String extra;

        CrashRecord(String where, String type, long timestamp, long elapsed, String extra) {
            this.where = where;
            this.type = type;
            this.timestamp = timestamp;
            this.elapsed = elapsed;
            this.extra = extra;
        }
    }

    private final File crashFile;
    private final EventRecorder.EventContext eventContext;
    private final Provider breadcrumbSupplier;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public static void install(File filesDir, EventRecorder.EventContext eventContext,
                               Provider breadcrumbSupplier) {
        // The previous default handler is kept so the chain still reaches the platform's crash
        // handling.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReporter(filesDir, eventContext, breadcrumbSupplier, previous));
    }

    static CrashRecord loadCrash(File filesDir) {
        File file = new File(filesDir, "analytics_crash.json");
        if (!file.exists()) {
            return null;
        }
        try {
            // At most 4096 bytes are read, so a longer file is cut off and then fails to parse.
            byte[] raw = new byte[(int) Math.min(4096L, file.length())];
            try (FileInputStream input = new FileInputStream(file)) {
                int read = input.read(raw);
                // An empty file reads -1, which becomes an empty string; it is not a JSON object,
                // so the throw is caught and null is returned.
                JsonObject obj = JsonParser.parseString(new String(raw, 0, Math.max(0, read), StandardCharsets.UTF_8)).getAsJsonObject();
                return new CrashRecord(
                        obj.get("where").getAsString(),
                        obj.get("type").getAsString(),
                        obj.get("t").getAsLong(),
                        obj.get("e").getAsLong(),
                        obj.has("b") ? obj.get("b").getAsString() : "");
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The file is deleted whether or not it parsed, so a crash is reported at most once
            // and a corrupt file is not retried.
            file.delete();
        }
    }

    static String crashLocation(Throwable throwable) {
        StackTraceElement[] frames = throwable.getStackTrace();
        for (StackTraceElement frame : frames) {
            if (frame.getClassName().startsWith("com.zenledor")) {
                return simpleClassName(frame.getClassName()) + ":" + frame.getLineNumber();
            }
        }
        if (frames.length > 0) {
            return simpleClassName(frames[0].getClassName()) + ":" + frames[0].getLineNumber();
        }
        return "unknown";
    }

    private static String simpleClassName(String fqcn) {
        String name = fqcn.substring(fqcn.lastIndexOf('.') + 1);
        int dollar = name.indexOf('$');
        // Only a '$' after the first character cuts the name, so a name that starts with '$' is
        // kept whole.
        return dollar > 0 ? name.substring(0, dollar) : name;
    }

    CrashReporter(File filesDir, EventRecorder.EventContext eventContext, Provider breadcrumbSupplier,
                  Thread.UncaughtExceptionHandler previousHandler) {
        this.crashFile = new File(filesDir, "analytics_crash.json");
        this.eventContext = eventContext;
        this.breadcrumbSupplier = breadcrumbSupplier;
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("where", crashLocation(throwable));
            obj.addProperty("type", throwable.getClass().getSimpleName());
            obj.addProperty("t", eventContext.getWallClockMillis());
            obj.addProperty("e", eventContext.getElapsedMillis());
            obj.addProperty("b", (String) breadcrumbSupplier.get());
            try (FileOutputStream out = new FileOutputStream(crashFile)) {
                out.write(obj.toString().getBytes(StandardCharsets.UTF_8));
                // Syncing forces the bytes to disk before the process dies.
                out.getFD().sync();
            }
        } catch (Throwable ignored) {
            // Never let crash recording interfere with normal crash handling.
        } finally {
            // Runs even when writing failed, so a non-null previous handler still receives the
            // crash.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
