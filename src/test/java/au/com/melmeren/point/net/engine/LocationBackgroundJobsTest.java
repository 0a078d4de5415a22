package au.com.melmeren.point.net.engine;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import androidx.work.WorkManager;

import au.com.melmeren.model.RemoteConfig;
import au.com.melmeren.point.TempoInvalidDestinationIdError;
import au.com.melmeren.point.background.NotificationRetryScheduler;
import au.com.melmeren.point.data.RainbowNotificationsDb;
import au.com.melmeren.point.model.LifecycleNotification;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import locationserver.LocationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The location part's background jobs against the stand-in servers: lifecycle notifications kept
 * in Room until the server takes them, the remote config, reset, the Tempo start checks and a boot's
 * session, whose work WorkManager runs as the manifest sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationBackgroundJobsTest {
    static final String CONFIG = "{\"refreshInterval\":3600,\"tempoConfig\":{\"tempoTimeoutPeriod\":600,\"tempoUpdateInterval\":20}}";
    Application app;
    LocationServer server;
    String projectId = UUID.randomUUID().toString();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LocationTestSupport.newSdk(app);
        server = new LocationServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    void initialise() throws InterruptedException {
        BDError[] result = {null};
        boolean[] done = {false};
        ServiceManager.getInstance(app).initialize(projectId, error -> {
            result[0] = error;
            done[0] = true;
        });
        LocationTestSupport.await(() -> done[0]);
        assertNull(result[0]);
    }

    @SuppressWarnings("unchecked")
    List<LifecycleNotification> storedLifecycleNotifications() throws InterruptedException {
        return (List<LifecycleNotification>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> RainbowNotificationsDb.getInstance(app).getDao().getLifecycleNotifications(continuation));
    }

    @Test
    public void aLifecycleNotificationIsKeptUntilTheServerTakesIt() throws Exception {
        // The notifications server is down at first.
        LocationServer notifications = new LocationServer();
        int port = notifications.port();
        notifications.close();
        LocationTestSupport.serve(app, server, projectId, "http://127.0.0.1:" + port + "/notifications/", CONFIG, "{}");
        // A new database is cleared once in the background, for this SDK version: an app started before.
        RainbowNotificationsDb.getInstance(app);
        LocationTestSupport.await(() -> SdkPreferences.getInstance(app).getSdkVersion() != null);
        initialise();
        // The failed post leaves it stored and queues the retry.
        LocationTestSupport.await(() -> {
            try {
                return !WorkManager.getInstance(app).getWorkInfosForUniqueWork("NOTIFICATION_RETRY_WORK").get().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, storedLifecycleNotifications().size());

        notifications = new LocationServer(port);
        try {
            new NotificationRetryScheduler(app).schedule();
            LocationServer up = notifications;
            LocationTestSupport.await(() -> !up.received("notifications/lifecycle").isEmpty());
            String sent = notifications.received("notifications/lifecycle").get(0);
            // Resent as a retry: retries queued while the server was down may have counted too.
            assertTrue(sent, sent.contains("\"eventType\":\"sdkInit\"") && sent.matches("(?s).*\"retryCount\":[1-9].*"));
            assertTrue(sent.contains("\"runRef\":\"" + projectId + "\""));
            LocationTestSupport.await(() -> {
                try {
                    return storedLifecycleNotifications().isEmpty();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            notifications.close();
        }
    }

    @Test
    public void theRemoteConfigIsFetchedCachedAndRefreshed() throws Exception {
        LocationTestSupport.serve(app, server, projectId, server.url("notifications/"),
                "{\"refreshInterval\":0,\"tempoConfig\":{\"tempoTimeoutPeriod\":600,\"tempoUpdateInterval\":20}}", "{}");
        initialise();
        assertEquals(20, RemoteConfigStore.loadConfig(app).getTempoConfig().getTempoUpdateInterval());
        // WorkManager hands the weekly global config refresh to JobScheduler, as a job for a service
        // of the app's that only the system may bind.
        String refresh = WorkManager.getInstance(app).getWorkInfosForUniqueWork("GLOBAL_CONFIG_WORK").get().get(0).getId().toString();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        JobInfo[] job = {null};
        LocationTestSupport.await(() -> (job[0] = jobs.getAllPendingJobs().stream()
                .filter(pending -> refresh.equals(pending.getExtras().getString("EXTRA_WORK_SPEC_ID"))).findFirst().orElse(null)) != null);
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager().getServiceInfo(job[0].getService(), 0).permission);

        // With a refresh interval of 0 the next fetch is due at once.
        server.put("config/" + projectId, "{\"refreshInterval\":3600,\"tempoConfig\":{\"tempoTimeoutPeriod\":600,\"tempoUpdateInterval\":45}}");
        // The store keeps it in memory, then writes the file.
        File file = new File(app.getExternalFilesDir(null), "RemoteConfig");
        LocationTestSupport.await(() -> {
            try {
                return new String(Files.readAllBytes(file.toPath())).contains("\"tempoUpdateInterval\":45");
            } catch (IOException e) {
                return false;
            }
        });
        assertEquals(45_000L, RemoteConfigStore.loadConfig(app).getTempoConfig().getUpdateIntervalMs());

        // A new process reads the cached file.
        Field cached = RemoteConfigStore.class.getDeclaredField("cachedConfig");
        cached.setAccessible(true);
        cached.set(null, null);
        RemoteConfig fromFile = RemoteConfigStore.loadConfig(app);
        assertEquals(45, fromFile.getTempoConfig().getTempoUpdateInterval());
    }

    @Test
    public void aResetClearsTheSdkAndTellsTheServer() throws Exception {
        LocationTestSupport.serve(app, server, projectId, server.url("notifications/"), CONFIG, "{}");
        initialise();
        String installRef = ServiceManager.getInstance(app).getInstallRef();

        boolean[] done = {false};
        ServiceManager.getInstance(app).reset(error -> done[0] = error == null);
        LocationTestSupport.await(() -> done[0]);
        assertNull(RemoteConfigStore.loadConfig(app));
        assertNull(SdkPreferences.getInstance(app).getApiKey());
        assertNotEquals(installRef, ServiceManager.getInstance(app).getInstallRef());
        LocationTestSupport.await(() -> server.received("notifications/lifecycle").stream()
                .anyMatch(body -> body.contains("\"eventType\":\"sdkReset\"")));
        // The setting that points the part at the stand-in stays: it initialises there again.
        initialise();
    }

    Notification tempoNotification() {
        return new Notification.Builder(app, "tempo").setSmallIcon(android.R.drawable.ic_dialog_info).build();
    }

    @Test
    public void aBootResumesTheSessionWhoseRulesDownloadRunsThroughTheAppsWorkManager() throws Exception {
        LocationTestSupport.serve(app, server, projectId, server.url("notifications/"), CONFIG, "{}");
        initialise();
        assertTrue(server.received("rules").isEmpty());
        new BluedotBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        LocationTestSupport.await(() -> !server.received("rules").isEmpty());
    }

    @Test
    public void tempoIsRefusedBeforeInitialisationAndForAnEmptyDestination() throws Exception {
        Notification notification = tempoNotification();
        BDError[] result = {null};
        TempoService.builder().destinationId("d-1").notification(notification).start(app, error -> result[0] = error);
        assertEquals("Bluedot Service is not initialized", result[0].getReason());

        LocationTestSupport.serve(app, server, projectId, server.url("notifications/"), CONFIG, "{}");
        initialise();
        TempoService.builder().destinationId("").notification(notification).start(app, error -> result[0] = error);
        assertTrue(result[0] instanceof TempoInvalidDestinationIdError);
        assertFalse(TempoService.isRunning(app));
    }

    @Test
    public void tempoStopsNamingTheTrackedDestination() throws Exception {
        LocationTestSupport.serve(app, server, projectId, server.url("notifications/"), CONFIG, "{}");
        initialise();
        TempoService.builder().destinationId("d-1").notification(tempoNotification()).start(app, error -> assertNull(error));
        TempoService.stop(app);
        LocationTestSupport.await(() -> !server.received("notifications/tempo").isEmpty());
        JsonObject stop = JsonParser.parseString(server.received("notifications/tempo").get(0)).getAsJsonObject();
        assertEquals("tempoStop", stop.getAsJsonArray("events").get(0).getAsJsonObject().get("eventType").getAsString());
        assertEquals("d-1", stop.get("destinationId").getAsString());
    }
}
