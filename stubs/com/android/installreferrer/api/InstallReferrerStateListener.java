/*
 * Stand-in for com.android.installreferrer.api.InstallReferrerStateListener (Play install referrer
 * library; see InstallReferrerClient here). Only the members the SDK uses.
 */
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
