package unnamed;

import com.google.android.gms.dynamite.DynamiteModule;

/**
 * Implements DynamiteModule.VersionPolicy without declaring any members of its own.
 */
public final class DynamiteVersionPolicy implements DynamiteModule.VersionPolicy {
}
