package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ResponseBody implements Closeable {
    public Reader reader;

    public abstract long contentLength();

    public abstract MediaType contentType();

    public abstract DataSource source();

    /**
     * The reader is created once and cached, so later calls continue the same stream.
     */
    public final Reader charStream() {
        Reader reader = this.reader;
        if (reader != null) {
            return reader;
        }
        BomAwareReader bomAwareReader = new BomAwareReader(source(), charset());
        this.reader = bomAwareReader;
        return bomAwareReader;
    }

    public final Charset charset() {
        MediaType contentType = contentType();
        // UTF-8 is passed as the fallback, and it is also used when there is no content type.
        return contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() {
        // Closes the source itself, so any reader already handed out stops working.
        NetUtil.closeQuietly(source());
    }

    /**
     * The length reported is the byte array's length.
     */
    public static ResponseBody create(MediaType contentType, byte[] puf) {
        DataBuffer content = new DataBuffer();
        content.write(puf);
        return create(contentType, puf.length, content);
    }

    public static ResponseBody create(final MediaType contentType, final long contentLength, final DataSource source) {
        // Reject a null source here, not on first read.
        if (source == null) {
            throw new NullPointerException("source == null");
        }
        return new ResponseBody() {
            @Override // unnamed.ResponseBody
            public MediaType contentType() {
                return contentType;
            }

            @Override // unnamed.ResponseBody
            public long contentLength() {
                return contentLength;
            }

            @Override // unnamed.ResponseBody
            public DataSource source() {
                return source;
            }
        };
    }

    /**
     * Builds the real reader lazily, on the first read, using the charset chosen by
     * NetUtil.detectCharset from the source and the declared charset.
     */
    public static final class BomAwareReader extends Reader {
        public final Charset charset;
        public Reader delegate;
        public boolean closed;
        public final DataSource source;

        public BomAwareReader(DataSource source, Charset charset) {
            this.source = source;
            this.charset = charset;
        }

        @Override // java.io.Closeable, java.lang.AutoCloseable
        public void close() throws IOException {
            // Closing the delegate closes the stream under it. If nothing was read yet, the source
            // is closed directly.
            this.closed = true;
            Reader reader = this.delegate;
            if (reader != null) {
                reader.close();
            } else {
                this.source.close();
            }
        }

        @Override // java.io.Reader
        public int read(char[] cbuf, int off, int len) throws IOException {
            // Reads after close fail, even when no delegate was ever created.
            if (this.closed) {
                throw new IOException("Stream closed");
            }
            Reader delegate = this.delegate;
            if (delegate == null) {
                Charset detected = NetUtil.detectCharset(this.source, this.charset);
                delegate = new InputStreamReader(this.source.inputStream(), detected);
                this.delegate = delegate;
            }
            return delegate.read(cbuf, off, len);
        }
    }
}
