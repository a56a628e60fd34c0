/*
 * Stand-in for com.android.installreferrer.api.ReferrerDetails (Play install referrer library; see
 * InstallReferrerClient here). Only the members the SDK uses.
 */
package com.android.installreferrer.api;

import android.os.Bundle;

public class ReferrerDetails {
    private final Bundle originalBundle;

    public ReferrerDetails(Bundle bundle) {
        this.originalBundle = bundle;
    }

    public String getInstallReferrer() {
        return originalBundle.getString("install_referrer");
    }
}
