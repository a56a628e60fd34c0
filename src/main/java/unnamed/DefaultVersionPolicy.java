package unnamed;

import com.google.android.gms.dynamite.DynamiteModule;

/**
 * Declares no members of its own; everything comes from zza.
 */
public final class DefaultVersionPolicy implements DynamiteModule.VersionPolicy.zza {}
