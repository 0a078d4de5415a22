package com.taldatix.panelsync;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

public class PanelSyncApp extends MultiDexApplication {
    private static PanelSyncApp instance;

    public PanelSyncApp() {
        super();

        // Set when the system constructs the application. Before that, both static getters see
        // null.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        // Private preferences under one fixed file name.
        return instance.getSharedPreferences("com.taldatix.panelsync", MODE_PRIVATE);
    }
}
