package com.cybemex.discoverdailymi;

/** The build's constants, as the Android build would generate them for a debug build. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    /** The app's Engage API key (EngageApp.initialize); the real one is not part of this build. */
    public static final String ENGAGE_API_KEY = "discoverdaily-engage-key";
    /** The certificate pins of the push-setting service's host (sha256/...). */
    public static final String[] PIN_HASHES = unnamed.CertificatePins.PIN_HASHES;
}
