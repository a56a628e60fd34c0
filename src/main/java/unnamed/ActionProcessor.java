package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

/**
 * Receives callbacks for the stages of a call. Every callback does nothing by default; subclasses
 * override the ones they need.
 */
public abstract class ActionProcessor {

    /** A processor that does nothing. */
    public static final ActionProcessor
            NONE =
            new ActionProcessor() {
            };

    /** Returns a factory for the given {@code actionProcessor}. */
    public static ActionProcessor.Factory asFactory(final ActionProcessor actionProcessor) {
        return new ActionDelegate(actionProcessor);
    }

    /**
     * Every callback defaults to doing nothing, so an override needs no super call.
     */
    public void callStart(ActionContext call) {
    }

    /** Returns the given processor unchanged. */
    public static ActionProcessor forCall(ActionProcessor actionProcessor, ActionContext call) {
        // The call is ignored, and the same instance serves every call. Any state a subclass keeps
        // is shared across calls.
        return actionProcessor;
    }

    public void dnsStart(ActionContext call, String domainName) {
    }

    public void dnsEnd(ActionContext call, String domainName, List<InetAddress> inetAddressList) {
    }

    public void connectStart(
            ActionContext call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    }

    public void secureConnectStart(ActionContext call) {
    }

    public void secureConnectEnd(ActionContext call, Call handshake) {
    }

    public void connectEnd(
            ActionContext call,
            InetSocketAddress inetSocketAddress,
            Proxy proxy,
            Protocol protocol) {
    }

    public void connectFailed(
            ActionContext call,
            InetSocketAddress inetSocketAddress,
            Proxy proxy,
            Protocol protocol,
            IOException ioe) {
    }

    public void connectionAcquired(ActionContext call, Connection connection) {
    }

    public void connectionReleased(ActionContext call, Connection connection) {
    }

    public void requestHeadersStart(ActionContext call) {
    }

    public void requestHeadersEnd(ActionContext call, HttpResponse request) {
    }

    public void requestBodyStart(ActionContext call) {
    }

    public void requestBodyEnd(ActionContext call, long bytesWritten) {
    }

    public void requestFailed(ActionContext call, IOException ioe) {
    }

    public void responseHeadersStart(ActionContext call) {
    }

    public void responseHeadersEnd(ActionContext call, ServerResponse response) {
    }

    public void responseBodyStart(ActionContext call) {
    }

    public void responseBodyEnd(ActionContext call, long bytesRead) {
    }

    public void responseFailed(ActionContext call, IOException ioe) {
    }

    public void callFailed(ActionContext call, IOException ioe) {
    }

    public void callEnd(ActionContext call) {
    }

    /** Creates processors for particular calls. */
    public interface Factory {
        /**
         * Called with the call a processor is wanted for.
         */
        ActionProcessor create(ActionContext call);
    }
}
