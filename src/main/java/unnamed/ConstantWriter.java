package unnamed;

import java.io.IOException;

/**
 * A {@link ResultAction} that hands the name and result on to {@link PayloadWriter}.
 */
public final class ConstantWriter implements ResultAction {
    /**
     * The singleton instance of ConstantWriter.
     */
    public static final ConstantWriter instance = new ConstantWriter();

    /**
     * Retrieves the singleton instance of ConstantWriter.
     */
    public static ResultAction getInstance() {
        return instance;
    }

    // pass the name and result on to the payload writer
    @Override
    public void write(Object name, Object result) throws IOException {
        // The casts throw ClassCastException if name is not a String or result is not a Result. A
        // null passes both casts unchanged.
        PayloadWriter.write((String) name, (Result) result);
    }
}
