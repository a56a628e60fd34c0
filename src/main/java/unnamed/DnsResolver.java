/*
 * Resolves a host name to a list of all addresses the platform lookup returns. A null name, or a
 * NullPointerException from the lookup, becomes an UnknownHostException, so callers catch a single
 * failure type.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public final class DnsResolver {

    public static List resolveHost(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        try {
            return Arrays.asList(InetAddress.getAllByName(hostname));
        } catch (NullPointerException e) {
            // A failed lookup may surface as a NullPointerException; report it as an unknown host.
            UnknownHostException unknownHostException =
                    new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            // The NullPointerException is kept as the cause.
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }

}
