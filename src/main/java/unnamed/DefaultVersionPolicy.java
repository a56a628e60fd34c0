/*
 * Implements the version-lookup interface by passing each call, with its arguments unchanged,
 * straight to the matching static DynamiteModule method.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

/**
 * Answers zza's version queries with DynamiteModule's own lookups.
 */
public final class DefaultVersionPolicy implements DynamiteModule.VersionPolicy.zza {
    @Override
    public int getLocalVersion(Context context, String moduleId) {
        return DynamiteModule.getLocalVersion(context, moduleId);
    }

    @Override
    public int zza(Context context, String moduleId, boolean forceStaging) {
        return DynamiteModule.zza(context, moduleId, forceStaging);
    }
}
