package com.taldatix.panelsync.plugins;

import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.Process;

import com.taldatix.panelsync.Action;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.FeatureAction;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.PermissionAction;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.message.ActionListenerMessage;
import com.taldatix.panelsync.message.AdvertisingIdMessage;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.PermissionChangedMessage;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.message.ResumeMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.provider.RuntimeStartTest;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanodor.appkit.AppKit;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.spi.PluginLoader;
import org.robolectric.RobolectricTestRunner;

/**
 * Permissions and feature prompts reach the UI's action listener; device facts become queued
 * properties. The runtime is built as in RuntimeStartTest, with these plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionFeatureTest {

    private final MediaRewardsApplication app = MediaRewardsApplication.getInstance();
    private final List<Action> actions = new ArrayList<>();
    private final ActionListenerMessage.Delegate ui = (action, requestedByUser) -> actions.add(action);
    private AppKitRuntime runtime;
    private PluginContext context;

    @Before
    public void start() throws Exception {
        RuntimeStartTest.useLoaders(Plugins.class);
        runtime = AppKitRuntime.getRuntime(app);
        idle();
        context = Recorder.last.context;
        runtime.send(new ActionListenerMessage(), ui);
        idle();
    }

    @Test
    public void aPermissionIsAnnouncedAndARequestReachesTheUi() {
        assertFalse(context.isAvailable(Permission.LOCATION.token()));
        assertTrue(Recorder.last.changed.contains(Permission.LOCATION));

        runtime.send(new PermissionRequestMessage(Permission.LOCATION, true));
        idle();
        assertEquals(Permission.LOCATION, ((PermissionAction) actions.get(0)).getPermission());

        // Granted outside the app: the next request finds it, announces it and asks nobody.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Recorder.last.changed.clear();
        runtime.send(new PermissionRequestMessage(Permission.LOCATION, true));
        idle();
        assertTrue(context.isAvailable(Permission.LOCATION.token()));
        assertEquals(Collections.singletonList(Permission.LOCATION), Recorder.last.changed);
        assertEquals(1, actions.size());
    }

    @Test
    public void aStartWithoutTheMicrophoneIsRejectedForThePermission() {
        StartMessage start = new StartMessage(true);
        runtime.send(start);
        idle();
        assertEquals(EnumSet.of(RejectReason.PERMISSION), start.getRejectReason());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start = new StartMessage(true);
        runtime.send(start);
        idle();
        assertTrue(start.getRejectReason().isEmpty());
    }

    @Test
    public void specialPermissionsAreReadFromTheirSettingsAndDozeWakeupsFollowBatteryOptimisation() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        runtime.send(new PermissionRequestMessage(EnumSet.of(Permission.APP_ACTIVITY, Permission.DOZE)));
        idle();
        assertFalse(context.isAvailable(Permission.APP_ACTIVITY.token()));
        assertTrue(context.isAvailable("doze-wake"));
        // The battery optimisation is asked for even without the user.
        assertEquals(Permission.DOZE, ((PermissionAction) actions.get(0)).getPermission());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        runtime.send(new PermissionRequestMessage(EnumSet.of(Permission.APP_ACTIVITY, Permission.DOZE)));
        idle();
        assertTrue(context.isAvailable(Permission.APP_ACTIVITY.token(), Permission.DOZE.token()));
        assertFalse(context.isAvailable("doze-wake"));
        assertEquals(1, actions.size());
    }

    @Test
    public void askingForLocationInfoAsksForTheLocationPermission() {
        context.setAvailable(Feature.LOCATION_INFO.token(), Feature.MONITOR.token());
        runtime.send(new FeatureRequestMessage(Feature.LOCATION_INFO, true));
        idle();
        assertEquals(Permission.LOCATION, ((PermissionAction) actions.get(0)).getPermission());
    }

    @Test
    public void aDeviceWithoutTheMakersProtectedAppsScreenIsNotAskedToProtectTheApp() {
        assertFalse(context.isAvailable(Feature.PROTECTED_APP.token()));
    }

    @Test
    public void whereTheMakerProtectsAppsEachPermissionIsStillCheckedAtTheStart() throws Exception {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(ProtectedAppPlugin.PROTECTED_APPS.getComponent());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        assertTrue(context.isAvailable(Feature.PROTECTED_APP.token(), Permission.RECORD.token()));
    }

    @Test
    public void aBackgroundRequestWaitsForItsRequestTokenAndTheBackoff() {
        runtime.send(new PermissionRequestMessage(Permission.LOCATION, false));
        idle();
        assertTrue(actions.isEmpty());

        context.setAvailable(Permission.LOCATION.requestToken());
        for (int i = 0; i < 2; i++) {
            runtime.send(new PermissionRequestMessage(Permission.LOCATION, false));
            idle();
        }
        assertEquals(1, actions.size());
    }

    @Test
    public void theBatteryOptimisationIsAskedOnActivationWhileRequestedOnceWithinTheBackoff() {
        AppKit.onActivate();
        idle();
        assertTrue(actions.isEmpty());

        context.setAvailable(Permission.DOZE.requestToken());
        for (int i = 0; i < 2; i++) {
            AppKit.onActivate();
            idle();
        }
        assertEquals(Permission.DOZE, ((PermissionAction) actions.get(0)).getPermission());
        assertEquals(1, actions.size());
    }

    @Test
    public void anOutdatedAppIsPromptedUntilTheConfiguredVersionIsMet() {
        context.setConfiguration(Collections.singletonMap("app_version", "1.10"));
        context.setAvailable(Feature.APP_VERSION.token());
        idle();
        assertEquals(Feature.APP_VERSION, ((FeatureAction) actions.get(0)).getFeature());

        // "1.0" installed meets "1.0.0": no more prompts in the background, one when asked.
        context.setConfiguration(Collections.singletonMap("app_version", "1.0.0"));
        runtime.send(new FeatureRequestMessage(Feature.APP_VERSION, false));
        runtime.send(new FeatureRequestMessage(Feature.APP_VERSION, true));
        idle();
        assertEquals(2, actions.size());
    }

    @Test
    public void deviceInfoIsQueuedAsSessionPropertiesWithoutAnAdvertisingIdPlayServicesCannotGive() throws Exception {
        List<String> failures = new ArrayList<>();
        runtime.sendSynchronous(new AdvertisingIdMessage(), new AdvertisingIdMessage.Delegate() {
            @Override
            public void advertisingId(String advertisingId) {
                fail(advertisingId);
            }

            @Override
            public void failure(String reason) {
                failures.add(reason);
            }
        });
        assertEquals(1, failures.size());

        context.setAvailable("rest");
        idle();
        File[] files = new File(app.getFilesDir(), "property/session").listFiles();
        assertEquals(1, files.length);
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(files[0])) {
            properties.load(in);
        }
        assertEquals("1.0", properties.getProperty("device.app_version"));
        assertNull(properties.getProperty("device.advertising_id"));
    }

    public static class Plugins extends PluginLoader {
        @Override
        public Iterable<Class<? extends Plugin>> getPluginClasses() {
            // In the app's order: the protected-apps feature before the permissions.
            return Arrays.asList(Recorder.class, AdvertisingIdPlugin.class, ProtectedAppPlugin.class,
                    RecordPermissionPlugin.class, LocationPermission.class, UsageStatsPlugin.class, DozeAvailabilityPlugin.class,
                    LocationPlugin.class, AppVersionPlugin.class, DeviceInfoPlugin.class, PropertyWriterPlugin.class);
        }
    }

    /**
     * Holds a plugin context for the tests and keeps the messages that the plugins send out.
     */
    @MessageRegistration({ PermissionChangedMessage.class, ResumeMessage.class, StopMessage.class })
    public static class Recorder implements Plugin, MessageListener {
        static Recorder last;
        PluginContext context;
        final List<Permission> changed = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        public String[] getRequirements() {
            return new String[0];
        }

        @Override
        public void setContext(PluginContext context) {
            this.context = context;
            last = this;
        }

        @Override
        public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
            messages.add(message.name());
            if (PermissionChangedMessage.TYPE.is(message)) {
                changed.addAll(PermissionChangedMessage.TYPE.as(message).getPermissions());
            }
            return true;
        }
    }
}
