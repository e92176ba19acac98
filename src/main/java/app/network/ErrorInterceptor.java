package app.network;

import app.integrity.InstallRegistrar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the server clock from every API response (X-Server-Time), registers the install again
 * and retries once when the server no longer knows it or rejects its signature, and hands
 * app-wide API errors (such as update_required) to the ErrorDispatcher. The response itself is
 * passed on unchanged, so the caller still sees the error.
 */
public final class ErrorInterceptor implements Interceptor {

    /** Reasons after which the install registers again and the request is sent once more. */
    private static final Set<String> REREGISTER_REASONS = new HashSet<>(Arrays.asList(
            "install_required", "install_invalid", "signature_invalid"));
    /** Reason after which the request is sent once more with the corrected clock. */
    private static final String CLOCK_SKEW = "clock_skew";
    private static final long MAX_PEEK_BYTES = 64 * 1024;

    private final ServerClock serverClock;
    private final InstallRegistrar installRegistrar;
    private final ErrorDispatcher dispatcher;
    private final BaseUrlInterceptor.BaseUrlProvider baseUrl;

    public ErrorInterceptor(ServerClock serverClock, InstallRegistrar installRegistrar,
                            ErrorDispatcher dispatcher, BaseUrlInterceptor.BaseUrlProvider baseUrl) {
        this.serverClock = serverClock;
        this.installRegistrar = installRegistrar;
        this.dispatcher = dispatcher;
        this.baseUrl = baseUrl;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        applyServerTime(response);
        if (!isApiHost(request.url())) return response;
        LoadError error = readError(response);
        if (error == null) return response;
        boolean retry = false;
        if (error.getReason() != null && REREGISTER_REASONS.contains(error.getReason())) {
            // Passing the install id the request was signed with forces a new registration when
            // it is still the stored one; another thread may already have replaced it.
            retry = installRegistrar.ensureRegistered(request.header("X-Install-Id"));
        } else if (CLOCK_SKEW.equals(error.getReason())) {
            retry = response.header("X-Server-Time") != null;
        }
        if (retry) {
            response.close();
            response = chain.proceed(request);
            applyServerTime(response);
            error = readError(response);
            if (error == null) return response;
        }
        dispatcher.dispatch(error);
        return response;
    }

    private void applyServerTime(Response response) {
        String value = response.header("X-Server-Time");
        if (value == null) return;
        try {
            serverClock.updateOffset(Long.parseLong(value.trim()));
        } catch (NumberFormatException ignored) {
            // A malformed header leaves the offset as it is.
        }
    }

    private boolean isApiHost(HttpUrl url) {
        String base = baseUrl.get();
        HttpUrl parsed = base == null ? null : HttpUrl.parse(base);
        return parsed != null && parsed.host().equals(url.host()) && parsed.port() == url.port();
    }

    /** The server's error envelope {status:"error", reason, message, required_version}, or null. */
    private static LoadError readError(Response response) {
        MediaType type = response.body() == null ? null : response.body().contentType();
        if (type == null || !"json".equals(type.subtype())) return null;
        try {
            JsonElement root = JsonParser.parseString(response.peekBody(MAX_PEEK_BYTES).string());
            if (!root.isJsonObject()) return null;
            JsonObject body = root.getAsJsonObject();
            if (!"error".equalsIgnoreCase(text(body, "status")) || text(body, "reason") == null) return null;
            LoadError error = LoadError.serverMessageWithReason(text(body, "message"), text(body, "reason"));
            String required = text(body, "required_version");
            if (required != null) error.requiredVersion = Long.valueOf(required.trim());
            return error;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }
}
