package au.com.melmeren.point.net.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import au.com.melmeren.point.BDAuthenticationError;
import locationserver.LocationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The geofence jobs of the location part against the stand-in servers: initialisation for a
 * project id, the rules download, and zone entry and exit with dwell.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceEngineTest {
    static final String RULES = "{\"ruleSet\":{\"range\":{\"value\":3600.0},\"rules\":[{\"id\":\"r1\","
            + "\"filter\":{\"type\":\"composite\",\"filters\":["
            + "{\"type\":\"fence\",\"fences\":[{\"id\":\"f-circle\",\"name\":\"Entrance\",\"geometry\":{\"geometry\":\"circle\","
            + "\"center\":{\"latitude\":-33.8700,\"longitude\":151.2100},\"radius\":100.0}}]},"
            + "{\"type\":\"fence\",\"fences\":[{\"id\":\"f-polygon\",\"name\":\"Car park\",\"geometry\":{\"geometry\":\"polygon\","
            + "\"vertices\":[{\"latitude\":-33.8800,\"longitude\":151.2200},{\"latitude\":-33.8800,\"longitude\":151.2300},"
            + "{\"latitude\":-33.8900,\"longitude\":151.2250}]}}]}]},"
            + "\"actions\":[{\"type\":\"zoneCheckInOut\",\"zoneId\":\"zone-1\",\"zoneName\":\"Store\",\"checkOut\":true,"
            + "\"suppressionSeconds\":0.0,\"customData\":{\"group-name\":\"Shops\"}}]}]}}";

    final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    LocationServer server;
    Application context;
    String projectId = UUID.randomUUID().toString();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new LocationServer();
        serve(server, projectId);
        SdkPreferences.getInstance(context).setGlobalConfigUrl(server.url("globalconfig/"));
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // A validated network, so work with a network constraint runs.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        LocalBroadcastManager.getInstance(context).registerReceiver(new GeoTriggeringEventReceiver() {
            @Override
            public void onZoneEntryEvent(ZoneEntryEvent entryEvent, Context context) {
                events.add(entryEvent);
            }

            @Override
            public void onZoneExitEvent(ZoneExitEvent exitEvent, Context context) {
                events.add(exitEvent);
            }

            @Override
            public void onZoneInfoUpdate(List<ZoneInfo> zones, Context context) {
                events.add(new ArrayList<>(zones));
            }
        }, new IntentFilter(GeoTriggeringEventReceiver.ACTION_GEOTRIGGER));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A project on the stand-in: its endpoints, remote config and rules. */
    static void serve(LocationServer server, String projectId) {
        server.put("globalconfig/" + projectId, "{\"url\":\"" + server.url("rules") + "\",\"notificationUrl\":\""
                + server.url("notifications/") + "\",\"configUrl\":\"" + server.url("config/") + "\"}");
        server.put("config/" + projectId, "{\"refreshInterval\":3600,\"tempoConfig\":{\"tempoTimeoutPeriod\":600,\"tempoUpdateInterval\":20}}");
        server.put("rules/" + projectId, RULES);
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Delivers a fix as the fused location client does in the background. */
    static void deliver(Context context, double latitude, double longitude, long time) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(10f);
        location.setSpeed(1.5f);
        Intent intent = new Intent(context, LocationUpdatesReceiver.class)
                .setAction(LocationUpdatesReceiver.ACTION_PROCESS_UPDATES)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(location)));
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <T> List<T> eventsOf(Class<T> type) {
        List<T> found = new ArrayList<>();
        synchronized (events) {
            for (Object event : events) if (type.isInstance(event)) found.add((T) event);
        }
        return found;
    }

    @Test
    public void initialiseDownloadRulesThenEnterAndLeaveFences() throws Exception {
        BDError[] result = {null};
        boolean[] done = {false};
        ServiceManager.getInstance(context).initialize(projectId, error -> {
            result[0] = error;
            done[0] = true;
        });
        await(() -> done[0]);
        assertNull(result[0]);
        assertNotNull(SdkPreferences.getInstance(context).getNotificationUrl());

        GeoTriggeringService.builder().start(context, error -> result[0] = error);
        assertNull(result[0]);
        await(() -> !eventsOf(ArrayList.class).isEmpty());
        assertTrue(GeoTriggeringService.isRunning());
        List<ZoneInfo> zones = eventsOf(ArrayList.class).get(0);
        assertEquals("zone-1", zones.get(0).getZoneId());
        assertEquals("Shops", zones.get(0).getCustomData().get("group-name"));
        assertEquals(2, zones.get(0).getFences().size());
        assertTrue(server.received("rules").get(0).contains("\"apiKey\":\"" + projectId + "\""));

        long start = 1_700_000_000_000L;
        deliver(context, -33.8702, 151.2101, start);           // inside the circle
        deliver(context, -33.8703, 151.2102, start + 60_000);  // still inside: no second entry
        assertEquals(1, eventsOf(ZoneEntryEvent.class).size());
        ZoneEntryEvent entry = eventsOf(ZoneEntryEvent.class).get(0);
        assertEquals("f-circle", entry.getFenceInfo().getId());
        assertTrue(entry.isExitEnabled());
        assertEquals(-33.8702, entry.getLocationInfo().getLatitude(), 1e-9);
        assertEquals(1.5, entry.getLocationInfo().getSpeed(), 1e-6);

        deliver(context, -33.8820, 151.2250, start + 12 * 60_000);  // left the circle, inside the polygon
        List<ZoneExitEvent> exits = eventsOf(ZoneExitEvent.class);
        assertEquals(1, exits.size());
        assertEquals("f-circle", exits.get(0).getFenceInfo().getId());
        assertEquals(12, exits.get(0).getDwellTime());
        assertEquals("f-polygon", eventsOf(ZoneEntryEvent.class).get(1).getFenceInfo().getId());
    }

    @Test
    public void unknownProjectIsRefusedAsAuthenticationError() throws Exception {
        BDError[] result = {null};
        ServiceManager.getInstance(context).initialize(UUID.randomUUID().toString(), error -> result[0] = error);
        await(() -> result[0] != null);
        assertTrue(result[0] instanceof BDAuthenticationError);
        assertEquals("Invalid ProjectID", result[0].getReason());
    }
}
