package com.taldatix.panelsync.plugins;

import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.BatteryManager;

import com.taldatix.mobilesync.AudioMatchingTest;
import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.message.AppActivityChangedMessage;
import com.taldatix.panelsync.message.DownloadMessage;
import com.taldatix.panelsync.message.FileMessage;
import com.taldatix.panelsync.message.MatchMessage;
import com.taldatix.panelsync.message.ProfileChangedMessage;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.MobileSyncProvider;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.provider.ProfileProvider;
import com.taldatix.panelsync.provider.RuntimeStartTest;
import com.taldatix.panelsync.provider.SpeedTestProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.LockedState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.After;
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
import org.quanodor.appkit.provider.Provider;
import org.quanodor.appkit.spi.PluginLoader;
import org.quanodor.appkit.spi.ProviderLoader;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio plugins in the runtime as the app builds it, with the real providers. The licence is
 * refused; the matching test begins behind that check by making "mobile-sync" available itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPluginsTest {

    private static List<Class<? extends Plugin>> plugins;
    private final MediaRewardsApplication app = MediaRewardsApplication.getInstance();

    @Before
    @After
    public void dropRuntimesAndLoaders() throws Exception {
        reset();
    }

    /** Drops the runtimes and loaders of the test before, so each test starts its own. */
    static void reset() throws Exception {
        RuntimeStartTest.dropManifestLoaders();
        AudioMatchingTest.dropSharedRuntime(MediaRewardsApplication.getInstance());
        RuntimeStartTest.dropRuntime();
    }

    /** Starts the runtime with the app's providers and the given plugins, followed by the probe. */
    @SafeVarargs
    static PluginContext start(Class<? extends Plugin>... classes) {
        plugins = new ArrayList<>(Arrays.asList(classes));
        plugins.add(Probe.class);
        AppKit.registerLoaders(Providers.class, Plugins.class);
        AppKitRuntime.getRuntime(MediaRewardsApplication.getInstance());
        AudioMatchingTest.await(() -> true);
        return Probe.last.context;
    }

    @Test
    public void licenceIsRefusedRetriedLaterAndMobileSyncStaysUnavailable() throws Exception {
        AudioMatchingTest.playbackRuntime(app);
        PluginContext context = start(LicenseLoader.class);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        AudioMatchingTest.await(() -> !jobs.getAllPendingJobs().isEmpty());

        JobInfo retry = jobs.getAllPendingJobs().get(0);
        assertEquals(LicenseLoader.class.getName(), retry.getExtras().getString("appkit.bundle.TARGET"));
        assertTrue(retry.getMinLatencyMillis() > 50_000);
        assertFalse(context.isAvailable("mobile-sync"));
        assertFalse(context.getProvider(MobileSyncProvider.class).createRuntime().isConfigured());
    }

    @Test
    public void matchingPluginMatchesCapturedFilesAndReportsEachMatch() throws Exception {
        MobileSyncSession recorder = AudioMatchingTest.playbackRuntime(app).createSession();
        PluginContext context = start(MatchingPlugin.class);
        StorageDirectoryProvider storage = context.getProvider(StorageDirectoryProvider.class);
        AudioMatchingTest.record(recorder, new File(storage.getDatabaseDir(), "ad-1.cas"), "ad-1", 1, 0, 20000);
        AudioMatchingTest.record(recorder, new File(storage.getDatabaseDir(), "ad-2.cas"), "ad-2", 2, 0, 20000);
        File capture = AudioMatchingTest.record(recorder, new File(storage.getMatchDir(), "panel-1000-13000.cas"), "panel", 1, 4000, 16000);

        context.getProvider(ProfileProvider.class).setOverrideProfile(ProfileProvider.ProfileEnum.MOLECULE);
        context.setAvailable("mobile-sync", "profile", "production", Feature.MONITOR.token());
        context.send(new MatchMessage());
        AudioMatchingTest.await(() -> Probe.last.report("analysis") != null);

        Map<String, ?> match = Probe.last.report("match");
        assertEquals("ad-1", match.get("reference"));
        assertEquals(4000, ((Number) match.get("firstFrame")).intValue() - ((Number) match.get("firstSampleFrame")).intValue(), 16);
        assertEquals(1000L + ((Number) match.get("firstSampleFrame")).intValue(), match.get("matchTimestamp"));
        assertEquals(1, Probe.last.count("match"));
        assertFalse(capture.exists());

        // The next run reuses the saved database.
        AudioMatchingTest.record(recorder, new File(storage.getMatchDir(), "panel-2000-9000.cas"), "panel", 2, 1000, 8000);
        long saved = new File(storage.getDatabaseDir(), "database.cad").lastModified();
        context.send(new MatchMessage());
        AudioMatchingTest.await(() -> Probe.last.count("analysis") == 2);
        assertEquals(2, Probe.last.count("match"));
        assertEquals(saved, new File(storage.getDatabaseDir(), "database.cad").lastModified());
    }

    @Test
    public void fileMatchPluginMatchesAFileAgainstTheReferencesOfItsDay() throws Exception {
        MobileSyncSession recorder = AudioMatchingTest.playbackRuntime(app).createSession();
        PluginContext context = start(FileMatchPlugin.class);
        StorageDirectoryProvider storage = context.getProvider(StorageDirectoryProvider.class);
        AudioMatchingTest.record(recorder, new File(storage.getDatabaseFile("20261217"), "ad-2.cas"), "ad-2", 2, 0, 20000);
        File capture = AudioMatchingTest.record(recorder, new File(storage.getMatchFile("20261217"), "panel.cas"), "panel", 2, 9000, 15000);

        context.setAvailable("mobile-sync", "profile", "production", Feature.MONITOR.token());
        context.send(new FileMessage(capture));
        AudioMatchingTest.await(() -> Probe.last.report("match") != null);
        assertEquals("ad-2", Probe.last.report("match").get("reference"));
    }

    @Test
    public void twoReferencesArrivingTogetherAreEachMatchedOnceInTheirOwnRun() throws Exception {
        MobileSyncSession recorder = AudioMatchingTest.playbackRuntime(app).createSession();
        PluginContext context = start(FileMatchPlugin.class);
        StorageDirectoryProvider storage = context.getProvider(StorageDirectoryProvider.class);
        List<File> references = new ArrayList<>();
        for (int tune = 1; tune <= 2; tune++) {
            references.add(AudioMatchingTest.record(recorder, new File(storage.getDatabaseFile("20261217"), "ad-" + tune + ".cas"), "ad-" + tune, tune, 0, 20000));
            AudioMatchingTest.record(recorder, new File(storage.getMatchFile("20261217"), "panel-" + tune + ".cas"), "panel", tune, 4000, 12000);
        }

        context.setAvailable("mobile-sync", "profile", "production", Feature.MONITOR.token());
        context.send(new FileMessage(references));
        AudioMatchingTest.await(() -> Probe.last.count("match") == 2);
        Set<Object> matched = new HashSet<>();
        for (AppKitMessage<?> message : Probe.last.messages) {
            if (ReportMessage.TYPE.is(message)) matched.add(ReportMessage.TYPE.as(message).getData().get("reference"));
        }
        assertEquals(new HashSet<>(Arrays.asList("ad-1", "ad-2")), matched);
    }

    @Test
    public void matchSchedulerAsksForAMatchWhileCharging() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        PluginContext context = start(MatchScheduler.class);
        context.changeState(LockedState.TYPE, new AuthenticatedState());
        context.setAvailable("mobile-sync", "profile", "production", Feature.MONITOR.token());
        AudioMatchingTest.await(() -> !Probe.last.messages.isEmpty());
        assertTrue(MatchMessage.TYPE.is(Probe.last.messages.get(0)));
    }

    @Test
    public void speedTestPluginTimesTheGeneratorOnItsRecordingAndReportsIt() throws Exception {
        PluginContext context = start(SpeedTestPlugin.class);
        context.setAvailable("mobile-sync", "runtime-configuration", Permission.RECORD.token());
        AudioMatchingTest.await(() -> Probe.last.report("diagnostics") != null);

        assertEquals(context.getProvider(SpeedTestProvider.class).getSavedTime(), Probe.last.report("diagnostics").get("speedtestTime"));
        assertTrue(context.isAvailable("speed-test"));
    }

    @Test
    public void profileSyncPluginDownloadsTheReferencesOfTheProfilesMode() {
        PluginContext context = start(ProfileSyncPlugin.class);
        context.getProvider(ProfileProvider.class).setOverrideProfile(ProfileProvider.ProfileEnum.MOLECULE);
        Map<String, String> configuration = new HashMap<>();
        configuration.put("site", "https://site.test");
        configuration.put("download_days", "2");
        configuration.put("download.database.{date}", "{site}/{project}/{mode}/{date}.cas");
        context.setConfiguration(configuration);
        context.setAvailable("authenticated", "user-configuration", "profile");
        AudioMatchingTest.await(() -> Probe.last.messages.size() == 2);

        DownloadMessage today = DownloadMessage.TYPE.as(Probe.last.messages.get(0));
        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        assertEquals("https://site.test/generic/low/" + date + ".cas", today.getUrl().toString());
        assertEquals(new File(app.getFilesDir(), "database/" + date), today.getTargetDirectory());
    }

    public static class Providers extends ProviderLoader {
        @Override
        public Iterable<Class<? extends Provider>> getProviderClasses() {
            return Arrays.asList(PreferencesProvider.class, MobileSyncProvider.class, SpeedTestProvider.class,
                    ProfileProvider.class, DiagnosticsProvider.class, StorageDirectoryProvider.class);
        }
    }

    public static class Plugins extends PluginLoader {
        @Override
        public Iterable<Class<? extends Plugin>> getPluginClasses() {
            return plugins;
        }
    }

    @MessageRegistration({ReportMessage.class, MatchMessage.class, DownloadMessage.class, StartMessage.class,
            ProfileChangedMessage.class, AppActivityChangedMessage.class})
    public static class Probe implements Plugin, MessageListener {
        static Probe last;
        PluginContext context;
        final List<AppKitMessage<?>> messages = new ArrayList<>();

        Map<String, ?> report(String category) {
            for (AppKitMessage<?> message : messages) {
                ReportMessage report = ReportMessage.TYPE.as(message);
                if (report != null && report.getCategory().equals(category)) return report.getData();
            }
            return null;
        }

        int count(String category) {
            int count = 0;
            for (AppKitMessage<?> message : messages) {
                ReportMessage report = ReportMessage.TYPE.as(message);
                if (report != null && report.getCategory().equals(category)) count++;
            }
            return count;
        }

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
            messages.add(message);
            return true;
        }
    }
}
