package com.cybemex.discoverdailymi;

import android.app.Application;
import android.content.SharedPreferences;

import unnamed.UserPreferences;

/** The Application: the other code reaches the app's state through its one instance. */
public class JarvisApplication extends Application {
    public static JarvisApplication instance;

    private UserPreferences repository;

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
}
