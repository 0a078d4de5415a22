/*
 * Reports whether both the GPS and the network location providers are enabled.
 */
package com.taldatix.panelsync.util;

import android.content.Context;
import android.location.LocationManager;

public final class LocationUtils {

    private LocationUtils() {
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no LocationManager service available the check is skipped and true is returned.
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return true;
    }
}
