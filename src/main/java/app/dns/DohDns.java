/*
 * Resolves a hostname's TXT texts over DNS-over-HTTPS. It posts a wire-format query to each
 * configured server in turn and returns the first non-empty answer list. The constructor builds
 * one client per parseable server URL. Each client has its own Dns that answers the server's own
 * host from its bootstrap IP literals and sends every other name to system DNS. Any failure on a
 * server becomes an empty list, so lookup moves on to the next server.
 */
package app.dns;

import okio.BufferedSource;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DohDns {

    private static final int MAX_RESPONSE_BODY_SIZE = 65535;
    private static final MediaType DNS_MESSAGE_MEDIA_TYPE = MediaType.get("application/dns-message");

    /**
     * servers and clients run in parallel: index i of clients is the client for index i of
     * servers, and the constructor always adds to both together.
     */
    private final List servers = new ArrayList();
    private final List clients = new ArrayList();

    public DohDns(OkHttpClient client, List serverList) {
        // The two-second call timeout and the ban on both kinds of redirect carry into every
        // per-server client derived below.
        OkHttpClient resolverClient = client.newBuilder()
                .callTimeout(2L, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();

        for (Object serverObj : serverList) {
            DnsServer dnsServer = (DnsServer) serverObj;
            // A name HttpUrl.parse rejects is skipped without touching either list, which keeps
            // the two lists aligned.
            HttpUrl serverUrl = HttpUrl.parse(dnsServer.name);
            if (serverUrl == null) {
                continue;
            }

            servers.add(serverUrl);
            clients.add(
                    resolverClient
                            .newBuilder()
                            .dns(createBootstrapDns(serverUrl.host(), dnsServer.addresses))
                            .build()
            );
        }
    }

    /**
     * Each call sends one POST with a fresh random query ID. An IllegalArgumentException from
     * createQuery is caught as a RuntimeException and gives an empty list. The response is closed
     * by try-with-resources on every path.
     */
    private static List queryServer(OkHttpClient client, HttpUrl serverUrl, String hostname) {
        Request request = new Request.Builder()
                .url(serverUrl)
                .header("Accept", DNS_MESSAGE_MEDIA_TYPE.toString())
                .post(RequestBody.create(DnsMessage.createQuery(hostname), DNS_MESSAGE_MEDIA_TYPE))
                .build();

        try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
            ResponseBody body = response.body();
            // Bails out when isSuccessful() is false, the body is missing, the media type differs, or the
            // declared length exceeds 65535.
            if (!response.isSuccessful() || body == null || !isDnsMediaType(body.contentType()) || body.contentLength() > MAX_RESPONSE_BODY_SIZE) {
                return Collections.emptyList();
            }
            // readLimitedBody still guards bodies of unknown length, reported as -1, which pass
            // the declared-length check.
            byte[] responseBytes = readLimitedBody(body);
            return responseBytes == null ? Collections.emptyList() : DnsMessage.parseResponse(responseBytes);
        } catch (IOException | RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Unparseable entries are dropped. With none left, the client uses plain system DNS for every
     * name, including the server's own host.
     */
    private static Dns createBootstrapDns(String serverHost, List rawBootstrapHosts) {
        List bootstrapHosts = new ArrayList();
        for (Object obj : rawBootstrapHosts) {
            String host = (String) obj;
            try {
                bootstrapHosts.add(InetAddress.getByName(host));
            } catch (UnknownHostException e) {
            }
        }

        if (bootstrapHosts.isEmpty()) {
            return Dns.SYSTEM;
        }

        return hostname -> resolveOrFallback(serverHost, bootstrapHosts, hostname);
    }

    /**
     * Reads in chunks of up to 8192 bytes and returns null once more than 65535 bytes have
     * arrived. The buffer can briefly hold up to one chunk past the limit before the check runs.
     */
    private static byte[] readLimitedBody(ResponseBody body) throws IOException {
        BufferedSource source = body.source();
        Buffer buffer = new Buffer();
        while (source.read(buffer, 8192L) != -1L) {
            if (buffer.size() > MAX_RESPONSE_BODY_SIZE) {
                return null;
            }
        }
        return buffer.readByteArray();
    }

    private static boolean isDnsMediaType(MediaType contentType) {
        // A missing content type is accepted. A present one must have type application and subtype
        // dns-message; parameters such as charset are not checked.
        return contentType == null ||
                "application".equals(contentType.type()) &&
                        "dns-message".equals(contentType.subtype());
    }

    private static List resolveOrFallback(String serverHost, List bootstrapHosts, String hostname) throws UnknownHostException {
        // Only the server's own host, compared case-insensitively, is answered from the bootstrap
        // IPs, so reaching the server never needs a system lookup of that name.
        if (serverHost.equalsIgnoreCase(hostname)) {
            return bootstrapHosts;
        }

        return Dns.SYSTEM.lookup(hostname);
    }

    public List lookup(String hostname) {
        if (!DnsMessage.isValidName(hostname)) {
            return Collections.emptyList();
        }

        // Servers are tried in constructor order. An empty result means the query failed or had no
        // TXT answers, and the loop moves on.
        for (int i = 0; i < servers.size(); i++) {
            List addresses = queryServer(
                    (OkHttpClient) clients.get(i),

                    (HttpUrl) servers.get(i),
                    hostname
            );
            if (!addresses.isEmpty()) {
                return addresses;
            }
        }

        return Collections.emptyList();
    }

}
