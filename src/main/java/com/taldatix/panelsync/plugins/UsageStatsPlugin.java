package com.taldatix.panelsync.plugins;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import com.taldatix.panelsync.Permission;

/**
 * Usage access, which tells the foreground app. It is a special permission that the user turns
 * on in the system settings, so it is read from the app op rather than the runtime permissions.
 */
public final class UsageStatsPlugin extends PermissionPlugin {

    @Override
    protected Permission getPermission() {
        return Permission.APP_ACTIVITY;
    }

    @Override
    protected boolean isPermissionGranted() {
        Context appContext = runtimeProvider.getContext();
        AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                appContext.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
