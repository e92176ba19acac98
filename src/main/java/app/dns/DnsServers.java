/*
 * Turns DnsServer entries into OkHttp DNS-over-HTTPS resolvers. Each entry's name is the endpoint
 * URL, and its addresses are IP literals used to reach that endpoint without a prior lookup.
 * DEFAULT_SERVERS holds three such public resolvers.
 */
package app.dns;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class DnsServers {

    public static final List DEFAULT_SERVERS = Collections.unmodifiableList(Arrays.asList(
            new DnsServer("https://dns.google/dns-query", Arrays.asList("8.8.8.8", "8.8.4.4")),
            new DnsServer("https://cloudflare-dns.com/dns-query", Arrays.asList("1.1.1.1", "1.0.0.1")),
            new DnsServer("https://dns.quad9.net/dns-query", Collections.singletonList("9.9.9.9"))
    ));

    public static Dns createDohDns(OkHttpClient client, DnsServer server) {
        List bootstrapHosts = new ArrayList();

        // getByName performs no lookup for an IP literal. An entry that cannot be resolved is
        // dropped silently, so the bootstrap list may end up empty.
        for (Object o : server.addresses) {
            String address = (String) o;

            try {
                bootstrapHosts.add(InetAddress.getByName(address));
            } catch (UnknownHostException ignored) {
            }
        }

        // The derived client shares the caller's connection pool and dispatcher, but each DoH call
        // is cut off after two seconds.
        OkHttpClient bootstrapClient = client.newBuilder().
                callTimeout(2L, TimeUnit.SECONDS)
                .build();
        // HttpUrl.get throws IllegalArgumentException for a malformed name. Queries go out as POST
        // and ask only for IPv4 addresses.
        return new DnsOverHttps.Builder().
                client(bootstrapClient).
                url(HttpUrl.get(server.name)).
                bootstrapDnsHosts(bootstrapHosts).
                includeIPv6(false).
                post(true).
                build();
    }

    public static List createDohDnsList(OkHttpClient client, List servers) {
        // Keeps the input order, one resolver per server.
        List output = new ArrayList(servers.size());

        for (Object server : servers) {
            output.add(createDohDns(client, (DnsServer) server));
        }

        return output;
    }

}
