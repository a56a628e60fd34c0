/*
 * Immutable token result holding a token string, its expiration timestamp and a status, exposed
 * through the TransportResponse getters as message, duration and status. The nested Builder
 * collects the same three values, and build() creates the result, rejecting a builder whose
 * timestamp was never set.
 */
package unnamed;

public final class AutoValueTokenResult extends TransportResponse {

  public final String token;
  public final long expirationTimestamp;
  public final ResponseStatus responseCode;

  public AutoValueTokenResult(
      String token,
      long tokenExpirationTimestamp,
      ResponseStatus responseCode) {
    this.token = token;
    this.expirationTimestamp = tokenExpirationTimestamp;
    this.responseCode = responseCode;
  }

  @Override
  public ResponseStatus getStatus() {
    return responseCode;
  }

  @Override
  public String getMessage() {
    return token;
  }

  @Override
  public long getDuration() {
    return expirationTimestamp;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality is checked against any TransportResponse through its getters, not only against this
    // class, so another subclass with the same message, duration and status compares equal.
    if (o instanceof TransportResponse) {
      TransportResponse that = (TransportResponse) o;
      return (this.token == null ? that.getMessage() == null : this.token.equals(that.getMessage()))
          && (this.expirationTimestamp == that.getDuration())
          && (this.responseCode == null ? that.getStatus() == null : this.responseCode.equals(that.getStatus()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (token == null) ? 0 : token.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit timestamp into the hash: the high 32 bits are XORed onto the low ones, and
    // the compound assignment keeps only the low 32 bits of the long result.
    h$ ^= (expirationTimestamp >>> 32) ^ expirationTimestamp;
    h$ *= 1000003;
    h$ ^= (responseCode == null) ? 0 : responseCode.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "TokenResult{"
        + "token=" + token + ", "
        + "tokenExpirationTimestamp=" + expirationTimestamp + ", "
        + "responseCode=" + responseCode
        + "}";
  }

  public static final class Builder extends TransportResponse.ResponseBuilder {
    public String token;
    /**
     * Boxed so that an unset timestamp stays null and build() can tell it apart from a timestamp
     * of zero.
     */
    public Long expirationTimestamp;
    public ResponseStatus responseCode;

    @Override
    public ResponseBuilder setMessage(String token) {
      this.token = token;
      return this;
    }

    @Override
    public ResponseBuilder setDuration(long tokenExpirationTimestamp) {
      this.expirationTimestamp = tokenExpirationTimestamp;
      return this;
    }

    @Override
    public ResponseBuilder setStatus(ResponseStatus responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    @Override
    public TransportResponse build() {
      String missing = "";
      // Only the timestamp is required; token and status may stay null. For example, a builder
      // given only setMessage throws IllegalStateException with "Missing required properties:
      // tokenExpirationTimestamp".
      if (this.expirationTimestamp == null) {
        missing += " tokenExpirationTimestamp";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValueTokenResult(
          this.token,
          this.expirationTimestamp,
          this.responseCode);
    }
  }

}
