/*
 * Stand-in for com.android.installreferrer.api.InstallReferrerClient (the Play install referrer
 * library, com.android.installreferrer:installreferrer). The real client binds to the Google Play
 * Store service, which no build or test machine here has. Only the members the SDK calls are
 * declared. It answers "no referrer" (FEATURE_NOT_SUPPORTED) unless a test sets one through
 * setInstallReferrerForTest.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

public abstract class InstallReferrerClient {

    /**
     * Possible return codes of the setup.
     */
    public @interface InstallReferrerResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
        int FEATURE_NOT_SUPPORTED = 2;
    }

    private static String testReferrer;

    /**
     * Test hook of the stand-in: the referrer the next clients report; null means none.
     */
    public static void setInstallReferrerForTest(String referrer) {
        testReferrer = referrer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(InstallReferrerStateListener listener);

    public abstract void endConnection();

    public abstract ReferrerDetails getInstallReferrer() throws RemoteException;

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            return new StandInClient(testReferrer);
        }
    }

    private static final class StandInClient extends InstallReferrerClient {
        private final String referrer;
        private boolean connected;

        StandInClient(String referrer) {
            this.referrer = referrer;
        }

        @Override
        public void startConnection(InstallReferrerStateListener listener) {
            connected = referrer != null;
            listener.onInstallReferrerSetupFinished(connected
                    ? InstallReferrerResponse.OK : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
        }

        @Override
        public void endConnection() {
            connected = false;
        }

        @Override
        public ReferrerDetails getInstallReferrer() throws RemoteException {
            if (!connected) {
                throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
            }
            Bundle bundle = new Bundle();
            bundle.putString("install_referrer", referrer);
            return new ReferrerDetails(bundle);
        }
    }
}
