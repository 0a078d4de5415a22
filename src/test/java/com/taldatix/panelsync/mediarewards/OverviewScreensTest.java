package com.taldatix.panelsync.mediarewards;

import static com.taldatix.panelsync.provider.RuntimeStartTest.fireTimeout;
import static com.taldatix.panelsync.provider.RuntimeStartTest.await;
import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import au.com.melmeren.point.net.engine.BlueDotPointService;
import au.com.melmeren.point.net.engine.LocationTestSupport;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.taldatix.mobilesync.AudioMatchingTest;
import com.taldatix.panelsync.mediarewards.activity.FeedbackActivity;
import com.taldatix.panelsync.mediarewards.activity.OverviewActivity;
import com.taldatix.panelsync.mediarewards.adapter.BottomNavigationViewPagerAdapter;
import com.taldatix.panelsync.mediarewards.adapter.TimelineAdapter;
import com.taldatix.panelsync.mediarewards.application.ActionHelper;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.WakeUpDelegate;
import com.taldatix.panelsync.mediarewards.fragment.StatusDetailsFragment;
import com.taldatix.panelsync.mediarewards.fragment.TimelineFragment;
import com.taldatix.panelsync.mediarewards.fragment.WakeUpDialogFragmentWindow;
import com.taldatix.panelsync.plugins.MonitorPluginsTest;
import com.taldatix.panelsync.plugins.NotificationPlugin;
import com.taldatix.panelsync.provider.RuntimeStartTest;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.SuspendedState;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import locationserver.LocationServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The overview's tabs and what it shows over them: the score and details tabs, the activity
 * timeline and its notification, the message of the day, the wake-up and the rate dialogs.
 */
public class OverviewScreensTest extends ScreenJobs {

    private ShadowNotificationManager notifications() {
        return shadowOf(app.app.getSystemService(NotificationManager.class));
    }

    /**
     * Shows only the named tabs.
     */
    private void tabs(String... shown) throws InterruptedException {
        List<String> on = Arrays.asList(shown);
        for (String tab : new String[]{"monitor", "status", "geofence", "details", "activity", "invite"}) {
            app.server.siteProperties.put("tab." + tab, String.valueOf(on.contains(tab)));
        }
        configure();
    }

    private static Fragment select(Activity overview, int tab) {
        ((AHBottomNavigation) overview.findViewById(R.id.bottom_navigation)).setCurrentItem(tab);
        idle();
        return current(overview);
    }

    private static Fragment current(Activity overview) {
        ViewPager pager = overview.findViewById(R.id.view_pager_overview);
        return ((BottomNavigationViewPagerAdapter) pager.getAdapter()).getCurrentFragment();
    }

    @Test
    public void theScoreAndDetailsTabsShowTheScoreAndMultipliers() throws Exception {
        account().scores.put(1L, 100);
        configure("rewards", "true", "multiplier.user_info", "2");
        tabs("status", "details");
        Activity overview = app.launch();

        View score = select(overview, 0).getView();
        awaitShown(score.findViewById(R.id.text_view_counter), "100");

        View details = select(overview, 1).getView();
        awaitShown(details, "2.0x");
        awaitShown(details, "100");
    }

    @Test
    public void eachTabShowsItsOwnPageAfterTheSiteChangesTheTabs() throws Exception {
        tabs("status", "details");
        Activity overview = app.launch();
        tabs("status", "activity");
        assertEquals(TimelineFragment.class, select(overview, 1).getClass());
    }

    @Test
    public void theChosenTabStaysWhenTheScreenIsRecreated() throws Exception {
        tabs("status", "details");
        Intent launch = app.app.getPackageManager().getLaunchIntentForPackage(app.app.getPackageName());
        ActivityController<OverviewActivity> screen = Robolectric.buildActivity(OverviewActivity.class, launch).setup();
        select(screen.get(), 1);
        screen.recreate();
        idleFor(100);
        assertEquals(StatusDetailsFragment.class, current(screen.get()).getClass());
    }

    @Test
    public void noPageFootHidesUnderTheShownBar() throws Exception {
        tabs("status", "activity");
        View foot = select(app.launch(), 0).getView().findViewById(R.id.overview_fragment_space_filler_view);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) foot.getLayoutParams()).topMargin);
    }

    private Notification activityNotification() {
        return notifications().getAllNotifications().stream()
                .filter(n -> TimelineAdapter.ACTIVITY_NOTIFICATION_CHANNEL_ID.equals(n.getChannelId())).findFirst().orElse(null);
    }

    @Test
    public void theTimelineShowsTheEventsAndItsNotificationOpensTheActivityTab() throws Exception {
        JsonObject fields = new JsonObject();
        fields.addProperty("title", "Double points");
        fields.addProperty("notify", true);
        app.server.event(account(), fields);
        configure("rewards", "true");
        tabs("status", "details", "activity");
        Activity overview = app.launch();

        View timeline = select(overview, 2).getView();
        awaitShown(timeline, "Double points");
        await(() -> activityNotification() != null);
        Intent tap = shadowOf(activityNotification().contentIntent).getSavedIntent();

        // Opened from the notification, the overview shows the Activity tab.
        Activity opened = ScreensTest.start(tap);
        idleFor(100);
        assertEquals(TimelineFragment.class, current(opened).getClass());
    }

    @Test
    public void theMessageOfTheDayArrivingInTheBackgroundIsPostedBesideTheMultiplierOne() throws Exception {
        configure("rewards", "true", "multiplier.user_info", "2");
        await(() -> notifications().getNotification(0x1D000000) != null);
        // Arriving while the overview is in the background, the message of the day is posted.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.launch());
        configure("motd.keys", "news", "motd.news.title", "News", "motd.news.body", "Double points", "motd.news.alert", "true");
        idleFor(6000);
        await(() -> notifications().getAllNotifications().stream().anyMatch(n -> "News".contentEquals(shadowOf(n).getContentTitle())));
        assertEquals("multipliers", notifications().getNotification(0x1D000000).getChannelId());
    }

    @Test
    public void theWakeUpNotificationOpensTodaysScore() throws Exception {
        WakeUpDelegate delegate = new WakeUpDelegate();
        delegate.onStart(app.runtime());
        delegate.wakeUp(130, 100, true);
        Intent tap = shadowOf(notifications().getNotification(488636416).contentIntent).getSavedIntent();

        FragmentActivity overview = ScreensTest.start(tap);
        await(() -> {
            idleFor(500);
            return overview.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WakeUpDialogFragmentWindow);
        });
        WakeUpDialogFragmentWindow dialog = (WakeUpDialogFragmentWindow) overview.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof WakeUpDialogFragmentWindow).findFirst().get();
        awaitShown(dialog.getDialog().getWindow().getDecorView(), "30");
    }

    /**
     * Taps outside each onboarding prompt until none is left.
     */
    private static void tapThroughPrompts(Activity activity) {
        for (int i = 0; i < 20; i++) {
            idleFor(1500);
            View prompt = findPrompt(activity.getWindow().getDecorView());
            if (prompt == null) return;
            long now = SystemClock.uptimeMillis();
            prompt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            prompt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        fail("endless prompts");
    }

    private static View findPrompt(View view) {
        if (view.getClass().getName().contains("PromptView")) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findPrompt(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theRateDialogFollowsTheTutorialAndOffersFeedbackInstead() throws Exception {
        FragmentActivity overview = (FragmentActivity) app.launch();
        tapThroughPrompts(overview);
        idleFor(3500);
        DialogFragment rate = (DialogFragment) overview.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof DialogFragment).findFirst().orElse(null);
        assertNotNull("no rate dialog", rate);
        View window = rate.getDialog().getWindow().getDecorView();
        tap(window, overview.getString(R.string.dialog_rate_app_button_negative));
        tap(window, overview.getString(R.string.dialog_send_feedback_button_positive));
        assertEquals(FeedbackActivity.class.getName(), app.nextStarted().getComponent().getClassName());
        assertTrue(overview.getSharedPreferences("MediaRewardsPreferenceFile", Context.MODE_PRIVATE)
                .getBoolean("ratingDialogDisplayed", false));
    }

    /**
     * The map fragment hands its callback to the test, which has no Google Play services to draw
     * maps.
     */
    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        static OnMapReadyCallback ready;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            ready = callback;
        }
    }

    /**
     * A map that draws nothing: each call answers with defaults or another such object; the
     * markers added are kept.
     */
    private static Object map(Class<?> type, List<MarkerOptions> markers) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("addMarker")) markers.add((MarkerOptions) args[0]);
            Class<?> answer = method.getReturnType();
            if (answer.isInterface()) return map(answer, markers);
            if (answer == boolean.class) return false;
            if (answer.isPrimitive() && answer != void.class) return answer == float.class ? 0f : answer == double.class ? 0d : answer == long.class ? 0L : 0;
            return null;
        });
    }

    /** The project's one rule: a circle fence around the store, in Sydney. */
    private static final String RULES = "{\"ruleSet\":{\"range\":{\"value\":3600.0},\"rules\":[{\"id\":\"r1\",\"filter\":{\"type\":\"fence\","
            + "\"fences\":[{\"id\":\"00000000-0000-4000-8000-00000000000c\",\"name\":\"Entrance\",\"geometry\":{\"geometry\":\"circle\","
            + "\"center\":{\"latitude\":-33.87,\"longitude\":151.21},\"radius\":100.0}}]},\"actions\":[{\"type\":\"zoneCheckInOut\","
            + "\"zoneId\":\"00000000-0000-4000-8000-000000000001\",\"zoneName\":\"Store\",\"checkOut\":true}]}]}}";

    /**
     * Geofencing on, for a project that the location part's stand-in (returned) serves.
     */
    private LocationServer geofencing() throws Exception {
        LocationTestSupport.newSdk(RuntimeEnvironment.getApplication());
        LocationManager locations = app.app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationServer location = new LocationServer();
        String project = UUID.randomUUID().toString();
        LocationTestSupport.serve(app.app, location, project, location.url("notifications/"), "{\"refreshInterval\":3600}", RULES);
        configure("feature.geofence", "true", "bluedot.project_id", project);
        return location;
    }

    @Test
    public void allowingLocationOnTheIntrosPageStartsGeofencing() throws Exception {
        LocationServer location = geofencing();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        configure("location", "true", "feature.monitor", "false");
        Activity intro = ScreensTest.start(ActionHelper.getIntroActionIntent(app.app, MRConfiguration.of(app.runtime().getConfiguration())));
        while (!shows(intro, "Intro location")) ScreensTest.click(intro, R.id.button_positive);
        // Fine location first; once it is granted, background location, which geofencing needs.
        ScreensTest.click(intro, R.id.button_positive);
        for (String asked : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}) {
            ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
            assertEquals(asked, request.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }
        // Shown, the overview finds location allowed: the plugin starts the location service.
        app.launch();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(BlueDotPointService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        location.close();
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.gms.maps", shadows = MapFragment.class)
    public void theGeofenceTabShowsTheProjectsFencesOnTheMapAndTriggersThereSayItIsInFront() throws Exception {
        LocationServer location = geofencing();
        tabs("geofence");
        // Shown, the app finds the location permission granted; the host starts the location
        // service that the plugin then asks for.
        app.launch();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Robolectric.buildService(BlueDotPointService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);

        List<MarkerOptions> markers = new ArrayList<>();
        MapFragment.ready.onMapReady(new GoogleMap((IGoogleMapDelegate) map(IGoogleMapDelegate.class, markers)));
        // The store's fence lies south of the equator and east of Greenwich.
        await(() -> !markers.isEmpty());
        assertEquals("Store", markers.get(0).getTitle());
        assertEquals(-33.87, markers.get(0).getPosition().latitude, 1e-9);
        // A fix inside the fence, with the tab in front: the trigger says so.
        LocationTestSupport.deliver(app.app, -33.8701, 151.2101, System.currentTimeMillis());
        await(() -> !location.received("notifications/trigger").isEmpty());
        String trigger = location.received("notifications/trigger").get(0);
        assertTrue(trigger, trigger.contains("\"viewState\":\"FOREGROUND\""));
        location.close();
    }

    /**
     * Behind the licence check, which the stand-in of the audio engine never passes: the test
     * makes the licensed runtime ("mobile-sync", with the result of its speed test) available.
     */
    private void licensed() throws Exception {
        app.app.getSharedPreferences("PanelSyncSpeedTestFile", Context.MODE_PRIVATE).edit().putInt("time", 2000).commit();
        Method available = app.runtime().getClass().getDeclaredMethod("setAvailable2", String[].class);
        available.setAccessible(true);
        available.invoke(app.runtime(), (Object) new String[]{"mobile-sync", "speed-test"});
        idle();
    }

    @Test
    public void theMonitorTabStartsAndStopsAndThePickerSuspendsUntilTheIdleReminder() throws Exception {
        // The microphone is allowed and the phone is charging.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        configure("manual_start", "true", "manual_stop", "true", "suspend_indefinitely", "true");
        tabs("monitor");
        licensed();
        Activity overview = app.launch();
        View tab = current(overview).getView();

        ScreensTest.click(overview, R.id.button_monitor);
        await(() -> ActiveState.TYPE.is(app.runtime().getState()));
        awaitShown(tab, overview.getString(R.string.white_label_state_active_manual_title));
        ScreensTest.click(overview, R.id.button_monitor);
        await(() -> InactiveState.TYPE.is(app.runtime().getState()));
        awaitShown(tab, overview.getString(R.string.white_label_state_inactive_manual_title));

        // Without manual start, the button offers the suspend picker.
        configure("manual_start", "false");
        ScreensTest.click(overview, R.id.button_monitor);
        ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.suspend_list);
        assertEquals(overview.getString(R.string.picker_suspend_indefinitely), picker.getItemAtPosition(3));
        picker.performItemClick(null, 3, 3);
        await(() -> SuspendedState.TYPE.is(app.runtime().getState()));
        assertEquals(0, SuspendedState.TYPE.as(app.runtime().getState()).until());
        // Suspended for long, the NotificationDelegate reminds the user.
        fireTimeout(NotificationPlugin.class);
        await(() -> notifications().getNotification(0x1D000100) != null);
    }

    @Test
    public void aCancelledHoldOfTheMonitorButtonStopsMonitoring() throws Exception {
        // The microphone is allowed, the phone is charging, and the site has the button held to match.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        configure("demo.mode", "progressive");
        tabs("monitor");
        licensed();
        View button = app.launch().findViewById(R.id.button_monitor);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        await(() -> ActiveState.TYPE.is(app.runtime().getState()));
        // A parent taking the gesture cancels it instead of releasing it.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        await(() -> InactiveState.TYPE.is(app.runtime().getState()));
    }

    @Test
    public void thePopupsPauseOpensTheSuspendPickerWithNoTab() throws Exception {
        Activity overview = app.launch();
        ScreensTest.click(overview, R.id.monitoring_navigation_button);
        shadowOf((Application) app.app).getLatestPopupWindow().getContentView().findViewById(R.id.monitoring_button).performClick();
        assertNotNull(dialog().findViewById(R.id.suspend_list));
    }

    @Test
    public void aTunePlayedAfterTheDemoStartShowsItsReferencesTitleAndImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        configure("demo", "true", "manual_start", "true");
        tabs("monitor");
        // The site is a demo one: the app started again takes it up.
        RuntimeStartTest.dropRuntime();
        await(() -> InactiveState.TYPE.is(app.runtime().getState()));
        File reference = new File(app.app.getFilesDir(), "database/high/ad-1.cas");
        reference.getParentFile().mkdirs();
        AudioMatchingTest.record(AudioMatchingTest.playbackRuntime(RuntimeEnvironment.getApplication()).createSession(), reference, "ad-1", 1, 0, 20000);
        MonitorPluginsTest.liveRuntime(RuntimeEnvironment.getApplication());
        licensed();
        Activity overview = app.launch();
        ScreensTest.click(overview, R.id.button_monitor);
        awaitShown(overview.findViewById(R.id.match_title), "ad-1");
        assertEquals(View.VISIBLE, overview.findViewById(R.id.match_image).getVisibility());
    }
}
