package unnamed;

import java.io.IOException;

/**
 * The output that a writer adds a string value to.
 */
public interface Result {
    Result add(String value) throws IOException;
}
