package com.taldatix.panelsync.plugins;

import static com.taldatix.panelsync.provider.RuntimeStartTest.fireTimeout;
import static com.taldatix.panelsync.provider.RuntimeStartTest.pendingTimeout;
import static com.taldatix.panelsync.provider.RuntimeStartTest.await;
import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.taldatix.panelsync.Action;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.FeatureAction;
import com.taldatix.panelsync.InviteStatus;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.Rewards;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.Survey;
import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.TextType;
import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.TimelineEvent;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.message.ActionListenerMessage;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.InviteRequestMessage;
import com.taldatix.panelsync.message.InviteSecretRequestMessage;
import com.taldatix.panelsync.message.InviteStatusMessage;
import com.taldatix.panelsync.message.MOTDListenerMessage;
import com.taldatix.panelsync.message.NotificationListenerMessage;
import com.taldatix.panelsync.message.PermissionChangedMessage;
import com.taldatix.panelsync.message.RewardsListenerMessage;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.message.SurveyReadMessage;
import com.taldatix.panelsync.message.TextReadMessage;
import com.taldatix.panelsync.message.TextWriteMessage;
import com.taldatix.panelsync.message.TimelineHistoryMessage;
import com.taldatix.panelsync.message.TimelineMessage;
import com.taldatix.panelsync.message.WakeUpListenerMessage;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.provider.RuntimeStartTest;
import com.taldatix.panelsync.rest.RestAuthenticationToken;
import com.taldatix.panelsync.server.PanelServer;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.state.SuspendedState;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.spi.PluginLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The engagement plugins in the runtime as the app builds it, with the real providers and the
 * stand-in server; a probe plugin stands for the plugins that make requirements available and
 * apply multipliers.
 */
@RunWith(RobolectricTestRunner.class)
public class EngagementTest {

    private final MediaRewardsApplication app = MediaRewardsApplication.getInstance();
    private AppKitRuntime runtime;
    private PanelServer server;
    private PanelServer.Account account;
    private final List<Object> listeners = new ArrayList<>();

    @Before
    public void start() throws Exception {
        RuntimeStartTest.useLoaders(Plugins.class);
        runtime = AppKitRuntime.getRuntime(app);
        idle();
    }

    /** The plugins hold their listeners weakly: the test's are held here. */
    private <T> T hold(T listener) {
        listeners.add(listener);
        return listener;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Adds the pairs to the runtime's configuration.
     */
    private void configure(String... pairs) {
        Map<String, String> configuration = new HashMap<>(runtime.getConfiguration());
        for (int i = 0; i < pairs.length; i += 2) {
            configuration.put(pairs[i], pairs[i + 1]);
        }
        Probe.last.context.setConfiguration(configuration);
        idle();
    }

    /**
     * Signs in at the stand-in as AuthPlugin leaves it: site and access token in the REST
     * provider, "rest" and "authenticated" available; the configuration has no sleep window.
     */
    private PluginContext signIn() throws IOException {
        server = new PanelServer(0, new File("target"));
        PluginContext context = Probe.last.context;
        RestProvider rest = context.getProvider(RestProvider.class);
        String site = server.url() + "/panel";
        String userToken = rest.requestTrustedUserToken("nl", "device", "panel@example.org", "en", site).getToken();
        account = server.account("panel@example.org");
        rest.setSiteUrl(site);
        rest.setAuthToken(new RestAuthenticationToken(rest.requestSessionToken(userToken, site).getAccessToken()));
        configure("window_sleep_hour", "0", "window_wake_hour", "0");
        context.setAvailable("rest", "authenticated", "user-configuration");
        idle();
        return context;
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
        // The app's NotificationDelegate, which the manifest's delegate loader starts, posts it.
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_idle_timeout_title),
                posted.extras.getString(Notification.EXTRA_TITLE));

        context.changeState(SuspendedState.TYPE, new InactiveState());
        idle();
        assertEquals(Arrays.asList(false, true, false), listener.idle);
        assertEquals(0, notifications.size());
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
    public void pollingSkipsTheSleepWindowButKeepsItsSchedule() {
        configure("window_hibernate", "true");
        Probe.last.context.setAvailable("authenticated", "user-configuration");
        idle();
        assertTrue(Probe.last.polls.isEmpty());

        configure("window_hibernate", "false", "window_sleep_hour", "0", "window_wake_hour", "0");
        fireTimeout(TextPollingPlugin.class);
        fireTimeout(TimelinePollPlugin.class);
        assertEquals(Arrays.asList("TextRead", "Timeline"), Probe.last.polls);
    }

    @Test
    public void theMessageOfTheDayIsOfferedFromConfigurationUntilSeen() {
        List<String> shown = new ArrayList<>();
        List<Runnable> seen = new ArrayList<>();
        runtime.send(new MOTDListenerMessage(), hold((MOTDListenerMessage.Delegate) (title, body, alert, key, invoker) -> {
            shown.add(key + ":" + title + ":" + body + ":" + alert);
            seen.add(invoker);
        }));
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

    @Test
    public void theScoreIsReadPointsAccrueWithTheMultiplierAndAreWritten() throws Exception {
        PluginContext context = signIn();
        account.scores.put(1L, 100);
        configure("score.rate", "1", "score.write_threshold", "0", "multiplier.monitor", "2");
        Probe.last.multiplier = new RewardsMultiplier(Feature.MONITOR, 2, true);
        List<Rewards> rewards = new ArrayList<>();
        runtime.send(new RewardsListenerMessage(), hold((RewardsListenerMessage.Delegate) rewards::add));
        idle();
        // The first update reaches the new listener, before anything is scored.
        assertEquals(1, rewards.size());
        assertEquals(Integer.valueOf(0), rewards.get(0).getScore());

        AppKit.onActivate();
        context.setAvailable("ready", "rewards", "time-synced");
        // Points accrue from the time monitoring is seen.
        context.changeState(LockedState.TYPE, new ActiveState(false, false, false));
        PreferencesProvider store = context.getProvider(PreferencesProvider.class);
        await(() -> store.getScore() == 100);

        // Five seconds at one point a second, doubled by the monitoring multiplier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        Rewards last = rewards.get(rewards.size() - 1);
        assertEquals(Integer.valueOf(110), last.getScore());
        assertEquals(Feature.MONITOR, last.getMultipliers().get(0).getFeature());
        // Written for the score period; the written part is kept apart from the confirmed score.
        await(() -> account.scores.containsValue(10) && store.getWrittenScore() == 10);

        // A permission change issues the rewards again.
        int updates = rewards.size();
        runtime.send(new PermissionChangedMessage(Permission.RECORD));
        idle();
        assertEquals(updates + 1, rewards.size());
    }

    @Test
    public void theWakeUpReminderTellsTheScoreAtTheWakeHour() throws Exception {
        PluginContext context = signIn();
        account.scores.put(1L, 120);
        List<Integer> scores = new ArrayList<>();
        WakeUpListenerMessage.Delegate wakeUp = (score, startOfDayScore, hasPermission) -> scores.add(score);
        runtime.send(new WakeUpListenerMessage(), hold(wakeUp));
        AppKit.onActivate();
        context.setAvailable("ready", "rewards", "time-synced", "wakeup");
        PreferencesProvider store = context.getProvider(PreferencesProvider.class);
        await(() -> store.getScore() == 120);
        // The score read reaches the listeners with the next rewards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        fireTimeout(WakeUpPlugin.class);
        assertEquals(Arrays.asList(120), scores);
    }

    @Test
    public void inviteStatusAnInviteSentAndTheInviteSecret() throws Exception {
        signIn();
        List<String> replies = new ArrayList<>();
        runtime.send(new InviteRequestMessage("friend@example.org"), new InviteRequestMessage.Delegate() {
            @Override
            public void inviteRequested() {
                replies.add("requested");
            }

            @Override
            public void failure(String message) {
                replies.add(message);
            }
        });
        await(() -> !replies.isEmpty());
        assertEquals(Arrays.asList("requested"), replies);
        // InvitePlugin sees the request too and refreshes the status half a minute later.
        assertTrue(pendingTimeout(InvitePlugin.class).getMinLatencyMillis() <= 30_000);

        InviteStatus status = inviteStatus();
        assertEquals(1, status.getInvites().size());
        assertEquals(Integer.valueOf(4), status.getInvitesLeft());

        List<String> secrets = new ArrayList<>();
        runtime.send(new InviteSecretRequestMessage(), new InviteSecretRequestMessage.Delegate() {
            @Override
            public void inviteSecret(String secret) {
                secrets.add(secret);
            }

            @Override
            public void failure(String message) {
                fail(message);
            }
        });
        await(() -> !secrets.isEmpty());
        assertTrue(server.acquisitionTokens.containsKey(secrets.get(0)));
    }

    /**
     * Asks InvitePlugin for a fresh status, which it also keeps for synchronous requests.
     */
    private InviteStatus inviteStatus() throws InterruptedException {
        List<InviteStatus> status = new ArrayList<>();
        runtime.send(new InviteStatusMessage(), new InviteStatusMessage.Delegate() {
            @Override
            public void inviteStatus(InviteStatus inviteStatus) {
                status.add(inviteStatus);
            }

            @Override
            public void failure(String message) {
                fail(message);
            }
        });
        await(() -> !status.isEmpty());
        return status.get(0);
    }

    @Test
    public void anAcceptedInviteAddsTheInviteMultiplierWhileMonitoringCounts() throws Exception {
        PluginContext context = signIn();
        configure("invite.user_info_required", "false", "multiplier.invite", "3");
        server.newAccount(account.site, "friend@example.org", account);
        assertNotNull(inviteStatus().getInvites().get(0).getAcceptTimestamp());
        Probe.last.multiplier = new RewardsMultiplier(Feature.MONITOR, 1, true);
        context.setAvailable(Feature.INVITE.token());
        List<Rewards> rewards = new ArrayList<>();
        runtime.send(new RewardsListenerMessage(), hold((RewardsListenerMessage.Delegate) rewards::add));
        idle();
        RewardsMultiplier invite = rewards.get(0).getMultipliers().get(1);
        assertEquals(Feature.INVITE, invite.getFeature());
        assertEquals(3, invite.getRate(), 0);
        assertTrue(invite.isActive());
    }

    @Test
    public void anInviteAcceptedWithinTheStackedTimeExtendsTheMultiplier() throws Exception {
        PluginContext context = signIn();
        configure("invite.user_info_required", "false", "invite.multiplier_time", "3600000");
        // Accepted 2.2, 1.7 and 1.1 hours ago: the first two stack to 2 hours, which the third
        // extends to 3, so the multiplier runs for 0.8 hours more.
        long now = Time.instance().now();
        for (long ago : new long[] {7_920_000, 6_120_000, 3_960_000}) {
            JsonObject invite = new JsonObject();
            invite.addProperty("open", false);
            invite.addProperty("acceptTimestamp", Instant.ofEpochMilli(now - ago).toString());
            account.invites.add(invite);
        }
        assertEquals(3, inviteStatus().getInvites().size());
        Probe.last.multiplier = new RewardsMultiplier(Feature.MONITOR, 1, true);
        context.setAvailable(Feature.INVITE.token());
        List<Rewards> rewards = new ArrayList<>();
        runtime.send(new RewardsListenerMessage(), hold((RewardsListenerMessage.Delegate) rewards::add));
        idle();
        assertTrue(rewards.get(0).getMultipliers().get(1).isActive());
    }

    @Test
    public void theInvitePromptStopsOnceAnInviteIsRequested() throws Exception {
        PluginContext context = signIn();
        configure("invite.user_info_required", "false");
        assertTrue(inviteStatus().getInvites().isEmpty());
        List<Action> asked = new ArrayList<>();
        runtime.send(new ActionListenerMessage(), hold((ActionListenerMessage.Delegate) (action, user) -> asked.add(action)));
        idle();
        // Without invites, the prompt is raised in the background.
        context.setAvailable(Feature.INVITE.token());
        idle();
        assertEquals(Feature.INVITE, ((FeatureAction) asked.get(0)).getFeature());

        runtime.send(new InviteRequestMessage("friend@example.org"));
        runtime.send(new FeatureRequestMessage(Feature.INVITE, true));
        idle();
        assertEquals(1, asked.size());
    }

    @Test
    public void textsAreReadByPollingWrittenAndTheirSeenStateSynced() throws Exception {
        Listener listener = new Listener();
        runtime.send(new NotificationListenerMessage(), listener);
        idle();
        signIn();
        JsonObject welcome = server.message(account, true, "Welcome", 1);
        fireTimeout(TextPollingPlugin.class);
        await(() -> listener.texts != null && listener.texts.size() == 1);
        Text text = listener.texts.get(0);
        assertTrue(text.isInbound() && text.isNew());

        text.setNew(false);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> !welcome.get("newFlag").getAsBoolean());

        List<Text> wrote = new ArrayList<>();
        runtime.send(new TextWriteMessage("Thanks", TextType.TEXT_TYPE_MESSAGE), new TextWriteMessage.Delegate() {
            @Override
            public void wrote(Text written) {
                wrote.add(written);
            }

            @Override
            public void failure(Text failed, String reason) {
                fail(reason);
            }
        });
        await(() -> wrote.size() == 1);
        fireTimeout(TextPollingPlugin.class);
        await(() -> listener.texts.size() == 2);
        assertEquals("Thanks", listener.texts.get(0).getBody());
    }

    @Test
    public void theTimelineAndItsHistoryArePolled() throws Exception {
        Listener listener = new Listener();
        runtime.send(new NotificationListenerMessage(), listener);
        idle();
        signIn();
        JsonObject fields = new JsonObject();
        fields.addProperty("title", "Double points");
        long id = server.event(account, fields).get("id").getAsLong();
        fireTimeout(TimelinePollPlugin.class);
        await(() -> listener.events.size() == 1);

        fields.addProperty("id", id);
        fields.addProperty("title", "Double points all week");
        JsonObject second = server.event(account, fields);
        fireTimeout(TimelinePollPlugin.class);
        await(() -> listener.events.get(0).getVersion() == 2);
        assertEquals("Double points all week", listener.events.get(0).getTitle());

        listener.events.get(0).setNew(false);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> !second.get("newFlag").getAsBoolean());

        List<TimelineEvent> history = new ArrayList<>();
        runtime.send(new TimelineHistoryMessage(id), new TimelineHistoryMessage.Delegate() {
            @Override
            public void read(List<TimelineEvent> events) {
                history.addAll(events);
            }

            @Override
            public void failure(String reason) {
                fail(reason);
            }
        });
        await(() -> history.size() == 2);
    }

    @Test
    public void anEventWithoutAStartDateIsListedLast() throws Exception {
        Listener listener = new Listener();
        runtime.send(new NotificationListenerMessage(), listener);
        idle();
        signIn();
        JsonObject fields = new JsonObject();
        fields.addProperty("title", "Dated");
        server.event(account, fields);
        fields.addProperty("title", "Undated");
        fields.add("eventTimestamp", JsonNull.INSTANCE);
        server.event(account, fields);
        fireTimeout(TimelinePollPlugin.class);
        await(() -> listener.events != null && listener.events.size() == 2);
        assertEquals("Undated", listener.events.get(1).getTitle());
    }

    @Test
    public void aSurveyIsRead() throws Exception {
        signIn();
        server.surveys.put(7, "ask()");
        List<Survey> surveys = new ArrayList<>();
        runtime.send(new SurveyReadMessage(7), new SurveyReadMessage.Delegate() {
            @Override
            public void read(Survey survey) {
                surveys.add(survey);
            }

            @Override
            public void failure(String reason) {
                fail(reason);
            }
        });
        await(() -> !surveys.isEmpty());
        assertEquals("ask()", surveys.get(0).getScript());
    }

    static class Listener implements NotificationListenerMessage.Delegate {
        final List<Boolean> idle = new ArrayList<>();
        List<Text> texts;
        List<TimelineEvent> events;
        List<RewardsMultiplier> multipliers;

        @Override
        public void idleTimeout(boolean timedOut) {
            idle.add(timedOut);
        }

        @Override
        public void texts(List<Text> messages) {
            texts = messages;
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
                    NotificationPlugin.class, RewardsInvitePlugin.class, WakeUpPlugin.class, TimelinePollPlugin.class, TimelinePlugin.class,
                    TextPollingPlugin.class, TextSyncPlugin.class, InvitePlugin.class, MotdPlugin.class,
                    RewardsPlugin.class, SurveyPlugin.class);
        }
    }

    @MessageRegistration(lifecycle = RegistrationLifecycle.CREATE,
                         value = {RewardsMessage.class, TextReadMessage.class, TimelineMessage.class})
    public static class Probe implements Plugin, MessageListener {
        static Probe last;
        PluginContext context;
        RewardsMultiplier multiplier;
        final List<String> polls = new ArrayList<>();

        @Override
        public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
            if (!RewardsMessage.TYPE.is(message)) {
                polls.add(message.name());
            } else if (multiplier != null) {
                RewardsMessage.TYPE.as(message).apply(multiplier);
            }
            return true;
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
    }
}
