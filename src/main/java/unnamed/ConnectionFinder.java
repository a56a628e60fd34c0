package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * Picks a connection for one call, trying existing ones before opening a new one on a route.
 * canceled, preferredRoute and pendingStream are changed only while holding the connectionPool
 * lock.
 */
public final class ConnectionFinder {
    public final StreamAllocation allocation;
    public boolean canceled;
    public final Call call;
    public final ConnectionPool connectionPool;
    public final EventListener eventListener;
    public RealConnection pendingStream;
    public Route preferredRoute;
    public final RouteSelector routeSelector;
    public RouteSelector.Selection nextRouteSelection;
    public final Address address;

    public ConnectionFinder(StreamAllocation allocation, ConnectionPool connectionPool, Address address, Call call, EventListener eventListener) {
        this.allocation = allocation;
        this.connectionPool = connectionPool;
        this.address = address;
        this.call = call;
        this.eventListener = eventListener;
        this.routeSelector = new RouteSelector(address, connectionPool.e, call, eventListener);
    }

    /**
     * Any failure marks this finder canceled before rethrowing; plain I/O errors are wrapped in
     * RouteException.
     */
    public HttpExchange newStream(HttpClient client, Interceptor.Chain chain, boolean doExtensiveChecks) {
        try {
            return findHealthyConnection(chain.b(), chain.c(), chain.a(), client.pingIntervalMillis(), client.retryOnConnectionFailure(), doExtensiveChecks).a(client, chain);
        } catch (RouteException e) {
            cancel();
            throw e;
        } catch (IOException e2) {
            cancel();
            throw new RouteException(e2);
        }
    }

    /**
     * In the reusable-stream case preferredRoute is filled in as a side effect, so the next
     * findConnection starts from it.
     */
    public boolean hasRouteAvailable() {
        synchronized (connectionPool) {
            boolean z = true;
            if (preferredRoute != null) {
                return true;
            } else if (isStreamReusable()) {
                preferredRoute = allocation.i.f();
                return true;
            } else {
                if (!(nextRouteSelection != null && nextRouteSelection.b())) {
                    if (!routeSelector.a()) {
                        z = false;
                    }
                }
                return z;
            }
        }
    }

    public boolean isCanceled() {
        boolean z;
        synchronized (connectionPool) {
            z = canceled;
        }
        return z;
    }

    public boolean isStreamReusable() {
        RealConnection releasedConnection = allocation.i;
        if (releasedConnection == null || releasedConnection.l != 0 || !NetUtil.sameConnection(releasedConnection.f().a().k(), address.k())) {
            return false;
        }
        return true;
    }

    public void cancel() {
        synchronized (connectionPool) {
            canceled = true;
        }
    }

    /**
     * The loop has no attempt limit: it ends only by returning a candidate or when findConnection
     * throws, e.g. once the call is canceled.
     */
    public RealConnection findHealthyConnection(int connectTimeout, int readTimeout, int writeTimeout, int pingIntervalMillis, boolean connectionRetryEnabled, boolean doExtensiveChecks) throws IOException {
        while (true) {
            RealConnection candidate = findConnection(connectTimeout, readTimeout, writeTimeout, pingIntervalMillis, connectionRetryEnabled);
            synchronized (connectionPool) {
                if (candidate.m == 0 && !candidate.d()) {
                    return candidate;
                }
            }
            if (candidate.a(doExtensiveChecks)) {
                return candidate;
            }
            candidate.e();
        }
    }

    /**
     * Socket closes, listener callbacks and the new connection's connect all run outside the pool
     * lock, so network I/O never blocks threads waiting on the pool. Cancellation is checked again
     * each time the lock is retaken.
     */
    public RealConnection findConnection(int connectTimeout, int readTimeout, int writeTimeout, int pingIntervalMillis, boolean connectionRetryEnabled) throws IOException {
        Socket toClose;
        Socket releasedSocket;
        RealConnection releasedConnection;
        RealConnection foundConnection;
        Route route;
        boolean foundPooledConnection;
        synchronized (this.connectionPool) {
            if (this.allocation.f()) {
                throw new IOException("Canceled");
            }
            this.canceled = false;
            releasedConnection = this.allocation.i;
            RealConnection current = this.allocation.i;
            toClose = null;
            releasedSocket = current != null && this.allocation.i.k ? this.allocation.g() : null;
            if (this.allocation.i != null) {
                foundConnection = this.allocation.i;
                releasedConnection = null;
            } else {
                foundConnection = null;
            }
            if (foundConnection == null) {
                if (this.connectionPool.a(this.address, this.allocation, null, false)) {
                    foundConnection = this.allocation.i;
                    route = null;
                    foundPooledConnection = true;
                } else {
                    if (this.preferredRoute != null) {
                        route = this.preferredRoute;
                        // A preferred route is used once and then cleared.
                        this.preferredRoute = null;
                    } else if (!isStreamReusable()) {
                        route = null;
                    } else {
                        route = this.allocation.i.f();
                    }
                    foundPooledConnection = false;
                }
            } else {
                route = null;
                foundPooledConnection = false;
            }
        }
        NetUtil.closeQuietly(releasedSocket);
        if (releasedConnection != null) {
            this.eventListener.b(this.call, releasedConnection);
        }
        if (foundPooledConnection) {
            this.eventListener.a(this.call, foundConnection);
        }
        if (foundConnection != null) {
            return foundConnection;
        }
        boolean newRouteSelection;
        if (route == null) {
            RouteSelector.Selection selection = this.nextRouteSelection;
            if (selection == null || !selection.b()) {
                this.nextRouteSelection = this.routeSelector.c();
                newRouteSelection = true;
            } else {
                newRouteSelection = false;
            }
        } else {
            newRouteSelection = false;
        }
        List<Route> routes;
        synchronized (this.connectionPool) {
            if (this.allocation.f()) {
                throw new IOException("Canceled");
            }
            if (newRouteSelection) {
                routes = this.nextRouteSelection.a();
                if (this.connectionPool.a(this.address, this.allocation, routes, false)) {
                    foundConnection = this.allocation.i;
                    foundPooledConnection = true;
                }
            } else {
                routes = null;
            }
            if (!foundPooledConnection) {
                if (route == null) {
                    route = this.nextRouteSelection.c();
                }
                foundConnection = new RealConnection(this.connectionPool, route);
                // Visible through getPendingStream while the connect below is in progress, and
                // cleared once it finishes.
                this.pendingStream = foundConnection;
            }
        }
        if (foundPooledConnection) {
            this.eventListener.a(this.call, foundConnection);
            return foundConnection;
        }
        foundConnection.a(connectTimeout, readTimeout, writeTimeout, pingIntervalMillis, connectionRetryEnabled, this.call, this.eventListener);
        this.connectionPool.e.a(foundConnection.f());
        synchronized (this.connectionPool) {
            this.pendingStream = null;
            // Another connection to the same address may have been pooled meanwhile; prefer it
            if (this.connectionPool.a(this.address, this.allocation, routes, true)) {
                foundConnection.k = true;
                toClose = foundConnection.g();
                foundConnection = this.allocation.i;
                // The newly built connection is given up in favour of the pooled one; its route is
                // kept so the next attempt tries it first.
                this.preferredRoute = route;
            } else {
                this.connectionPool.b(foundConnection);
                this.allocation.a(foundConnection);
            }
        }
        // Closed after leaving the lock, like the released socket earlier.
        NetUtil.closeQuietly(toClose);
        this.eventListener.a(this.call, foundConnection);
        return foundConnection;
    }

    public RealConnection getPendingStream() {
        return this.pendingStream;
    }
}
