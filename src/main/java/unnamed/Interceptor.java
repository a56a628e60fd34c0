package unnamed;

import java.io.IOException;

/**
 * Takes a Chain that exposes the current Handshake and the connect, read and write timeouts.
 */
public interface Interceptor {

    Request2 intercept(Chain chain) throws IOException;

    interface Chain {

        Handshake request();

        Request2 proceed(Handshake request) throws IOException;

        int getConnectTimeout();

        int getReadTimeout();

        int getWriteTimeout();
    }
}
