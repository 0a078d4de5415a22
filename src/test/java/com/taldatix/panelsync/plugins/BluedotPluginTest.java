package com.taldatix.panelsync.plugins;

import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;


import au.com.melmeren.point.net.engine.BlueDotPointService;
import au.com.melmeren.point.net.engine.LocationProcessor;
import au.com.melmeren.point.net.engine.LocationTestSupport;

import com.google.android.gms.location.LocationResult;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Geofence;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.message.GeofenceListenerMessage;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.provider.RuntimeStartTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import locationserver.LocationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.spi.PluginLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BluedotPlugin as the runtime joins it, against the stand-in location servers: it initialises
 * the SDK for the configured project id, starts geotriggering, hands the zones to geofence
 * listeners and reports zone entries and exits as check-ins and check-outs.
 */
@RunWith(RobolectricTestRunner.class)
public class BluedotPluginTest {
    static final String ZONE_1 = "00000000-0000-4000-8000-000000000001";

    /** A circle fence in zone-1 and, inside a composite filter, a polygon fence in zone-2. */
    static final String RULES = "{\"ruleSet\":{\"range\":{\"value\":3600.0},\"rules\":[{\"id\":\"r1\","
            + "\"filter\":{\"type\":\"fence\",\"fences\":[{\"id\":\"00000000-0000-4000-8000-00000000000c\",\"name\":\"Entrance\",\"geometry\":{"
            + "\"geometry\":\"circle\",\"center\":{\"latitude\":-33.87,\"longitude\":151.21},\"radius\":100.0}}]},"
            + "\"actions\":[{\"type\":\"zoneCheckInOut\",\"zoneId\":\"00000000-0000-4000-8000-000000000001\",\"zoneName\":\"Store\",\"checkOut\":true,"
            + "\"suppressionSeconds\":0.0,\"customData\":{\"group-name\":\"Shops\",\"brand\":\"B\"}}]},"
            + "{\"id\":\"r2\",\"filter\":{\"type\":\"composite\",\"filters\":[{\"type\":\"fence\",\"fences\":[{"
            + "\"id\":\"00000000-0000-4000-8000-00000000000b\",\"name\":\"Car park\",\"geometry\":{\"geometry\":\"polygon\",\"vertices\":["
            + "{\"latitude\":-33.88,\"longitude\":151.22},{\"latitude\":-33.88,\"longitude\":151.24},"
            + "{\"latitude\":-33.90,\"longitude\":151.23}]}}]}]},"
            + "\"actions\":[{\"type\":\"zoneCheckInOut\",\"zoneId\":\"00000000-0000-4000-8000-000000000002\",\"zoneName\":\"Car park\",\"checkOut\":true}]}]}}";

    static final List<Object> seen = Collections.synchronizedList(new ArrayList<>());
    Application app;
    LocationServer server;
    String projectId = UUID.randomUUID().toString();
    Listener listener;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        seen.clear();
        LocationTestSupport.newSdk(app);
        server = new LocationServer();
        LocationTestSupport.serve(app, server, projectId, server.url("notifications/"), "{\"refreshInterval\":3600}", RULES);
        RuntimeStartTest.useLoaders(Plugins.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> reports(String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (seen) {
            for (Object o : seen) {
                if (o instanceof ReportMessage && ((ReportMessage) o).getCategory().equals(type)) {
                    found.add((Map<String, Object>) ((ReportMessage) o).getData());
                }
            }
        }
        return found;
    }

    /** Starts the runtime with the project id configured and the plugin's requirements met. */
    void startWith(String project) {
        AppKitRuntime.getRuntime(app);
        idle();
        Probe.context.setConfiguration(Collections.singletonMap("bluedot.project_id", project));
        Probe.context.setAvailable("ready", Feature.GEOFENCE.token(), Permission.LOCATION.token());
        idle();
    }

    /** Starts geotriggering for the project and waits for the zones. */
    void startGeotriggering() throws InterruptedException {
        startWith(projectId);
        // The host starts the foreground service that the plugin asked for.
        LocationTestSupport.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BlueDotPointService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BlueDotPointService.class, service).create().startCommand(0, 1);

        // The plugin holds listeners weakly; the test keeps this one.
        listener = new Listener();
        Probe.context.send(new GeofenceListenerMessage(), listener);
        LocationTestSupport.await(() -> seen.stream().anyMatch(o -> o instanceof List && !((List<?>) o).isEmpty()));
    }

    @Test
    public void checksInAndOutOfAFenceOfTheProject() throws Exception {
        startGeotriggering();
        Geofence geofence = (Geofence) seen.stream().filter(o -> o instanceof List && !((List<?>) o).isEmpty())
                .map(o -> ((List<?>) o).get(0)).findFirst().get();
        assertEquals(ZONE_1, geofence.getUuid());
        assertEquals(-33.87, geofence.getLatitude(), 1e-9);
        assertEquals(100, geofence.getRadius(), 1e-6);

        long start = System.currentTimeMillis();
        LocationTestSupport.deliver(app, -33.8701, 151.2101, start);  // inside the circle
        LocationTestSupport.deliver(app, -33.8702, 151.2102, start + 60_000);  // still inside: no second entry
        LocationTestSupport.await(() -> seen.contains("checkIn"));
        LocationTestSupport.deliver(app, -33.8850, 151.2300, start + 5 * 60_000);  // left it, into the polygon
        LocationTestSupport.await(() -> !reports("geofence").isEmpty() && seen.stream().filter("checkIn"::equals).count() == 2);
        assertEquals(1, reports("geofence").size());
        Map<String, Object> report = reports("geofence").get(0);
        assertEquals(ZONE_1, report.get("uuid"));
        assertEquals("true", report.get("checkIn"));
        assertEquals("true", report.get("checkOut"));
        assertEquals(300, report.get("dwellTime"));
        assertEquals("Shops", report.get("groupName"));
        assertEquals("B", report.get("custom-brand"));
        assertEquals(-33.8701, (Double) report.get("latitude"), 1e-9);
        assertEquals(1.5, (Double) report.get("speed"), 1e-6);
        assertTrue(seen.contains("checkOut") && listener != null);

        // The entry and exit also went to the notifications endpoint, in one trigger chain.
        LocationTestSupport.await(() -> server.received("notifications/trigger").size() == 3);
        List<String> sent = server.received("notifications/trigger");
        String exit = sent.stream().filter(n -> n.contains("fenceExited")).findFirst().get();
        String chain = exit.replaceAll(".*\"triggerChainId\":\"([^\"]+)\".*", "$1");
        assertTrue(sent.stream().anyMatch(n -> n.contains("fenceEntered") && n.contains(chain) && n.contains("00000000000c")));
        assertTrue(exit, exit.contains("\"dwellTime\":300"));
    }

    @Test
    public void anEntryOfAZoneWithoutExitsIsReportedAsACheckIn() throws Exception {
        server.put("rules/" + projectId, RULES.replace("\"checkOut\":true,", "\"checkOut\":false,"));
        startGeotriggering();
        LocationTestSupport.deliver(app, -33.8701, 151.2101, System.currentTimeMillis());
        LocationTestSupport.await(() -> !reports("geofence").isEmpty());
        assertEquals("true", reports("geofence").get(0).get("checkIn"));
        assertEquals("false", reports("geofence").get(0).get("checkOut"));
    }

    static Location fix(double latitude, double longitude, long time, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void theFixesOfOneResultAreTakenInTimeOrder() throws Exception {
        startGeotriggering();
        long start = System.currentTimeMillis();
        // In the circle, then five minutes later out of it, with the better accuracy.
        LocationProcessor.getInstance(app).processResult(LocationResult.create(Arrays.asList(
                fix(-33.8701, 151.2101, start, 50f), fix(-33.8750, 151.2101, start + 5 * 60_000, 5f))));
        LocationTestSupport.await(() -> !reports("geofence").isEmpty());
        assertEquals(300, reports("geofence").get(0).get("dwellTime"));
        LocationTestSupport.await(() -> server.received("notifications/trigger").size() == 2);
    }

    @Test
    public void anUnknownProjectIsReportedAsTheBluedotError() throws Exception {
        startWith(UUID.randomUUID().toString());
        LocationTestSupport.await(() -> Probe.context.getError() != null);
        assertTrue(Probe.context.getError().getMessage().contains("Invalid ProjectID"));
    }

    public static class Plugins extends PluginLoader {
        @Override
        public Iterable<Class<? extends Plugin>> getPluginClasses() {
            return Arrays.asList(BluedotPlugin.class, Probe.class);
        }
    }

    static class Listener implements GeofenceListenerMessage.Delegate {
        public void geofences(List<Geofence> geofences) { seen.add(geofences); }
        public void checkIn(Geofence geofence, boolean automatic) { seen.add("checkIn"); }
        public void checkOut(Geofence geofence, int duration) { seen.add("checkOut"); }
    }

    @MessageRegistration(ReportMessage.class)
    public static class Probe implements Plugin, MessageListener {
        static PluginContext context;

        @Override
        public String[] getRequirements() {
            return new String[0];
        }

        @Override
        public void setContext(PluginContext context) {
            Probe.context = context;
        }

        @Override
        public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
            seen.add(message);
            return false;
        }
    }
}
