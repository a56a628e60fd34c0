package unnamed;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Bundle to map conversions.
 */
public final class BundleMaps {

    public static final class Converter {

        /**
         * The message's data: every String extra except the keys FCM itself adds (from,
         * message_type, collapse_key and the google. / gcm. prefixed ones).
         */
        public static Map<String, String> toStringMap(Bundle extras) {
            Map<String, String> map = new HashMap<>();
            if (extras == null) return map;
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) continue;
                if (key.startsWith("google.") || key.startsWith("gcm.") || "from".equals(key)
                        || "message_type".equals(key) || "collapse_key".equals(key)) continue;
                map.put(key, (String) value);
            }
            return map;
        }
    }
}
