/*
 * Restarts the app when the system locale changes, but only if the configuration from the AppKit
 * runtime allows locale changes. The receiver acts only on ACTION_LOCALE_CHANGED and ignores any
 * other action; a null action throws from requireNonNull.
 */
package com.taldatix.panelsync.mediarewards.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.taldatix.panelsync.mediarewards.application.MRConfiguration;

import java.util.Objects;

import org.quanodor.appkit.AppKitHandle;
import org.quanodor.appkit.AppKitRuntime;

public class LocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (Objects.requireNonNull(intent.getAction())) {
            case Intent.ACTION_LOCALE_CHANGED:
                triggerRebirth(context);
                break;
        }
    }

    /**
     * Restarts the application by launching the Main Screen and killing the current process.
     * This function only executes if the configuration supports locale changes.
     * @param context The receiver context.
     */
    private void triggerRebirth(Context context) {
        AppKitHandle mAppKitHandle = AppKitRuntime.getRuntime(context.getApplicationContext());
        MRConfiguration mConf = new MRConfiguration(mAppKitHandle.getConfiguration());
        if (mConf.isLocaleChangedSupported()) {
            PackageManager pm = context.getPackageManager();
            // Looks up the package's launcher entry, so the restart opens the same activity a
            // launcher tap would; a package without one makes requireNonNull throw.
            Intent rebirthIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            Objects.requireNonNull(rebirthIntent);
            ComponentName mainActivity = rebirthIntent.getComponent();
            // Builds an intent that starts the launcher activity as the root of a new task and
            // clears any existing one, so the activity is started before the process exits with
            // code 0.
            Intent mainIntent = Intent.makeRestartActivityTask(mainActivity);
            context.startActivity(mainIntent);
            Runtime.getRuntime().exit(0);
        }
    }
}
