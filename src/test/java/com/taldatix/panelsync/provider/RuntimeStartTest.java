package com.taldatix.panelsync.provider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.message.ReadyMessage;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.state.SuspendedState;
import com.taldatix.panelsync.work.BackgroundWorker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanodor.appkit.AppKit;
import org.quanodor.appkit.AppKitBroadcastReceiver;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitService;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.provider.Provider;
import org.quanodor.appkit.spi.PluginLoader;
import org.quanodor.appkit.spi.ProviderLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The runtime as the app builds it, from the Application that the manifest names, with the real
 * providers, and a probe plugin in place of the app's plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeStartTest {

    private final MediaRewardsApplication app = MediaRewardsApplication.getInstance();

    @Before
    public void newRuntime() throws Exception {
        useLoaders(Plugins.class);
    }

    /**
     * A new runtime from the app's providers and the given plugins: AppKit keeps the loaders in a
     * static set, which outlives each test class.
     */
    public static void useLoaders(Class<? extends PluginLoader> plugins) throws Exception {
        dropRuntime();
        dropManifestLoaders();
        AppKit.registerLoaders(Providers.class, plugins);
    }

    /**
     * A test that lists its own providers and plugins takes the manifest's loaders out of this
     * test's package, since the runtime loads the manifest's first, and the app's plugins with them.
     */
    public static void dropManifestLoaders() {
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.remove(ProviderLoader.class.getName());
        metaData.remove(PluginLoader.class.getName());
    }

    /**
     * Each test has a new Application, but AppKit keeps its runtime in a static field.
     */
    private static void dropSharedRuntime() throws Exception {
        Field shared = AppKit.class.getDeclaredField("sharedRuntime");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /**
     * Drops the runtime and, as they are static too, the loaders.
     */
    public static void dropRuntime() throws Exception {
        dropSharedRuntime();
        Field loaders = AppKit.class.getDeclaredField("LOADERS");
        loaders.setAccessible(true);
        ((Collection<?>) loaders.get(null)).clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, and the REST calls' threads, until the condition holds.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("not in time", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
    }

    /**
     * The job scheduled for the plugin's timeout, or null.
     */
    public static JobInfo pendingTimeout(Class<? extends Plugin> plugin) {
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (plugin.getName().equals(job.getExtras().getString(AppKitService.BUNDLE_TARGET))) {
                return job;
            }
        }
        return null;
    }

    /**
     * Runs the plugin's pending scheduled timeout, as the job service would.
     */
    public static void fireTimeout(Class<? extends Plugin> plugin) {
        JobInfo job = pendingTimeout(plugin);
        assertNotNull(plugin.getSimpleName() + " has a timeout pending", job);
        Context app = RuntimeEnvironment.getApplication();
        new AppKitBroadcastReceiver().onReceive(app, AppKitService.toTimeoutIntent(app, job.getExtras()));
        idle();
    }

    private AppKitRuntime start() {
        AppKitRuntime runtime = AppKitRuntime.getRuntime(app);
        idle();
        return runtime;
    }

    @Test
    public void startsLockedAndEachProviderTypeHasAProvider() {
        AppKitRuntime runtime = start();
        assertTrue(LockedState.TYPE.is(runtime.getState()));
        assertEquals("1.0", runtime.getEnvironment().get("version"));

        PluginContext context = Probe.last.context;
        PreferencesProvider preferences = context.getProvider(PreferencesProvider.class);
        assertSame(preferences, context.getProvider(SyncSettings.class));
        assertSame(preferences, context.getProvider(AccountProvider.class));
        assertSame(preferences, context.getProvider(UserAttributeProvider.class));
        assertSame(context.getProvider(StorageDirectoryProvider.class), context.getProvider(StorageProvider.class));
        assertSame(context.getProvider(RestProvider.class), context.getProvider(PropertyProvider.class));
        assertSame(context.getProvider(RestProvider.class), context.getProvider(UploadProvider.class));
    }

    @Test
    public void configurationAndStateSurviveANewRuntime() throws Exception {
        start();
        PluginContext context = Probe.last.context;
        PreferencesProvider preferences = context.getProvider(PreferencesProvider.class);
        preferences.setCustomProperties(Collections.singletonMap("site", "licence"));
        preferences.setHeaders(Collections.singletonMap("site", "server"));
        context.setConfiguration(preferences.getConfiguration());
        context.changeState(LockedState.TYPE, new AuthenticatedState());
        idle();

        dropSharedRuntime();
        AppKitRuntime again = start();
        assertEquals("server", again.getConfiguration().get("site"));
        assertTrue(AuthenticatedState.TYPE.is(again.getState()));

        // Without the server's part the licence's value shows again.
        preferences.setHeaders(null);
        assertEquals("licence", preferences.getConfiguration().get("site"));
        assertFalse(preferences.hasUserConfiguration());
    }

    @Test
    public void aSuspensionKeepsItsEndAndACaptureComesBackInactive() throws Exception {
        start();
        Probe.last.context.changeState(LockedState.TYPE, new SuspendedState(1234L));
        idle();
        dropSharedRuntime();
        assertEquals(1234L, SuspendedState.TYPE.as(start().getState()).until());

        Probe.last.context.changeState(SuspendedState.TYPE, new ActiveState(true, false, false));
        idle();
        dropSharedRuntime();
        assertTrue(InactiveState.TYPE.is(start().getState()));
    }

    @Test
    public void aMessageAndATimeoutReachAPlugin() {
        AppKitRuntime runtime = start();
        runtime.send(new ReadyMessage());
        idle();
        assertEquals(1, Probe.last.messages);

        Probe.last.context.setTimeout(System.currentTimeMillis() + 60_000);
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        new AppKitBroadcastReceiver().onReceive(app, AppKitService.toTimeoutIntent(app, job.getExtras()));
        idle();
        assertEquals(1, Probe.last.timeouts);
    }

    @Test
    public void aTimeoutDoesNotWaitForTheDeviceToIdle() {
        start();
        for (boolean idle : new boolean[] {false, true}) {
            Probe.last.context.setTimeout(System.currentTimeMillis() + 60_000, idle);
            assertFalse(pendingTimeout(Probe.class).isRequireDeviceIdle());
        }
    }

    @Test
    public void aSuspendedQueueHoldsMessagesUntilResumed() {
        AppKitRuntime runtime = start();
        runtime.setSuspended(true);
        runtime.send(new ReadyMessage());
        idle();
        assertEquals(0, Probe.last.messages);

        runtime.setSuspended(false);
        idle();
        assertEquals(1, Probe.last.messages);
    }

    @Test
    public void workKeepsTheCpuAwakeUntilItHasRun() {
        start();
        BackgroundWorker worker = Probe.last.context.getProvider(PreferencesProvider.class).createWorkHandler();
        List<Runnable> queued = new ArrayList<>();
        worker.execute(() -> { }, queued::add);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // The callers' three names for the pair count on the same lock.
        worker.begin();
        worker.finishWork();
        assertTrue(wakeLock.isHeld());

        queued.get(0).run();
        assertFalse(wakeLock.isHeld());
        try {
            worker.execute(() -> { }, task -> {
                throw new RejectedExecutionException();
            });
            fail("a rejected task is reported");
        } catch (RejectedExecutionException expected) {
            assertFalse(wakeLock.isHeld());
        }
    }

    public static class Providers extends ProviderLoader {
        @Override
        public Iterable<Class<? extends Provider>> getProviderClasses() {
            // The app's providers, in ApplicationProviderLoader's order.
            return Arrays.asList(PreferencesProvider.class, MobileSyncProvider.class, SpeedTestProvider.class,
                    ProfileProvider.class, DiagnosticsProvider.class, StorageDirectoryProvider.class,
                    RestProvider.class, BlueDotProvider.class);
        }
    }

    public static class Plugins extends PluginLoader {
        @Override
        public Iterable<Class<? extends Plugin>> getPluginClasses() {
            return Collections.singletonList(Probe.class);
        }
    }

    @MessageRegistration(ReadyMessage.class)
    @TimeoutRegistration
    public static class Probe implements Plugin, MessageListener, TimeoutListener {
        static Probe last;
        PluginContext context;
        int messages;
        int timeouts;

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
            messages++;
            return false;
        }

        @Override
        public void onTimeout() {
            timeouts++;
        }
    }
}
