package unnamed;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

/**
 * Implements DynamiteModule.VersionPolicy: the higher of the local and remote versions wins, the
 * local one on a tie.
 */
public final class DynamiteVersionPolicy implements DynamiteModule.VersionPolicy {
    @Override
    public DynamiteModule.VersionPolicy.zzb zza(Context context, String moduleId,
            DynamiteModule.VersionPolicy.zza versions) throws DynamiteModule.LoadingException {
        return DynamiteModule.PREFER_HIGHEST_OR_LOCAL_VERSION.zza(context, moduleId, versions);
    }
}
