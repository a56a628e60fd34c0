/*
 * Holds a provider in a volatile field, set at class load; a() returns it.
 */
package com.google.android.gms.internal.firebase_iid;

import unnamed.DefaultIidProvider;

public final class zza {
    public static volatile zzb a;

    public static zzb a() {
        return a;
    }

    static {
        a = new DefaultIidProvider(null);
    }
}
