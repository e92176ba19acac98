/*
 * Downloads subtitle files listed as url/format pairs into a storage backend, returns pairs
 * pointing at the stored copies, and converts such lists to and from JSON with Gson.
 * fetchSubtitles walks the sources in order and stops after three stored files. It names each file
 * from the base name, the stored index and the detected format, then writes the body through a
 * ChannelSink in 16 KiB chunks. After a successful write it asks the backend to scan the file.
 * When an IOException or RuntimeException hits one source, that source is skipped and the loop
 * continues.
 */
package com.zenledor.android.feature.downloads;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.downloads.storage.ChannelSink;
import app.downloads.storage.StorageBackend;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class SubtitleFetcher {
    private static final int MAX_SUBTITLES = 3;
    /**
     * The TypeToken keeps the element type so Gson builds SubtitleSource objects rather than
     * generic maps.
     */
    private static final Type listType = new TypeToken<List<SubtitleSource>>() {
    }.getType();
    private final Call.Factory client;
    private final StorageBackend cache;

    public static final class SubtitleSource {
        @SerializedName("url")
        public final String url;
        @SerializedName("format")
        public final String format;

        public SubtitleSource(String url, String format) {
            this.url = url;
            // A null format is stored as "" so callers can use it without a null check.
            this.format = format == null ? "" : format;
        }
    }

    public SubtitleFetcher(Call.Factory client, StorageBackend cache) {
        this.client = client;
        this.cache = cache;
    }

    /**
     * Malformed JSON makes Gson throw a RuntimeException, which becomes null here.
     */
    private static Object fromJsonSafely(String json, Type type) {
        Object result;
        try {
            result = new Gson().fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }

        return result;
    }

    /**
     * Null or unparsable JSON gives an empty list, and "[]" gives an empty mutable list.
     */
    public static List<SubtitleSource> parseSubtitles(String json) {
        List<SubtitleSource> parsed = (List) fromJsonSafely(json, listType);
        return parsed == null ? Collections.emptyList() : parsed;
    }

    public static String serializeSubtitles(List<SubtitleSource> sources) {
        return new Gson().toJson(sources);
    }

    /**
     * The content type is lowercased, and "vtt" is checked first. "subrip" or "x-srt" then gives
     * "srt", and anything else keeps the source's own format. For example, "text/vtt;
     * charset=utf-8" gives "vtt".
     */
    static String detectFormat(String mimeType, String fallback) {
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.US);
        if (mime.contains("vtt")) {
            return "vtt";
        } else {
            return !mime.contains("subrip") && !mime.contains("x-srt") ? fallback : "srt";
        }
    }

    public List<SubtitleSource> fetchSubtitles(List<SubtitleSource> sources, String baseName) {
        SubtitleSource source;
        ArrayList result = new ArrayList();
        // Also stops once three files are stored, even if more sources remain.
        for (int index = 0; index < sources.size() && result.size() < MAX_SUBTITLES; ++index) {
            source = sources.get(index);
            StorageBackend.CreatedFile created = null;

            try {
                Response response = FirebasePerfOkHttpClient.execute(client.newCall((new Request.Builder()).url(source.url).build()));

                try {
                    ResponseBody body = response.body();
                    // A non-success response or a missing body skips this source without creating
                    // any file.
                    if (response.isSuccessful() && body != null) {
                        String format = detectFormat(response.header("Content-Type"), source.format);
                        // The index is the count stored so far, so names stay consecutive even
                        // when an earlier source failed.
                        String fileName = FileNameUtil.subtitleFileName(baseName, result.size(), format);
                        created = this.cache.createFile(fileName);
                        ChannelSink sink = this.cache.openChannel(created.uri.toString());

                        try {
                            InputStream input = body.byteStream();

                            try {
                                byte[] buffer = new byte[16384];

                                int count;
                                while ((count = input.read(buffer)) > 0) {
                                    sink.write(buffer, count);
                                }
                            } catch (Throwable readError) {
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (Throwable closeError) {
                                        readError.addSuppressed(closeError);
                                    }
                                }

                                throw readError;
                            }

                            input.close();
                        } catch (Throwable writeError) {
                            if (sink != null) {
                                try {
                                    sink.close();
                                } catch (Throwable closeError) {
                                    writeError.addSuppressed(closeError);
                                }
                            }

                            throw writeError;
                        }

                        if (sink != null) {
                            sink.close();
                        }

                        // Scanning runs only after the sink is closed, so the backend sees the
                        // complete file.
                        this.cache.scanMedia(created.uri.toString());
                        result.add(new SubtitleSource(created.uri.toString(), format));
                    }
                } catch (Throwable responseError) {
                    if (response != null) {
                        try {
                            response.close();
                        } catch (Throwable closeError) {
                            responseError.addSuppressed(closeError);
                        }
                    }

                    throw responseError;
                }

                if (response != null) {
                    response.close();
                }
            } catch (IOException | RuntimeException e) {
                // Remove the file created for this subtitle when the transfer fails
                if (created != null) {
                    this.cache.delete(created.uri.toString());
                }
            }
        }

        return result;
    }
}
