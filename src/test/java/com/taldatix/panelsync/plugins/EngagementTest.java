package com.taldatix.panelsync.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;

import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.TimelineEvent;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.message.MOTDListenerMessage;
import com.taldatix.panelsync.message.NotificationListenerMessage;
import com.taldatix.panelsync.provider.RuntimeStartTest;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.state.SuspendedState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanodor.appkit.AppKit;
import org.quanodor.appkit.AppKitBroadcastReceiver;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitService;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.spi.PluginLoader;
import org.robolectric.RobolectricTestRunner;

/**
 * The engagement plugins in the runtime as the app builds it, with the real providers; a probe
 * plugin stands for the plugins that make requirements available.
 */
@RunWith(RobolectricTestRunner.class)
public class EngagementTest {

    private final MediaRewardsApplication app = MediaRewardsApplication.getInstance();
    private AppKitRuntime runtime;

    @Before
    public void start() throws Exception {
        Field shared = AppKit.class.getDeclaredField("sharedRuntime");
        shared.setAccessible(true);
        shared.set(null, null);
        AppKit.registerLoaders(RuntimeStartTest.Providers.class, Plugins.class);
        runtime = AppKitRuntime.getRuntime(app);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JobInfo pendingTimeout(Class<? extends Plugin> plugin) {
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (plugin.getName().equals(job.getExtras().getString(AppKitService.BUNDLE_TARGET))) {
                return job;
            }
        }
        return null;
    }

    /**
     * Runs the plugin's pending scheduled timeout, as the job service would.
     */
    private void fireTimeout(Class<? extends Plugin> plugin) {
        JobInfo job = pendingTimeout(plugin);
        assertNotNull(plugin.getSimpleName() + " has a timeout pending", job);
        new AppKitBroadcastReceiver().onReceive(app, AppKitService.toTimeoutIntent(app, job.getExtras()));
        idle();
    }

    @Test
    public void aNewListenerGetsTheFirstUpdates() {
        Listener listener = new Listener();
        runtime.send(new NotificationListenerMessage(), listener);
        idle();
        // NotificationPlugin, TimelinePlugin and RewardsPlugin each push their state on registering.
        assertEquals(Arrays.asList(false), listener.idle);
        assertNotNull(listener.events);
        assertNotNull(listener.multipliers);
    }

    @Test
    public void aLongSuspensionRaisesTheIdleNotification() {
        Listener listener = new Listener();
        runtime.send(new NotificationListenerMessage(), listener);
        idle();
        PluginContext context = Probe.last.context;
        context.changeState(LockedState.TYPE, new SuspendedState(0));
        idle();
        fireTimeout(NotificationPlugin.class);
        assertEquals(Arrays.asList(false, true), listener.idle);

        context.changeState(SuspendedState.TYPE, new InactiveState());
        idle();
        assertEquals(Arrays.asList(false, true, false), listener.idle);
    }

    @Test
    public void aSuspensionWithAnEndRaisesNoIdleNotification() {
        Listener listener = new Listener();
        runtime.send(new NotificationListenerMessage(), listener);
        idle();
        Probe.last.context.changeState(LockedState.TYPE, new SuspendedState(System.currentTimeMillis() + 60_000));
        idle();
        assertNull(pendingTimeout(NotificationPlugin.class));
        assertEquals(Arrays.asList(false), listener.idle);
    }

    @Test
    public void theMessageOfTheDayIsOfferedFromConfigurationUntilSeen() {
        List<String> shown = new ArrayList<>();
        List<Runnable> seen = new ArrayList<>();
        runtime.send(new MOTDListenerMessage(), (MOTDListenerMessage.Delegate) (title, body, alert, key, invoker) -> {
            shown.add(key + ":" + title + ":" + body + ":" + alert);
            seen.add(invoker);
        });
        idle();
        PluginContext context = Probe.last.context;
        context.setAvailable("motd", "user-configuration");
        Map<String, String> configuration = new HashMap<>();
        configuration.put("motd.keys", "welcome,news");
        configuration.put("motd.welcome.title", "Hello");
        configuration.put("motd.welcome.body", "Welcome aboard");
        configuration.put("motd.news.title", "News");
        configuration.put("motd.news.body", "Double points");
        configuration.put("motd.news.alert", "true");
        context.setConfiguration(configuration);
        idle();
        assertEquals(Arrays.asList("welcome:Hello:Welcome aboard:false"), shown);

        // Once seen, the next key is offered; a transient request answers only its own delegate.
        seen.get(0).run();
        idle();
        List<String> transientShown = new ArrayList<>();
        runtime.send(new MOTDListenerMessage(true),
                (MOTDListenerMessage.Delegate) (title, body, alert, key, invoker) -> transientShown.add(key));
        idle();
        assertEquals(Arrays.asList("news"), transientShown);
        assertEquals(1, shown.size());
    }

    static class Listener implements NotificationListenerMessage.Delegate {
        final List<Boolean> idle = new ArrayList<>();
        List<TimelineEvent> events;
        List<RewardsMultiplier> multipliers;

        @Override
        public void idleTimeout(boolean timedOut) {
            idle.add(timedOut);
        }

        @Override
        public void events(List<TimelineEvent> timelineEvents) {
            events = timelineEvents;
        }

        @Override
        public void multipliers(List<RewardsMultiplier> multipliers) {
            this.multipliers = multipliers;
        }
    }

    /**
     * The plugins in the order that the app's loader lists them.
     */
    public static class Plugins extends PluginLoader {
        @Override
        public Iterable<Class<? extends Plugin>> getPluginClasses() {
            return Arrays.asList(Probe.class, InviteRequestPlugin.class, InviteSecretPlugin.class,
                    NotificationPlugin.class, TimelinePollPlugin.class, TimelinePlugin.class,
                    TextPollingPlugin.class, TextSyncPlugin.class, InvitePlugin.class, MotdPlugin.class,
                    RewardsPlugin.class, SurveyPlugin.class);
        }
    }

    public static class Probe implements Plugin {
        static Probe last;
        PluginContext context;

        @Override
        public String[] getRequirements() {
            return new String[0];
        }

        @Override
        public void setContext(PluginContext context) {
            this.context = context;
            last = this;
        }
    }
}
