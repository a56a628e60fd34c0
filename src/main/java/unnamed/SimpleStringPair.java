/*
 * Immutable StringPair holding two strings exactly as given, with no null checks; the getters
 * return the fields unchanged.
 */
package unnamed;

public final class SimpleStringPair implements StringPair {
    public final String first;
    public final String second;

    public SimpleStringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final String getFirst() {
        return this.first;
    }

    @Override
    public final String getSecond() {
        return this.second;
    }
}
