/*
 * Reports whether device location services are on. It asks LocationManager on Android 9 (API 28)
 * and later, and reads the LOCATION_MODE secure setting on older versions.
 */
package com.taldatix.panelsync.mediarewards.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

/**
 * GPS Location Helper used for system level location setting checks
 */
public final class LocationServiceUtil {

    private LocationServiceUtil() { }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A missing LocationManager counts as enabled.
            return locationManager == null || locationManager.isLocationEnabled();
        } else {
            // This is Deprecated in API 28
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            // A missing setting defaults to LOCATION_MODE_OFF, so it reads as disabled.
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }
}
