package au.com.melmeren.point.net.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import au.com.melmeren.point.data.RainbowNotificationsDb;

import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import locationserver.LocationServer;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The host around the location part in tests: a fresh SDK for each test's new Application, the
 * stand-in servers serving a project, the process's start, permission, location and network.
 */
public final class LocationTestSupport {
    private LocationTestSupport() {
    }

    /**
     * Each test has a new Application, but the SDK, WorkManager and androidx.startup keep their
     * singletons (and their context) in static fields.
     */
    public static void newSdk(Application app) throws Exception {
        Object[][] statics = {
                {ServiceManager.class, "instance"}, {ServiceManager2.class, "instance"},
                {SessionManager.class, "instance"}, {SdkPreferences.class, "INSTANCE"},
                {InstallationStorage.class, "instance"}, {ProximityEngine.class, "instance"},
                {LocationProcessor.class, "instance"}, {RainbowNotificationsDb.class, "instance"},
                {RemoteConfigStore.class, "cachedConfig"}, {RemoteConfigStore.class, "cacheFile"},
                {ProcessObserverManager.class, "observer"}, {WorkManagerImpl.class, "sDefaultInstance"},
                {WorkManagerImpl.class, "sDelegatedInstance"}, {AppInitializer.class, "sInstance"}};
        for (Object[] entry : statics) {
            Field field = ((Class<?>) entry[0]).getDeclaredField((String) entry[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        SessionManager.running = false;
        BlueDotPointService.setRunning(false);
        // As Android starts the app's process: named after the package (Robolectric names none, and
        // WorkManager runs no work in another process), and the manifest's providers, androidx.startup's
        // and the process lifecycle's, created (Robolectric creates a provider only when it is asked for).
        app.getApplicationInfo().processName = app.getPackageName();
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".androidx-startup").close();
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".lifecycle-process").close();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // A validated network, so work with a network constraint runs.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * A project on the stand-in: its endpoints (notifications at notificationUrl), remote config
     * and rules; and the setting that points the SDK at the stand-in.
     */
    public static void serve(Context context, LocationServer server, String projectId, String notificationUrl,
                             String config, String rules) {
        server.put("globalconfig/" + projectId, "{\"url\":\"" + server.url("rules") + "\",\"notificationUrl\":\""
                + notificationUrl + "\",\"configUrl\":\"" + server.url("config/") + "\"}");
        server.put("config/" + projectId, config);
        server.put("rules/" + projectId, rules);
        SdkPreferences.getInstance(context).setGlobalConfigUrl(server.url("globalconfig/"));
    }

    /** Runs the main looper until the condition holds (network answers come on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Delivers a fix as the fused location client does to its background receiver. */
    public static void deliver(Context context, double latitude, double longitude, long time) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(8f);
        location.setSpeed(1.5f);
        context.sendBroadcast(new Intent(context, LocationUpdatesReceiver.class)
                .setAction(LocationUpdatesReceiver.ACTION_PROCESS_UPDATES)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(location))));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
