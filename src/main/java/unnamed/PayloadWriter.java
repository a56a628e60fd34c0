package unnamed;

import java.io.IOException;

/**
 * Writes a string value as it is into the result.
 */
public final class PayloadWriter {
    private PayloadWriter() {
    }

    public static void write(String value, Result result) throws IOException {
        result.add(value);
    }
}
