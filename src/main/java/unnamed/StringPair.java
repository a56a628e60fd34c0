package unnamed;

/**
 * Two strings read as a pair.
 */
public interface StringPair {
    String getFirst();

    String getSecond();
}
