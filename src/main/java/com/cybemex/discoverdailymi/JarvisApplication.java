package com.cybemex.discoverdailymi;

import android.app.Application;
import android.content.SharedPreferences;

import unnamed.UserPreferences;

/** The Application: the other code reaches the app's state through its one instance. */
public class JarvisApplication extends Application {
    public static JarvisApplication instance;

    private UserPreferences repository;
    /** Set once the sign-in pages have redirected through SSO: the opt-in dialog then shows. */
    private boolean ready;
    /** 2 for an external user (the special mode), 1 for an internal one. */
    private int activityCount;

    public static JarvisApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        repository = new UserPreferences(getSharedPreferences());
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

    public int getActivityCount() {
        return activityCount;
    }

    public void setActivityCount(int activityCount) {
        this.activityCount = activityCount;
    }

    /** The session token that the push-setting service takes as its SMSESSION cookie. */
    public String getBaseUrl() {
        return repository.getSessionToken();
    }
}
