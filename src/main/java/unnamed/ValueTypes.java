/*
 * ValueBuilder collects minTime, maxTime and key through setters that each return the builder
 * itself, so calls can be chained, and build() copies the three into a Value whose fields are
 * final and which hands them back through ChannelKey's getters. A setter that was never called
 * leaves 0 or null, and build() passes that default through unchanged.
 */
package unnamed;

/**
 * The concrete value types behind ChannelKey and its builder.
 */
public final class ValueTypes {
    private ValueTypes() {
    }

    public static final class ValueBuilder extends ChannelKey.Builder {
        private long minTime;
        private long maxTime;
        private String key;

        @Override
        public ChannelKey.Builder setMinTime(long minTime) {
            this.minTime = minTime;
            return this;
        }

        @Override
        public ChannelKey.Builder setMaxTime(long maxTime) {
            this.maxTime = maxTime;
            return this;
        }

        @Override
        public ChannelKey.Builder setKey(String key) {
            this.key = key;
            return this;
        }

        @Override
        public ChannelKey build() {
            // Each call makes a new Value from the builder's current fields, so the builder can be
            // changed and built again without altering Values already built.
            return new Value(minTime, maxTime, key);
        }
    }

    public static final class Value extends ChannelKey {
        private final long minTime;
        private final long maxTime;
        private final String key;

        /**
         * Package-private, so code outside this package cannot call it.
         */
        Value(long minTime, long maxTime, String key) {
            this.minTime = minTime;
            this.maxTime = maxTime;
            this.key = key;
        }

        @Override
        public long getMinTime() {
            return minTime;
        }

        @Override
        public long getMaxTime() {
            return maxTime;
        }

        @Override
        public String getKey() {
            return key;
        }
    }
}
