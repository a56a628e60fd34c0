package unnamed;

import com.google.android.gms.internal.firebase_iid.zzb;

/**
 * The provider zza holds until another is assigned; the argument is unused.
 */
public final class DefaultIidProvider implements zzb {
    public DefaultIidProvider(Object unused) {
    }
}
