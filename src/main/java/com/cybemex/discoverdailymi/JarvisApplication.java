package com.cybemex.discoverdailymi;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.cybemex.discoverdailymi.view.activities.SplashScreenActivity;

import unnamed.AppInstallCallback;
import unnamed.EngageApp;
import unnamed.Logger;
import unnamed.SmartLink;
import unnamed.SmartLinkError;
import unnamed.UserPreferences;

/** The Application: the other code reaches the app's state through its one instance. */
public class JarvisApplication extends Application implements AppInstallCallback {
    public static JarvisApplication instance;

    private UserPreferences repository;
    /** Set once the sign-in pages have redirected through SSO: the opt-in dialog then shows. */
    private boolean ready;
    /** 2 for an external user (the special mode), 1 for an internal one. */
    private int userCategory;

    public static JarvisApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        repository = new UserPreferences(getSharedPreferences());
        // The Engage service: the SDK's own base URL unless the setting engage.baseUrl names another
        // (the stand-in on this machine); EngageApp.setBaseUrl sets the SDK's base URL (https only).
        String engageBaseUrl = System.getProperty("engage.baseUrl");
        if (!TextUtils.isEmpty(engageBaseUrl)) {
            EngageApp.setBaseUrl(engageBaseUrl);
        }
        EngageApp.initialize(this, BuildConfig.ENGAGE_API_KEY, this);
    }

    /** Engage's deferred deep link: the smart link opens the app at its deep link, as a tapped link would. */
    @Override
    public void onResult(SmartLink smartLink, SmartLinkError error) {
        if (smartLink != null && !TextUtils.isEmpty(smartLink.deeplink)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(smartLink.deeplink), this, SplashScreenActivity.class);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (error != null) {
            Logger.INSTANCE.warn("JarvisApplication", "Engage smart link not delivered: " + error.message);
        }
    }

    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    }

    public UserPreferences getRepository() {
        return repository;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getUserCategory() {
        return userCategory;
    }

    public void setUserCategory(int userCategory) {
        this.userCategory = userCategory;
    }

    /** The session token that the push-setting service takes as its SMSESSION cookie. */
    public String getSessionToken() {
        return repository.getSessionToken();
    }
}
