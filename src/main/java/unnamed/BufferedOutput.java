package unnamed;

import java.io.Closeable;
import java.io.Flushable;

public final class BufferedOutput implements Closeable, Flushable {
    /**
     * The only state is this public sink field, which callers can reassign.
     */
    public OutputTarget sink;

}
