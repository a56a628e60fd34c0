package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

/** Writes the request through the exchange and reads back the response. */
public final class HttpExchangeInterceptor implements NetworkInterceptor {
  public final boolean allowUpgrade;

  public HttpExchangeInterceptor(boolean allowUpgrade) {
    this.allowUpgrade = allowUpgrade;
  }

  @Override
  public HttpResponse intercept(NetworkInterceptor.Pipeline chain) throws IOException {
    InterceptorChain realChain = (InterceptorChain) chain;
    HttpExchange2 exchange = realChain.exchange();
    HttpRequest request = realChain.request();

    // Taken before the headers are written, so sentRequestAtMillis covers the whole send.
    long sentRequestMillis = System.currentTimeMillis();

    exchange.writeRequestHeaders(request);

    HttpResponse.Builder responseBuilder = null;
    boolean expectContinueSeen = false;
    boolean hasRequestBody = HttpMethods.permitsRequestBody(request.method())
        && request.body() != null;
    if (hasRequestBody) {
      // With an "Expect: 100-continue" header the response headers are read before the body is
      // written; if a response arrives there, the body is not sent.
      if ("100-continue".equalsIgnoreCase(request.header("Expect"))) {
        exchange.flushRequest();
        exchange.responseHeadersStart();
        expectContinueSeen = true;
        responseBuilder = exchange.readResponseHeaders(true);
      }

      if (responseBuilder == null) {
        // No early response: write the request body.
        if (request.body().isDuplex()) {
          exchange.flushRequest();
          // Duplex: the sink is left open because the body keeps streaming after this method
          // returns.
          ByteSink countingSink = IoUtil.buffer(exchange.createRequestBody(request, true));
          request.body().writeTo(countingSink);
        } else {
          ByteSink countingSink = IoUtil.buffer(exchange.createRequestBody(request, false));
          request.body().writeTo(countingSink);
          // Non-duplex: closing here marks the end of the body before the response is read.
          countingSink.close();
        }
      } else {
        exchange.noRequestBody();
        // The body was never sent. An HTTP/1 connection would be left mid-request, so it must not
        // be reused; multiplexed connections can be reused.
        if (!exchange.connection().isMultiplexed()) {
          exchange.noNewExchanges();
        }
      }
    } else {
      exchange.noRequestBody();
    }

    // A duplex body is still being written, so the request can't be finished yet.
    if (request.body() == null || !request.body().isDuplex()) {
      exchange.finishRequest();
    }

    // Already signalled in the 100-continue path; this keeps it to one call per exchange.
    if (!expectContinueSeen) {
      exchange.responseHeadersStart();
    }

    if (responseBuilder == null) {
      responseBuilder = exchange.readResponseHeaders(false);
    }

    responseBuilder.request(request);
    responseBuilder.handshake(exchange.connection().handshake());
    responseBuilder.sentRequestAtMillis(sentRequestMillis);
    responseBuilder.receivedResponseAtMillis(System.currentTimeMillis());
    HttpResponse response = responseBuilder.build();

    int code = response.code();
    // A 100 arrived without being waited for, so the real status and headers come next.
    if (code == 100) {
      // a 100 response was received: read the headers that follow it
      responseBuilder = exchange.readResponseHeaders(false);

      responseBuilder.request(request);
      responseBuilder.handshake(exchange.connection().handshake());
      responseBuilder.sentRequestAtMillis(sentRequestMillis);
      responseBuilder.receivedResponseAtMillis(System.currentTimeMillis());
      response = responseBuilder.build();

      code = response.code();
    }

    exchange.responseHeadersEnd(response);

    HttpResponse.Builder responseBuilder1;
    HttpResponse request2;
    // For a 101 upgrade the body is left empty, so the stream is not consumed as a response body.
    if (allowUpgrade && code == 101) {
      responseBuilder1 = response.newBuilder();
      responseBuilder1.body(NetUtil.EMPTY_BODY);
      request2 = responseBuilder1.build();
    } else {
      responseBuilder1 = response.newBuilder();
      responseBuilder1.body(exchange.openResponseBody(response));
      request2 = responseBuilder1.build();
    }

    // "close" from either side stops this connection from taking further exchanges.
    if ("close".equalsIgnoreCase(request2.request().header("Connection"))
        || "close".equalsIgnoreCase(request2.header("Connection"))) {
      exchange.noNewExchanges();
    }

    // 204 and 205 must carry no body; for example 204 with Content-Length 5 throws.
    if ((code == 204 || code == 205) && request2.body().contentLength() > 0) {
      throw new ProtocolException(
          "HTTP " + code + " had non-zero Content-Length: " + request2.body().contentLength());
    }

    return request2;
  }
}
