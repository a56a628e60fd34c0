/*
 * Reports the Kotlin runtime version, or null when the Kotlin standard library is absent at
 * runtime.
 */
package unnamed;

import kotlin.KotlinVersion;

public final class KotlinVersionHelper {
    public static String getKotlinVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }
}
