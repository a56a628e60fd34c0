package unnamed;

public abstract class RequestBody {
  /** Returns the Content-Type header for this body. */
  public abstract MediaType contentType();

  /**
   * Returns the number of bytes that will be written to {@code sink} in a call to {@link #writeTo},
   * or -1 if that count is unknown.
   */
  public long contentLength() {
    // -1 marks the length as unknown. Subclasses that know the exact byte count should override
    // this.
    return -1;
  }

  /** Writes the content of this request to {@code sink}. */
  public abstract void writeTo(BufferedSink sink);

  /**
   * Returns true if this body expects at most one call to {@link #writeTo(BufferedSink)}.
   *
   * <p>The default value of this method is false.
   */
  public boolean isOneShot() {
    return false;
  }

  /** Returns a new request body that transmits the content of {@code source}. */

  public static RequestBody fromSource(final MediaType contentType, final ContentSource source) {
    return new RequestBody() {
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
        // Re-read from the source on every call rather than fixed at creation.
        return source.size();
      }

      @Override public void writeTo(BufferedSink sink) {
        sink.write(source);
      }
    };
  }

  /** Returns a new request body that transmits {@code content}. */

  public static RequestBody fromBytes(final MediaType contentType, final byte[] content) {
    // Sends the whole array. For a 10-byte array the range is offset 0, count 10.
    return fromBytesRange(contentType, content, 0, content.length);
  }

  /** Returns a new request body that transmits {@code byteCount} bytes of {@code content} from {@code offset}. */

  public static RequestBody fromBytesRange(final MediaType contentType, final byte[] content,
      final int offset, final int byteCount) {
    if (content == null) throw new NullPointerException("content == null");
    // The range is validated when the body is built, not when it is written.
    NetUtil.checkOffsetAndCount(content.length, offset, byteCount);
    return new RequestBody() {
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
        return byteCount;
      }

      @Override public void writeTo(BufferedSink sink) {
        // The array is held by reference, so changes made to it before writing alter what is sent.
        sink.write(content, offset, byteCount);
      }
    };
  }

  /** Returns true if this is a duplex body; false by default. */
  public boolean isDuplex() {
    return false;
  }
}
