/*
 * Provides top-level helpers for the Point service: the SDK version, the battery percentage, the
 * location permission level, a WorkManager network constraint, URI scheme normalising,
 * PendingIntent flags and local broadcasting of errors. Both broadcast functions send the same
 * intent action with the error under the same extra key through LocalBroadcastManager, so only
 * receivers in the same process get them. Each error travels as a Parcelable extra and relies on
 * its own writeToParcel and CREATOR.
 */
package au.com.melmeren.point

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.NetworkType
import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.LocationPermission
import au.com.melmeren.util.SdkVersion
import java.util.Locale

/**
 * SDK version parsed from its "major.minor.patch" string
 */
private val version = "15.4.2".split('.').map { it.toInt() }.let { (major, minor, patch) ->
    SdkVersion(major, minor, patch)
}

/**
 * Returns the single SdkVersion parsed when this file is first loaded; the destructuring needs at
 * least three numeric parts.
 */
fun getVersion() = version

fun batteryLevel(context: Context): Int {
    // Registering a null receiver returns the current sticky battery intent without subscribing;
    // the result is null if none exists.
    val batteryStatus: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    batteryStatus?.let {
        val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        // Float division keeps the fraction, so level 45 and scale 50 give 90.
        return ((level.toFloat() / scale) * 100).toInt()
    }

    // -1 signals that no battery status was available.
    return -1
}

/**
 * Work out whether the app has location permissions
 */
fun locationPermission(
    context: Context
): LocationPermission {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // The checks run in order and the first match wins. If location services are off the result is
    // RESTRICTED whatever is granted. Below API 23 there are no runtime permissions, so the result
    // is ALWAYS. Without fine location the result is DENIED. Below API 29 fine location also
    // covers background use. After that the background grant decides between ALWAYS and
    // WHILE_USING.
    return if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
        LocationPermission.RESTRICTED
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        LocationPermission.ALWAYS
    } else if (ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        LocationPermission.DENIED
    } else if (Build.VERSION.SDK_INT < 29) {
        LocationPermission.ALWAYS
    } else if (ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        LocationPermission.ALWAYS
    } else {
        // Foreground permission only
        LocationPermission.WHILE_USING
    }
}

/**
 * Work built with these constraints runs only while a network connection is available.
 */
fun networkConstraints(): Constraints = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()

/**
 * Wraps the text in a BDAuthenticationError, so receivers see a fatal error. For example, item
 * "API key" broadcasts and returns "Error - No API key found".
 */
fun broadcastNoItemError(item: String, context: Context): String {
    val errorMsg = "Error - No $item found"
    val errorIntent = Intent("bluedot_point_service_error")
    errorIntent.putExtra("bluedot_error", BDAuthenticationError(errorMsg))
    LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent)

    return errorMsg
}

fun Uri.normaliseScheme(): Uri {
    return scheme?.let { scheme ->
        scheme.lowercase(Locale.ROOT).takeIf { it != this.scheme }?.let {
            buildUpon().scheme(it).build()
        } ?: this
    } ?: this
}

fun broadcastServiceError(error: BDError, context: Context) {
    val errorIntent = Intent("bluedot_point_service_error")
    errorIntent.putExtra("bluedot_error", error)
    LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent)
}

fun pendingIntentFlags(mutable: Boolean): Int {
    // On API 31 and above FLAG_UPDATE_CURRENT is returned with an explicit mutability flag. Below that only
    // FLAG_UPDATE_CURRENT is returned and mutable is ignored.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        // From API 31 Android requires every PendingIntent to state its mutability, so
        // mutable=false yields FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE.
        PendingIntent.FLAG_UPDATE_CURRENT or
            (if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE)
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }
}
