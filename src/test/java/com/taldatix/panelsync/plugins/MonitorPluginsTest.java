package com.taldatix.panelsync.plugins;

import static com.taldatix.panelsync.provider.RuntimeStartTest.fireTimeout;
import static com.taldatix.panelsync.provider.RuntimeStartTest.pendingTimeout;
import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.taldatix.mobilesync.AudioMatchingTest;
import com.taldatix.mobilesync.MobileSyncContext;
import com.taldatix.mobilesync.MobileSyncExtension;
import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.mobilesync.provider.AudioContext;
import com.taldatix.mobilesync.provider.ContextProvider;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.message.MonitorListenerMessage;
import com.taldatix.panelsync.message.ProfileChangedMessage;
import com.taldatix.panelsync.message.ProfileDowngradeMessage;
import com.taldatix.panelsync.message.ProfileUpgradeMessage;
import com.taldatix.panelsync.message.ResumeMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.message.SuspendMessage;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.provider.ProfileProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.SuspendedState;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.ForegroundService;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * Capture sessions through the monitor plugins with the real providers, the microphone replaced by
 * a tune played in real time. They begin behind the licence check: the test makes "mobile-sync"
 * available itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorPluginsTest {

    private final MediaRewardsApplication app = MediaRewardsApplication.getInstance();
    private Object listener;

    @Before
    @After
    public void reset() throws Exception {
        AudioPluginsTest.reset();
    }

    /** The runtime whose captures play tune 1 over and over, 50 ms every 10 ms, until stopped. */
    public static void liveRuntime(Application app) throws Exception {
        AudioMatchingTest.dropSharedRuntime(app);
        ContextProvider base = new MobileSyncContext(app);
        MobileSyncExtension.getRuntime(new ContextProvider.Builder(base).setAudioContext(new AudioContext.Wrapper(base) {
            @Override
            public AudioVisitor getAudioVisitor(int sampleRate, int channelMask, int format) {
                byte[] pcm = AudioMatchingTest.render(1, 0, 20000, sampleRate);
                return new AudioOverride() {
                    int position;

                    @Override
                    public int visit(byte[] data, int off, int len) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return -1;
                        }
                        int n = Math.min(Math.min(data.length - off, sampleRate / 10), pcm.length - position);
                        System.arraycopy(pcm, position, data, off, n);
                        position = (position + n) % pcm.length;
                        return n;
                    }

                    @Override
                    public void mark() {
                    }

                    @Override
                    public void drain() {
                    }

                    @Override
                    public void close() {
                    }
                };
            }
        }).build());
    }

    /** Production monitoring, signed in and calibrated, in the Inactive state. */
    @SafeVarargs
    private final PluginContext production(Map<String, String> configuration, Class<? extends Plugin>... plugins) throws Exception {
        liveRuntime(app);
        app.getSharedPreferences("PanelSyncSpeedTestFile", Context.MODE_PRIVATE).edit().putInt("time", 2000).commit();
        PluginContext context = AudioPluginsTest.start(plugins);
        PreferencesProvider account = context.getProvider(PreferencesProvider.class);
        account.setUserToken("user-1");
        account.setAccessToken("access1");
        context.setConfiguration(configuration);
        context.changeState(state -> true, new InactiveState());
        context.setAvailable("mobile-sync", "authenticated", "production", "user-configuration", "speed-test",
                Feature.MONITOR.token(), Permission.RECORD.token());
        AudioMatchingTest.await(() -> context.isAvailable("profile"));
        return context;
    }

    @Test
    public void startCapturesAFingerprintWhileTheForegroundServiceRunsAndStopReturnsToInactive() throws Exception {
        PluginContext context = production(new HashMap<>(), ProfileSelector.class, MonitorWorkPlugin.class,
                ForegroundServicePlugin.class, MonitorPlugin.class);
        context.setAvailable("foreground");
        context.send(new StartMessage());
        AudioMatchingTest.await(() -> ActiveState.TYPE.is(context.getState()));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.INTENT_ACTION_START_FOREGROUND_SERVICE, service.getAction());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The session's clock is the system's elapsed time, which only the test moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        context.send(new StopMessage());
        AudioMatchingTest.await(() -> InactiveState.TYPE.is(context.getState()));
        AudioMatchingTest.await(() -> AudioPluginsTest.Probe.last.report("monitor") != null);

        Map<String, ?> report = AudioPluginsTest.Probe.last.report("monitor");
        assertEquals(((ProfileProvider.ProfileEnum) context.getProvider(ProfileProvider.class).getOverrideProfile()).name(),
                report.get("profile"));
        File fingerprint = new File(context.getProvider(StorageDirectoryProvider.class).getMatchDir(), (String) report.get("file"));
        assertTrue(fingerprint.getName().startsWith("access1-"));
        assertTrue(((Number) report.get("duration")).longValue() >= 2000);

        MobileSyncSession reader = MobileSyncExtension.getRuntime(new MobileSyncContext(app)).createSession();
        List<Integer> duration = new CopyOnWriteArrayList<>();
        reader.readMedia(fingerprint, media -> duration.add(media.getDuration()));
        AudioMatchingTest.await(() -> !duration.isEmpty());
        assertTrue(duration.get(0) >= 1000);

        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void suspendStopsTheCaptureUntilItsTimeAndResumeReturnsToInactive() throws Exception {
        PluginContext context = production(new HashMap<>(), ProfileSelector.class, MonitorPlugin.class);
        context.send(new StartMessage());
        AudioMatchingTest.await(() -> ActiveState.TYPE.is(context.getState()));

        long until = System.currentTimeMillis() + 3600_000;
        context.send(new SuspendMessage(until));
        AudioMatchingTest.await(() -> SuspendedState.TYPE.is(context.getState()));
        assertEquals(until, SuspendedState.TYPE.as(context.getState()).until());
        context.send(new ResumeMessage());
        AudioMatchingTest.await(() -> InactiveState.TYPE.is(context.getState()));
    }

    @Test
    public void aStartInTheNightWindowIsRejectedForSleepAndRetriedAtTheWakeHour() throws Exception {
        Map<String, String> configuration = new HashMap<>();
        configuration.put("window_hibernate", "true");
        PluginContext context = production(configuration, ProfileSelector.class, SleepModePlugin.class, MonitorPlugin.class);
        context.send(new StartMessage());
        AudioMatchingTest.await(() -> !InactiveState.TYPE.as(context.getState()).getRejectReason().isEmpty());

        assertEquals(RejectReason.SLEEP, InactiveState.TYPE.as(context.getState()).getRejectReason().iterator().next());
        assertNotNull(pendingTimeout(SleepModePlugin.class));
    }

    @Test
    public void aPluggedHeadsetSwitchesTheStartToInternalCapture() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Map<String, String> configuration = new HashMap<>();
        configuration.put("internal_headset", "true");
        PluginContext context = AudioPluginsTest.start(HeadsetPlugin.class);
        context.setConfiguration(configuration);
        context.setAvailable("internal-headset");
        context.send(new StartMessage());
        AudioMatchingTest.await(() -> !AudioPluginsTest.Probe.last.messages.isEmpty());
        assertTrue(StartMessage.TYPE.as(AudioPluginsTest.Probe.last.messages.get(0)).isInternal());
    }

    @Test
    public void aHeadsetPluggedInDuringACaptureItSupportsLeavesTheCaptureRunning() throws Exception {
        // Headset with playback is not supported by default, headset alone is.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);
        PluginContext context = production(new HashMap<>(), ProfileSelector.class, MonitorStartPlugin.class, MonitorPlugin.class);
        context.send(new StartMessage());
        AudioMatchingTest.await(() -> InactiveState.TYPE.as(context.getState()).getRejectReason().contains(RejectReason.HEADSET));
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(false);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AudioMatchingTest.await(() -> ActiveState.TYPE.is(context.getState()));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        Thread.sleep(500);
        idle();
        assertTrue(ActiveState.TYPE.is(context.getState()));
        context.send(new StopMessage());
        AudioMatchingTest.await(() -> InactiveState.TYPE.is(context.getState()));
    }

    @Test
    public void aSpeedTestOfNoTimeCalibratesTheHighestCalibratedProfileNotTheAlwaysOnOne() {
        assertEquals(ProfileProvider.ProfileEnum.GALAXY, new ProfileProvider().calibrate(0, 4000f));
    }

    @Test
    public void profileSelectorStampsStartsAndStepsTheProfile() throws Exception {
        PluginContext context = production(new HashMap<>(), ProfileSelector.class);
        ProfileProvider profiles = context.getProvider(ProfileProvider.class);
        AudioMatchingTest.await(() -> !AudioPluginsTest.Probe.last.messages.isEmpty());
        assertTrue(ProfileChangedMessage.TYPE.is(AudioPluginsTest.Probe.last.messages.get(0)));
        context.send(new ProfileDowngradeMessage(true));
        AudioMatchingTest.await(() -> AudioPluginsTest.Probe.last.messages.size() == 2);
        context.send(new StartMessage());
        AudioMatchingTest.await(() -> AudioPluginsTest.Probe.last.messages.size() == 3);
        assertEquals(ProfileProvider.ProfileEnum.SINGULARITY, StartMessage.TYPE.as(AudioPluginsTest.Probe.last.messages.get(2)).getProfile());

        context.send(new ProfileUpgradeMessage(true));
        AudioMatchingTest.await(() -> AudioPluginsTest.Probe.last.messages.size() == 4);
        assertEquals(ProfileProvider.ProfileEnum.UNIVERSE, profiles.getOverrideProfile());
        assertEquals("low", context.getProvider(StorageDirectoryProvider.class).getMode());
    }

    @Test
    public void demoMonitorReportsALiveMatchToItsListener() throws Exception {
        liveRuntime(app);
        PluginContext context = AudioPluginsTest.start(ProfileSelector.class, DemoMonitorPlugin.class);
        Map<String, String> configuration = new HashMap<>();
        configuration.put("demo", "true");
        context.setConfiguration(configuration);
        List<String> matches = new CopyOnWriteArrayList<>();
        // Held here: the plugins hold their listeners weakly, as the screens hold theirs.
        listener = Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MonitorListenerMessage.Delegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("liveMatch")) matches.add((String) args[0]);
                    return method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : null;
                });
        context.send(new MonitorListenerMessage(), (MonitorListenerMessage.Delegate) listener);
        context.setAvailable("user-configuration", "speed-test");
        AudioMatchingTest.await(() -> context.isAvailable("profile"));
        File database = context.getProvider(StorageDirectoryProvider.class).getDatabaseDir();
        AudioMatchingTest.record(AudioMatchingTest.playbackRuntime(app).createSession(), new File(database, "ad-1.cas"), "ad-1", 1, 0, 20000);
        liveRuntime(app);

        context.changeState(state -> true, new InactiveState());
        context.setAvailable("mobile-sync", "demo", Feature.MONITOR.token(), Permission.RECORD.token());
        context.send(new StartMessage(true));
        AudioMatchingTest.await(() -> !matches.isEmpty());
        assertEquals("ad-1", matches.get(0));
        context.send(new StopMessage());
        AudioMatchingTest.await(() -> InactiveState.TYPE.is(context.getState()));
    }

    @Test
    public void productionStartsByItselfAndRetriesWhileRejectedButNotUnderManualStart() {
        PluginContext context = AudioPluginsTest.start(AutoStartPlugin.class);
        context.changeState(state -> true, new InactiveState());
        context.setAvailable("user-configuration", "production", Feature.MONITOR.token());
        AudioMatchingTest.await(() -> pendingTimeout(AutoStartPlugin.class) != null);
        fireTimeout(AutoStartPlugin.class);
        assertTrue(StartMessage.TYPE.is(AudioPluginsTest.Probe.last.messages.get(0)));
        assertNotNull(pendingTimeout(AutoStartPlugin.class));

        app.getSystemService(JobScheduler.class).cancelAll();
        context.setConfiguration(Collections.singletonMap("manual_start", "true"));
        context.changeState(state -> true, new InactiveState(EnumSet.of(RejectReason.OTHER)));
        idle();
        assertNull(pendingTimeout(AutoStartPlugin.class));
    }

    @Test
    public void aCaptureStoppedForAProfileChangeStartsAgainUnderTheNewProfile() throws Exception {
        PluginContext context = production(new HashMap<>(), ProfileSelector.class, MonitorStartPlugin.class,
                AutoStartPlugin.class, MonitorPlugin.class);
        context.send(new StartMessage());
        AudioMatchingTest.await(() -> ActiveState.TYPE.is(context.getState()));
        // Plugged in, the power profile asks for the always-on profile.
        context.send(new ProfileUpgradeMessage(true));
        AudioMatchingTest.await(() -> InactiveState.TYPE.is(context.getState()));
        fireTimeout(AutoStartPlugin.class);
        AudioMatchingTest.await(() -> ActiveState.TYPE.is(context.getState()));
        assertEquals(ProfileProvider.ProfileEnum.UNIVERSE, context.getProvider(ProfileProvider.class).getOverrideProfile());
    }

    @Test
    public void theForegroundAppSteersStartsThroughTheUsageStatistics() {
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        usage.addEvent("com.google.android.youtube", System.currentTimeMillis() - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        PluginContext context = AudioPluginsTest.start(AppActivityPlugin.class, InternalAppPlugin.class,
                AppFilterPlugin.class, ForegroundAppPlugin.class);
        context.setAvailable(Permission.APP_ACTIVITY.token(), Feature.APP_ACTIVITY_INFO.token(),
                Feature.INTERNAL_APP.token(), "fingerprint-app");
        context.send(new StartMessage());
        AudioMatchingTest.await(() -> starts().size() == 1);
        StartMessage start = starts().get(0);
        assertEquals("com.google.android.youtube", start.getInfo().get("app"));
        assertTrue(start.isInternal() && start.getRejectReason().isEmpty());

        usage.addEvent("com.whatsapp", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        context.send(new StartMessage());
        AudioMatchingTest.await(() -> starts().size() == 2);
        start = starts().get(1);
        assertEquals(EnumSet.of(RejectReason.OTHER), start.getRejectReason());
        assertFalse(start.isInternal());
    }

    private List<StartMessage> starts() {
        List<StartMessage> starts = new ArrayList<>();
        for (AppKitMessage<?> message : AudioPluginsTest.Probe.last.messages) {
            if (StartMessage.TYPE.is(message)) starts.add(StartMessage.TYPE.as(message));
        }
        return starts;
    }

    @Test
    public void appTrackingReportsTheTimeSpentInAnAppWhenAnotherComesToTheForeground() {
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        usage.addEvent("com.example.news", System.currentTimeMillis() - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        PluginContext context = AudioPluginsTest.start(AppActivityTracker.class, ForegroundAppPlugin.class);
        Map<String, String> configuration = new HashMap<>();
        configuration.put("app_activity.timeout", "5000");
        configuration.put("app_track.include", "com\\.example\\..*");
        context.setConfiguration(configuration);
        context.setAvailable(Permission.APP_ACTIVITY.token(), "app-track");
        AudioMatchingTest.await(() -> !AudioPluginsTest.Probe.last.messages.isEmpty());

        usage.addEvent("com.example.games", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AudioMatchingTest.await(() -> AudioPluginsTest.Probe.last.report("app") != null);
        assertEquals("com.example.news", AudioPluginsTest.Probe.last.report("app").get("package"));
        assertEquals(5000L, AudioPluginsTest.Probe.last.report("app").get("duration"));
    }
}
