package unnamed;

import java.util.concurrent.TimeUnit;

/** A class to hold Connection Pool
 *
 * @see ConnectionPool
 */
public final class ConnectionPoolHolder {

    public final ConnectionPool connectionPool;

    public ConnectionPoolHolder() {
        // Defaults: at most 5 idle connections, each kept alive for 5 minutes.
        this(5, 5L, TimeUnit.MINUTES);
    }

    public ConnectionPoolHolder(int maxIdleConnections, long keepAliveDuration, TimeUnit timeUnit) {
        connectionPool = new ConnectionPool(maxIdleConnections, keepAliveDuration, timeUnit);
    }
}
