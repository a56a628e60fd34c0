/*
 * Abstract value pairing a key string with minimum and maximum times; instances are made through
 * the builder returned by builder(), a ValueTypes.ValueBuilder.
 */
package unnamed;

public abstract class ChannelKey {
    public static Builder builder() {
        return new ValueTypes.ValueBuilder();
    }

    public abstract long getMinTime();

    public abstract long getMaxTime();

    public abstract String getKey();

    public static abstract class Builder {
        public abstract Builder setMinTime(long minTime);

        public abstract Builder setMaxTime(long maxTime);

        public abstract Builder setKey(String key);

        public abstract ChannelKey build();
    }
}
