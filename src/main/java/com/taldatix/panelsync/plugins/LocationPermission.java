/*
 * Location permission check that also requires location services to be switched on. Android 10 and
 * later ask for background location, earlier versions for fine location.
 */
package com.taldatix.panelsync.plugins;

import android.Manifest;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.util.LocationUtils;

/**
 * Location permission which is only granted when location is also enabled on the device.
 */
public final class LocationPermission extends PermissionPlugin {

    @Override
    protected String manifestPermission() {
        return VERSION.SDK_INT >= VERSION_CODES.Q ?
                Manifest.permission.ACCESS_BACKGROUND_LOCATION :
                Manifest.permission.ACCESS_FINE_LOCATION;
    }

    @Override
    protected Permission getPermission() {
        return Permission.LOCATION;
    }

    @Override
    protected boolean isPermissionGranted() {
        // Example: a granted permission with location switched off in settings still yields false.
        return super.isPermissionGranted() && LocationUtils.isLocationEnabled(
                this.runtimeProvider.getContext());
    }
}
