/*
 * Service whose start commands hand their intent to the shared runtime, building it on the first
 * start, and whose restart policy comes from the runtime's start continuation flag. Static helpers
 * build timeout intents aimed at AppKitBroadcastReceiver and carry the target through a
 * PersistableBundle for scheduled jobs. The other lifecycle methods only log in debug mode, and
 * binding returns no binder.
 */
package org.quanodor.appkit;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Log;

public final class AppKitService extends Service {

    public static final String INTENT_ACTION_TIMEOUT = "appkit.intent.action.TIMEOUT";
    public static final String INTENT_EXTRA_SOURCE = "appkit.intent.extra.SOURCE";
    public static final String INTENT_EXTRA_TARGET = "appkit.intent.extra.TARGET";

    public static final String BUNDLE_TARGET = "appkit.bundle.TARGET";

    public static Intent toTimeoutIntent(Context context, String target) {
        Intent intent = new Intent(context, AppKitBroadcastReceiver.class);
        intent.setAction(AppKitService.INTENT_ACTION_TIMEOUT);
        intent.putExtra(AppKitService.INTENT_EXTRA_TARGET, target);
        return intent;
    }

    @TargetApi(21)
    public static Intent toTimeoutIntent(Context context, PersistableBundle p) {
        // Reads the value toTimeoutBundle stored under BUNDLE_TARGET; if that key is absent, the
        // intent carries a null target.
        return AppKitService.toTimeoutIntent(context, p.getString(AppKitService.BUNDLE_TARGET));
    }

    @TargetApi(21)
    public static PersistableBundle toTimeoutBundle(String target) {
        final PersistableBundle p = new PersistableBundle();
        p.putString(AppKitService.BUNDLE_TARGET, target);
        return p;
    }

    @Override
    public void onCreate() {
        if (AppKit.debug) {
            Log.d("AppKit", "Service onCreate");
        }
    }

    @Override
    public void onDestroy() {
        if (AppKit.debug) {
            Log.d("AppKit", "Service onDestroy");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start passes the intent into the runtime's constructor; later starts route it
        // through handleIntent.
        return AppKit.getRuntime(getApplicationContext(), intent).getStartContinuationFlag();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (AppKit.debug) {
            Log.d("AppKit", "Service onTaskRemoved");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
