// Stand-in for the app's own server: one parsed request (query, form, multipart and JSON bodies).
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class Req {

    final String method;
    final String path;
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final byte[] body;
    private final HttpExchange ex;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getRawPath();
        parseUrlEncoded(ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) in = new GZIPInputStream(in);
        this.body = in.readAllBytes();
        String type = header("Content-Type") == null ? "" : header("Content-Type");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/")) {
            parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
    }

    /** A request with only the given parameters, for building home rows through browse. */
    Req(Req from, Map<String, List<String>> only) {
        this.ex = from.ex;
        this.method = "GET";
        this.path = from.path;
        this.body = new byte[0];
        this.params.putAll(only);
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** First value of a query or form parameter, or null. */
    String p(String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    String p(String name, String fallback) {
        String v = p(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    int i(String name, int fallback) {
        try {
            return Integer.parseInt(p(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    List<String> all(String name) {
        List<String> v = params.get(name);
        return v == null ? List.of() : v;
    }

    JsonElement json() {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The caller's session token: X-Session-Token, else Authorization: Bearer. */
    String token() {
        String t = header("X-Session-Token");
        String auth = header("Authorization");
        if ((t == null || t.isEmpty()) && auth != null && auth.startsWith("Bearer ")) t = auth.substring(7).trim();
        return t == null || t.isEmpty() ? null : t;
    }

    /** Who is calling, for calls made before sign-in (TV pairing): the install id, else the address. */
    String caller() {
        String id = header("X-Install-Id");
        return id != null && !id.isEmpty() ? id : String.valueOf(ex.getRemoteAddress().getAddress());
    }

    private void parseUrlEncoded(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private void parseMultipart(String boundary) throws IOException {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length + 2;
            int next = indexOf(body, sep, start);
            if (next < 0 || start >= body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = new ByteArrayInputStream(body, headEnd + 4, next - 2 - headEnd - 4).readAllBytes();
            String name = attr(head, "name");
            if (name != null) {
                if (attr(head, "filename") != null) files.put(name, content);
                else params.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
