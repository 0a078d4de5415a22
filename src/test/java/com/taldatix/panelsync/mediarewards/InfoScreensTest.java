package com.taldatix.panelsync.mediarewards;

import static com.taldatix.panelsync.provider.RuntimeStartTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.UserInfo;
import com.taldatix.panelsync.mediarewards.activity.FeedbackActivity;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.application.NotificationDelegate;
import com.taldatix.panelsync.message.PropertyWriteMessage;
import com.taldatix.panelsync.provider.RuntimeStartTest;
import com.taldatix.panelsync.state.LockedState;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.junit.Test;
import org.quanodor.appkit.ForegroundService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The screens behind "More" and its profile badge: help with the FAQ, the local info pages and the
 * web pages, the settings, and the debug screens with the time test, the fake notifications and the
 * foreground service.
 */
public class InfoScreensTest extends ScreenJobs {

    private static ShadowWebView web(Activity screen, int id) {
        return shadowOf((WebView) screen.findViewById(id));
    }

    /**
     * The debug screen, opened from "More" with the site's debug on.
     */
    private Activity debug() throws Exception {
        configure("debug", "true");
        tap(more(), R.string.screen_more_debug_title);
        return follow();
    }

    @Test
    public void helpOpensTheFaqAndTheWebPages() throws Exception {
        configure("mediarewards_url", "https://portal.test", "gdpr", "true", "survey", "true");
        String token = app.server.accounts.get(0).publicToken;
        Activity more = more();
        tap(more, R.string.screen_more_help);
        Activity help = follow();
        String[][] pages = {{"FAQ", "https://portal.test/faq"}, {"Terms of use", "https://portal.test/terms"},
                {"Privacy statement", "https://portal.test/privacy"}, {"Your data", "https://portal.test/gdpr?token=" + token}};
        for (String[] page : pages) {
            tap(help.getWindow().getDecorView(), page[0]);
            assertEquals(page[1], web(follow(), R.id.web_view_web_view).getLastLoadedUrl());
        }
        tap(more, R.string.screen_more_survey);
        Activity survey = follow();
        assertEquals("https://portal.test/survey?token=" + token, web(survey, R.id.web_view_web_view).getLastLoadedUrl());

        // A mail link on a web page opens the support form instead.
        WebView view = survey.findViewById(R.id.web_view_web_view);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:support@portal.test"));
        Activity support = follow();
        assertEquals(FeedbackActivity.class, support.getClass());
        assertTrue(support.getIntent().getBooleanExtra("IS_SUPPORT_TYPE", false));
    }

    @Test
    public void helpOpensTheLocalPagesAndTheirLinks() throws Exception {
        tap(more(), R.string.screen_more_help);
        Activity help = follow();
        tap(help, R.string.screen_more_licenses);
        assertTrue(web(follow(), R.id.web_view_info_details).getLastLoadDataWithBaseURL().data.contains("<html"));

        tap(help, R.string.screen_more_how_it_works);
        Activity page = follow();
        ShadowWebView.LoadDataWithBaseURL loaded = web(page, R.id.web_view_info_details).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("<h1>How it works</h1>"));
        // Its link to another page opens that page under the link's title.
        WebView view = page.findViewById(R.id.web_view_info_details);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                loaded.baseUrl + "how_to_win_rewards.html?title=How to win rewards"));
        Activity linked = follow();
        assertEquals("How to win rewards", ((androidx.appcompat.app.AppCompatActivity) linked).getSupportActionBar().getTitle().toString());
        assertTrue(web(linked, R.id.web_view_info_details).getLastLoadDataWithBaseURL().data.contains("How to win rewards"));
        // A mail link that no app on the device opens leaves the page as it is.
        shadowOf((Application) app.app).checkActivities(true);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:support@portal.test"));
    }

    @Test
    public void settingsAndNotificationSettingsAreToggled() throws Exception {
        configure("foreground_mode_supported", "true");
        SharedPreferences preferences = MediaRewardsApplication.getPreferences();
        preferences.edit().putStringSet("onboarding.prompts", Collections.singleton("monitorView")).commit();
        tap(more(), R.string.screen_more_settings);
        Activity settings = follow();
        // Foreground mode, never set, is off, as ForegroundServicePlugin reads it.
        CompoundButton foreground = find(settings.getWindow().getDecorView(), "Foreground mode").findViewById(R.id.switch_preference);
        assertFalse(foreground.isChecked());

        tap(settings, R.string.settings_receive_notifications_title);
        assertFalse(preferences.getBoolean("preference.notifications.receive", true));
        tap(settings, R.string.settings_receive_notifications_title);
        assertTrue(preferences.getBoolean("preference.notifications.receive", false));

        tap(settings, R.string.settings_notification_settings_title);
        Activity notifications = follow();
        tap(notifications, R.string.settings_notification_settings_texts_title);
        assertFalse(preferences.getBoolean("preference.notifications.messages.receive", true));

        tap(settings, R.string.dialog_reset_tutorial_title);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(preferences.contains("onboarding.prompts"));
        assertEquals(settings.getString(R.string.success_reset_tutorial_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDebugScreensShowTheLogAndTheTimeAndReset() throws Exception {
        Activity debug = debug();

        ScreensTest.click(debug, R.id.button_info);
        TextView log = follow().findViewById(R.id.text_view_debug);
        await(() -> log.getText().toString().contains("onMessage("));
        // DebugPlugin holds the screen's listener weakly: the screen keeps adding lines after a collection.
        for (WeakReference<Object> probe = new WeakReference<>(new Object()); probe.get() != null; ) System.gc();
        int shown = log.length();

        ScreensTest.click(debug, R.id.button_time_test);
        Activity time = follow();
        await(() -> ((TextView) time.findViewById(R.id.text_view_temp_time_test_1)).length() > 0);
        long server = Long.parseLong(((TextView) time.findViewById(R.id.text_view_temp_time_test_1)).getText().toString().split("\n")[0]);
        assertEquals(Time.instance().now(), server, 5_000);
        assertTrue(((TextView) time.findViewById(R.id.text_view_temp_time_test_2)).length() > 0);

        ScreensTest.click(debug, R.id.button_reset);
        await(() -> LockedState.TYPE.is(app.runtime().getState()));
        assertTrue(log.getText().toString().substring(shown).contains("onMessage(Reset()"));
        await(() -> "Reset successfully".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theDebugScreenPostsTheFakeNotifications() throws Exception {
        Activity debug = debug();
        ScreensTest.click(debug, R.id.button_notification_now);
        Notification messages = shadowOf(debug.getSystemService(NotificationManager.class))
                .getNotification(NotificationDelegate.NOTIFICATION_GROUP_ID_MESSAGE);
        assertEquals(20, messages.extras.getParcelableArray(Notification.EXTRA_MESSAGES).length);
    }

    @Test
    public void theDebugScreenStartsAndStopsTheForegroundService() throws Exception {
        Activity debug = debug();
        shadowOf((Application) app.app).clearStartedServices();
        ScreensTest.click(debug, R.id.button_start_foreground_service);
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class,
                shadowOf((Application) app.app).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        ScreensTest.click(debug, R.id.button_stop_foreground_service);
        service.withIntent(shadowOf((Application) app.app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Once destroyed, the service no longer posts the runtime's state.
        service.destroy();
        NotificationManager notifications = debug.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        ScreensTest.click(debug, R.id.button_reset);
        await(() -> LockedState.TYPE.is(app.runtime().getState()));
        RuntimeStartTest.idle();
        assertNull(shadowOf(notifications).getNotification(10001));
    }

    @Test
    public void moreClearsTheProfileBadgeOnceTheProfileIsComplete() throws Exception {
        Activity more = more();
        await(() -> shows(more, "!"));
        app.ask(new PropertyWriteMessage(UserInfo.empty().firstName("Ann").birthYear(1990).gender("female").properties(),
                PropertyWriteMessage.PropertyWriteSource.USER));
        // The user comes back to "More" (until the app has taken the profile as complete).
        await(() -> {
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(more);
            return !shows(more, "!");
        });
    }
}
