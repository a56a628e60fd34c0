package unnamed;

import javax.net.ssl.SSLSocket;

public abstract class NetworkEngine {

    /**
     * Static and not assigned in this class, so it stays null until some code sets it. Callers
     * must not use it before then.
     */
    public static NetworkEngine instance;

    public abstract boolean isSameRoute(Address a1, Address a2);

    public abstract void setHeader(Header.HeaderBuilder builder, String name, String value);

    public abstract void addHeader(Header.HeaderBuilder builder, String line);

    public abstract int getStatus(Request2.RequestType requestType);

    public abstract void setResponse(Request2.RequestType requestType, HttpExchange2 exchange);

    public abstract HttpExchange2 getResponse(Request2 req);

    public abstract void configureSocket(Connection connection, SSLSocket sslSocket, boolean chain);

    public abstract ConnectionPool getConnectionPool(ConnectionPoolHolder holder);
}
