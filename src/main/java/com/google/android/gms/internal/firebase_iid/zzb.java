package com.google.android.gms.internal.firebase_iid;

/**
 * The provider that zza holds; nothing calls a member of it.
 */
public interface zzb {
}
