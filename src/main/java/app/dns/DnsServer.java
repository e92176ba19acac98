/*
 * Pairs a server name with an unmodifiable copy of its address list, so later edits to the
 * caller's list don't show through.
 */
package app.dns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DnsServer {

    public final String name;
    public final List addresses;

    public DnsServer(String name, List addresses) {
        this.name = name;
        this.addresses = Collections.unmodifiableList(new ArrayList(addresses));
    }

}
