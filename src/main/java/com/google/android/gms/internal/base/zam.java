package com.google.android.gms.internal.base;

import unnamed.DefaultBaseProvider;

public final class zam
{
    /**
     * Volatile, so a provider assigned on one thread is seen by readers on others.
     */
    public static volatile zal a;

    public static zal zacv()
    {
        return a;
    }

    static
    {
        // Set when the class loads, so zacv() returns this provider until the field is replaced.
        a = new DefaultBaseProvider(null);
    }
}
