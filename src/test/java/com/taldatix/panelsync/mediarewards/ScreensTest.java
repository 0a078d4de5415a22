package com.taldatix.panelsync.mediarewards;

import static com.taldatix.panelsync.provider.RuntimeStartTest.await;
import static com.taldatix.panelsync.provider.RuntimeStartTest.dropRuntime;
import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.taldatix.panelsync.Action;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.PermissionAction;
import com.taldatix.panelsync.mediarewards.activity.ActionActivity;
import com.taldatix.panelsync.mediarewards.activity.AuthenticationActivity;
import com.taldatix.panelsync.mediarewards.activity.EditProfileActivity;
import com.taldatix.panelsync.mediarewards.activity.InfoActivity;
import com.taldatix.panelsync.mediarewards.activity.OverviewActivity;
import com.taldatix.panelsync.mediarewards.activity.ProfileActivity;
import com.taldatix.panelsync.mediarewards.adapter.BottomNavigationViewPagerAdapter;
import com.taldatix.panelsync.mediarewards.adapter.ProfileAdapter;
import com.taldatix.panelsync.mediarewards.application.ActionHelper;
import com.taldatix.panelsync.mediarewards.application.WhiteLabel;
import com.taldatix.panelsync.mediarewards.fragment.GeofenceFragment;
import com.taldatix.panelsync.mediarewards.fragment.InviteFragment;
import com.taldatix.panelsync.mediarewards.fragment.MonitorFragment;
import com.taldatix.panelsync.mediarewards.fragment.StatusDetailsFragment;
import com.taldatix.panelsync.mediarewards.fragment.StatusFragment;
import com.taldatix.panelsync.mediarewards.fragment.TimelineFragment;
import com.taldatix.panelsync.message.AuthenticateMessage;
import com.taldatix.panelsync.message.ConfigurationMessage;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.message.ReadyMessage;
import com.taldatix.panelsync.message.TokenRequestMessage;
import com.taldatix.panelsync.server.PanelServer;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanodor.appkit.AppKit;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitRuntime;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as its host starts it: the Application and the launcher activity from the manifest, with
 * the stand-in of the panel's server on a loopback port. Run alone, the first test prints what the
 * first screen holds (README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    PanelServer server;
    Context app;

    @Before
    public void startServerAndRuntime() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PanelServer(0, new File("target/downloads"));
        AppKit.setEnvironment(Collections.singletonMap("server", server.url()));
        dropRuntime();
        // The manifest names the app's loaders.
        AppKitRuntime.getRuntime(app);
        idle();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        dropRuntime();
    }

    AppKitRuntime runtime() {
        return AppKitRuntime.getRuntime(app);
    }

    /**
     * The launcher activity that the manifest names, started as the home screen starts it.
     */
    Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    Intent nextStarted() {
        return shadowOf((android.app.Application) app).getNextStartedActivity();
    }

    /**
     * The app's screens started since the last look.
     */
    List<String> startedScreens() {
        List<String> screens = new ArrayList<>();
        for (Intent intent; (intent = nextStarted()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                screens.add(intent.getComponent().getClassName());
            }
        }
        return screens;
    }

    static void assertStarted(Class<?> expected, Intent intent) {
        assertNotNull("no screen started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /**
     * The texts shown on the screen, in layout order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    /**
     * Signs up through the runtime, trades the mailed code for a user token and logs in with it.
     */
    void signIn() throws InterruptedException {
        assertEquals("tokenRequested", ask(new TokenRequestMessage("ann@panel.test", "US", true))[0]);
        Object[] token = ask(new TokenRequestMessage(server.mail.get("ann@panel.test")));
        assertEquals("token", token[0]);
        assertEquals("authenticated", ask(new AuthenticateMessage((String) token[1]))[0]);
    }

    /**
     * Sends the message and waits for its delegate's answer: the method's name, then its arguments.
     */
    @SuppressWarnings("unchecked")
    <T extends AppKitMessageDelegate> Object[] ask(AppKitMessage<T> message) throws InterruptedException {
        List<Object> reply = new ArrayList<>();
        Class<T> type = message.getDelegateClass();
        runtime().send(message, (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            reply.add(method.getName());
            reply.addAll(args == null ? Collections.emptyList() : Arrays.asList(args));
            return null;
        }));
        await(() -> !reply.isEmpty());
        return reply.toArray();
    }

    @Test
    public void theAppStartsFromItsManifestAndRoutesByState() throws Exception {
        // Locked: the launcher sends the user to signing in, which welcomes them.
        launch();
        assertStarted(AuthenticationActivity.class, nextStarted());
        FragmentActivity authentication = start(new Intent(app, AuthenticationActivity.class));
        assertNotNull(authentication.getSupportFragmentManager().findFragmentByTag("welcome"));
        System.out.println("First screen: " + texts(authentication.getWindow().getDecorView()));

        // Signed in: the intro, whose last page makes the runtime ready and opens the overview.
        signIn();
        launch();
        Intent intro = nextStarted();
        assertStarted(ActionActivity.class, intro);
        Activity introScreen = start(intro);
        assertTrue(texts(introScreen.getWindow().getDecorView()).contains("Intro welcome"));
        Object asked = null;
        for (int page = 0; !introScreen.isFinishing(); page++) {
            assertTrue("endless intro", page < 10);
            click(introScreen, R.id.button_positive);
            // A page that asks for a permission waits for the answer.
            Object request = shadowOf(introScreen).getLastRequestedPermission();
            if (request != asked) {
                asked = request;
                introScreen.onRequestPermissionsResult(0, new String[0], new int[0]);
                idle();
            }
        }
        await(() -> InactiveState.TYPE.is(runtime().getState()));
        assertTrue(startedScreens().contains(OverviewActivity.class.getName()));

        // Ready: the launcher shows the overview and sends the user to no other screen of the app.
        launch();
        assertEquals(Collections.emptyList(), startedScreens());
    }

    @Test
    public void signsInThroughTheScreensWithTheMailedCodeAndAWrongCodeShowsTheError() throws Exception {
        // Signing up: the stand-in mails a code, and the screen says where to.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        FragmentActivity screen = start(new Intent(app, AuthenticationActivity.class));
        click(screen, R.id.button_continue);
        type(screen, R.id.edit_text_register_email, "ann@panel.test");
        click(screen, R.id.button_continue);
        await(() -> server.mail.containsKey("ann@panel.test"));
        assertTrue(texts(screen.getWindow().getDecorView()).toString().contains("ann@panel.test"));

        // Signing in with that code, after a wrong one.
        screen = start(new Intent(app, AuthenticationActivity.class));
        click(screen, R.id.sign_in);
        type(screen, R.id.edit_text_register_email, "ann@panel.test");
        click(screen, R.id.button_continue);
        type(screen, R.id.edit_text_register_password, "000000");
        click(screen, R.id.button_continue);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.error_invalid_credentials_message), ShadowToast.getTextOfLatestToast());
        assertTrue(LockedState.TYPE.is(runtime().getState()));

        startedScreens();
        type(screen, R.id.edit_text_register_password, server.mail.get("ann@panel.test"));
        click(screen, R.id.button_continue);
        await(() -> AuthenticatedState.TYPE.is(runtime().getState()));
        assertTrue(startedScreens().contains(ActionActivity.class.getName()));
    }

    @Test
    public void theOverviewOpensEachOfItsTabs() throws Exception {
        signIn();
        runtime().send(new ReadyMessage());
        List<String> tabs = Arrays.asList("monitor", "status", "geofence", "details", "activity", "invite");
        List<Class<?>> fragments = Arrays.asList(MonitorFragment.class, StatusFragment.class, GeofenceFragment.class,
                StatusDetailsFragment.class, TimelineFragment.class, InviteFragment.class);
        // The bottom navigation holds five tabs at most: the first five, then the last alone.
        for (List<String> shown : Arrays.asList(tabs.subList(0, 5), tabs.subList(5, 6))) {
            for (String tab : tabs) {
                server.siteProperties.put("tab." + tab, String.valueOf(shown.contains(tab)));
            }
            assertEquals("configured", ask(new ConfigurationMessage())[0]);

            Activity overview = launch();
            AHBottomNavigation navigation = overview.findViewById(R.id.bottom_navigation);
            ViewPager pager = overview.findViewById(R.id.view_pager_overview);
            assertEquals(shown.size(), navigation.getItemsCount());
            for (int i = shown.size() - 1; i >= 0; i--) {
                navigation.setCurrentItem(i);
                idle();
                Fragment fragment = ((BottomNavigationViewPagerAdapter) pager.getAdapter()).getCurrentFragment();
                assertEquals(fragments.get(tabs.indexOf(shown.get(i))), fragment.getClass());
                assertTrue(fragment.isVisible());
            }
        }
    }

    @Test
    public void theOverviewShowsTheMessageOfTheDayAndAsksForAnActionOnScreensOfTheirOwn() throws Exception {
        signIn();
        runtime().send(new ReadyMessage());
        await(() -> InactiveState.TYPE.is(runtime().getState()));

        // The message of the day: read, then the overview runs what waited for it.
        OverviewActivity overview = (OverviewActivity) launch();
        boolean[] read = {false};
        overview.messageOfTheDay("News", "Prizes double today.", true, "1", () -> read[0] = true);
        ShadowActivity.IntentForResult motd = shadowOf(overview).getNextStartedActivityForResult();
        Activity screen = start(motd.intent);
        assertEquals(Arrays.asList("News", "Prizes double today.", "OK"), texts(screen.findViewById(android.R.id.content)));
        click(screen, R.id.button_positive);
        assertTrue(screen.isFinishing());
        shadowOf(overview).receiveResult(motd.intent, shadowOf(screen).getResultCode(), null);
        assertTrue(read[0]);

        // An action: its texts, and "OK" asks for the permission.
        overview = (OverviewActivity) launch();
        startedScreens();
        overview.requestAction(PermissionAction.of(Permission.RECORD), true);
        screen = start(nextStarted());
        assertEquals(Arrays.asList("Action record", "Action record.", "Not now", "OK"), texts(screen.findViewById(android.R.id.content)));
        assertEquals(1, ActionHelper.getActionRequestCount(app, PermissionAction.of(Permission.RECORD)));
        click(screen, R.id.button_positive);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void anActionThatTheRuntimeAsksForIsShownOncePerBackoffTimeAndEachTimeTheUserAsks() {
        Action record = PermissionAction.of(Permission.RECORD);
        assertTrue(ActionHelper.requestAction(app, record, false));
        assertFalse(ActionHelper.requestAction(app, record, false));
        assertTrue(ActionHelper.requestAction(app, record, true));
    }

    @Test
    public void theStateIsNamedInATurkishLocale() {
        Locale.setDefault(new Locale("tr", "TR"));
        assertEquals(app.getString(R.string.white_label_state_inactive_title),
                WhiteLabel.of(runtime().getConfiguration()).getStateTitle(new InactiveState()));
    }

    @Test
    public void moreOpensTheProfileWhichShowsTheAccountAndOpensItsEditor() throws Exception {
        signIn();
        // "More" lists the profile, which opens it.
        RecyclerView more = start(new Intent(app, InfoActivity.class)).findViewById(R.id.recycler_view_info_items);
        startedScreens();
        for (int i = 0; i < more.getChildCount(); i++) {
            if (texts(more.getChildAt(i)).contains("Profile")) more.getChildAt(i).performClick();
        }
        Intent shown = nextStarted();
        assertStarted(ProfileActivity.class, shown);

        Activity profile = start(shown);
        RecyclerView list = profile.findViewById(R.id.recycler_view_edit_profile);
        ProfileAdapter adapter = (ProfileAdapter) list.getAdapter();
        await(() -> adapter.getProfileItems().stream().anyMatch(item -> "ann@panel.test".equals(item.getValue())));
        startedScreens();
        list.scrollToPosition(adapter.getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(profile, R.id.text_view_profile_button_title);
        assertEquals(Collections.singletonList(EditProfileActivity.class.getName()), startedScreens());
    }

    @Test
    public void anActionThatTheRuntimeAsksForInTheBackgroundIsANotificationThatOpensTheOverview() throws Exception {
        signIn();
        runtime().send(new PermissionRequestMessage(Permission.RECORD, false));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The app asks for other actions too (the user info), each in a notification of its own.
        Supplier<Notification> record = () -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Action record".equals(String.valueOf(shadowOf(n).getContentTitle())))
                .findFirst().orElse(null);
        await(() -> record.get() != null);
        assertEquals(OverviewActivity.class.getName(),
                shadowOf(record.get().contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
