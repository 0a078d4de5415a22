package org.quanodor.appkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that hands every intent it receives (boot, package replaced, timeouts and the intents
 * that plugins create) to the shared runtime, building it if needed.
 */
public final class AppKitBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast stays alive until the runtime has handled the intent.
        final PendingResult result = goAsync();
        AppKit.getRuntime(context.getApplicationContext(), intent, result == null ? null : result::finish);
    }

}
