// Stand-in for the app's own server: one response (status, content type, bytes).
package stubs.backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;

final class Reply {

    private static final com.google.gson.Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final int status;
    final String type;
    final byte[] body;

    Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    /** JSON reply; "{base}" in any string becomes the server's own root URL. */
    static Reply json(int status, JsonElement json, String base) {
        return new Reply(status, "application/json; charset=utf-8",
                GSON.toJson(json).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }
}
