package com.taldatix.panelsync.plugins;

import static com.taldatix.panelsync.provider.RuntimeStartTest.fireTimeout;
import static com.taldatix.panelsync.provider.RuntimeStartTest.pendingTimeout;
import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;

import com.taldatix.panelsync.DiagnosticsType;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.message.DebugListenerMessage;
import com.taldatix.panelsync.message.DiagnosticsMessage;
import com.taldatix.panelsync.message.MailMessage;
import com.taldatix.panelsync.provider.RuntimeStartTest;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.state.SuspendedState;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitService;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.spi.PluginLoader;
import org.robolectric.RobolectricTestRunner;

/**
 * The debug log, the log mail, diagnostics, the clean-up of old folders, and the timers that keep
 * a capture going: resume after a timed suspension and wake-ups through Doze.
 */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {

    private final MediaRewardsApplication app = MediaRewardsApplication.getInstance();
    private final List<String> debugLines = new ArrayList<>();
    private final DebugListenerMessage.Delegate debugListener = debugLines::add;
    private AppKitRuntime runtime;
    private PluginContext context;

    @Before
    public void start() throws Exception {
        RuntimeStartTest.useLoaders(Plugins.class);
        runtime = AppKitRuntime.getRuntime(app);
        idle();
        context = PermissionFeatureTest.Recorder.last.context;
    }

    @Test
    public void whileDebuggingEventsAreLoggedToAFileAndTheDebugListenerAndTheLogCanBeMailed() throws Exception {
        runtime.send(new MailMessage());
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(app.getFilesDir(), "log").exists());

        context.setAvailable("debug");
        runtime.send(new DebugListenerMessage(), debugListener);
        runtime.send(new MailMessage());
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals(1, debugLines.stream().filter(line -> line.contains("onMessage(Mail()")).count());
        File[] logs = new File(app.getFilesDir(), "log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("onMessage(Mail()"));
    }

    @Test
    public void aTimedSuspensionResumesOnceItsEndHasPassed() throws Exception {
        context.changeState(LockedState.TYPE, new SuspendedState(System.currentTimeMillis() + 1000));
        idle();
        fireTimeout(SuspensionPlugin.class);
        assertFalse(PermissionFeatureTest.Recorder.last.messages.contains("Resume"));

        Thread.sleep(1000);
        fireTimeout(SuspensionPlugin.class);
        assertTrue(PermissionFeatureTest.Recorder.last.messages.contains("Resume"));
    }

    @Test
    public void anActiveCaptureWakesThroughDoze() {
        context.setAvailable("production", Feature.MONITOR.token(), "doze-wake");
        context.changeState(LockedState.TYPE, new ActiveState(false, false, false));
        idle();
        fireTimeout(DozeWakeupPlugin.class);
        assertEquals(AppKitService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(pendingTimeout(DozeWakeupPlugin.class));
    }

    @Test
    public void aDiagnosticsReportIsQueuedAsAReportFile() throws Exception {
        context.setConfiguration(Collections.singletonMap("diagnostics", "true"));
        runtime.send(new DiagnosticsMessage(EnumSet.of(DiagnosticsType.BATTERY)));
        idle();
        File report = null;
        for (File file : new File(app.getFilesDir(), "report").listFiles()) {
            if (file.getName().startsWith("diagnostics-")) {
                assertNull(report);
                report = file;
            }
        }
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(report)) {
            properties.load(in);
        }
        assertEquals("android", properties.getProperty("platform"));
        assertNotNull(properties.getProperty("batteryLevel"));
    }

    @Test
    public void oldDateFoldersAreCleanedOnlyWhileCharging() {
        context.getProvider(StorageDirectoryProvider.class).setMode("low");
        File old = new File(app.getFilesDir(), "match/low/20200101");
        File oldReport = new File(app.getFilesDir(), "report/20200101");
        File recent = new File(app.getFilesDir(), "report/"
                + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
        assertTrue(old.mkdirs() && oldReport.mkdirs() && recent.mkdirs());
        context.setConfiguration(Collections.singletonMap("cleanup_days", "3"));
        context.setAvailable("cleanup", "user-configuration", "profile");
        idle();
        assertTrue(old.exists());
        assertNotNull(pendingTimeout(CleanupPlugin.class));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        fireTimeout(CleanupPlugin.class);
        assertFalse(old.exists() || oldReport.exists());
        assertTrue(recent.exists());
    }

    public static class Plugins extends PluginLoader {
        @Override
        public Iterable<Class<? extends Plugin>> getPluginClasses() {
            return Arrays.asList(PermissionFeatureTest.Recorder.class, DebugPlugin.class, FileLogger.class,
                    MailPlugin.class, SuspensionPlugin.class, DozeWakeupPlugin.class, CleanupPlugin.class,
                    DiagnosticsPlugin.class, ReportFilePlugin.class);
        }
    }
}
