package com.taldatix.panelsync.mediarewards;

import static com.taldatix.panelsync.provider.RuntimeStartTest.fireTimeout;
import static com.taldatix.panelsync.provider.RuntimeStartTest.await;
import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.taldatix.panelsync.mediarewards.activity.MessageActivity;
import com.taldatix.panelsync.mediarewards.activity.OverviewActivity;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.plugins.TextPollingPlugin;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens that send something: messages read and written, feedback and support, an invite to
 * a contact, the survey; and the message, multiplier and idle notifications that the app's
 * NotificationDelegate posts.
 */
public class MessageScreensTest extends ScreenJobs {

    private JsonObject lastMessage() {
        List<JsonObject> messages = account().messages;
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    private void awaitSent(String contents, int type) throws InterruptedException {
        await(() -> lastMessage() != null && contents.equals(lastMessage().get("contents").getAsString()));
        assertFalse(lastMessage().get("inbound").getAsBoolean());
        assertEquals(type, lastMessage().get("type").getAsInt());
    }

    @Test
    public void aMessageIsReadAndOneWritten() throws Exception {
        JsonObject welcome = app.server.message(account(), true, "Welcome", 1);
        tap(more(), R.string.screen_more_messages);
        Activity messages = follow();
        await(() -> shows(messages, "Welcome"));
        // Shown is read: the seen state reaches the server.
        idleFor(6000);
        await(() -> !welcome.get("newFlag").getAsBoolean());

        ScreensTest.click(messages, R.id.fab_create_message);
        Activity write = follow();
        assertFalse(write.findViewById(R.id.button_submit).isEnabled());
        ScreensTest.type(write, R.id.edit_text_message, "Thanks");
        ScreensTest.click(write, R.id.button_submit);
        awaitSent("Thanks", 1);
        await(write::isFinishing);
    }

    @Test
    public void feedbackAndSupportAreSent() throws Exception {
        tap(more(), R.string.screen_more_feedback);
        Activity feedback = follow();
        assertFalse(feedback.findViewById(R.id.button_submit).isEnabled());
        ScreensTest.type(feedback, R.id.edit_text_message, " Great app ");
        ScreensTest.click(feedback, R.id.button_submit);
        awaitSent("Great app", 2);
        await(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.success_feedback_sent_message), ShadowToast.getTextOfLatestToast());

        // Support: from a mail link on a web page (the FAQ).
        tap(more(), R.string.screen_more_help);
        tap(follow(), R.string.screen_more_faq);
        WebView page = follow().findViewById(R.id.web_view_web_view);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:support@portal.test");
        Activity support = follow();
        ScreensTest.type(support, R.id.edit_text_message, "It stopped");
        ScreensTest.click(support, R.id.button_submit);
        awaitSent("It stopped", 3);
        await(support::isFinishing);
        assertEquals(support.getString(R.string.success_support_sent_message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The phone's contacts: two with an email address, answered by column; the address's own
     * label (data4) is left empty, as contacts apps leave it.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.newRow().add("_id", 1).add("display_name", "Bo Friend").add("data1", "bo@friend.test");
            cursor.newRow().add("_id", 2).add("display_name", "Cy Other").add("data1", "cy@other.test");
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void anInviteIsSharedWithAPickedContact() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(MediaRewardsApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        configure("tab.invite", "true", "invite.user_info_required", "false");
        Activity overview = app.launch();
        ScreensTest.click(overview, R.id.button_invite_friends);
        Activity share = follow();

        ScreensTest.click(share, R.id.button_select_from_contacts);
        Intent pick = shadowOf(share).peekNextStartedActivityForResult().intent;
        Activity contacts = follow();
        // Found by name: the address holds no "bo f".
        ScreensTest.type(contacts, R.id.edit_text_search_contacts, "Bo F");
        await(() -> !shows(contacts, "cy@other.test"));
        tap(contacts.getWindow().getDecorView(), "Bo Friend");
        menu(contacts, R.id.action_choose);
        assertTrue(contacts.isFinishing());
        shadowOf(share).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        idle();

        ScreensTest.click(share, R.id.button_send_invite);
        await(() -> !account().invites.isEmpty());
        assertTrue(account().invites.get(0).toString().contains("bo@friend.test"));
        await(share::isFinishing);
    }

    @Test
    public void theSurveyIsAnswered() throws Exception {
        app.server.surveys.put(1, "{\"id\":1,\"name\":\"Taste\",\"allowResume\":true,\"pages\":["
                + "{\"id\":1,\"type\":\"page\",\"nextPageId\":2,\"required\":\"all\",\"question\":{\"title\":\"Tea or coffee?\"},"
                + "\"blocks\":[{\"type\":\"radio\",\"answers\":[{\"id\":1,\"title\":\"Tea\"},{\"id\":2,\"title\":\"Coffee\"}]}]},"
                + "{\"id\":2,\"type\":\"finish\",\"result\":\"success\",\"title\":\"Thank you\",\"subtitle\":\"Done\"}]}");
        configure("debug", "true");
        tap(more(), R.string.screen_more_debug_title);
        ScreensTest.click(follow(), R.id.button_survey);
        Activity survey = follow();
        await(() -> shows(survey, "Tea or coffee?"));

        tap(survey.getWindow().getDecorView(), "Coffee");
        ScreensTest.click(survey, R.id.button_next);
        await(() -> shows(survey, "Thank you"));
        menu(survey, R.id.action_done);
        await(survey::isFinishing);
        assertTrue(MediaRewardsApplication.getPreferences().getStringSet("survey1.state", null).contains("page1.answer2.checked=true"));
    }

    @Test
    public void theDelegatesPostTheMessageAndMultiplierNotifications() throws Exception {
        ShadowNotificationManager notifications = shadowOf(app.app.getSystemService(NotificationManager.class));
        configure("rewards", "true", "multiplier.user_info", "2", "window_sleep_hour", "0", "window_wake_hour", "0");
        app.server.message(account(), true, "Welcome", 1);
        fireTimeout(TextPollingPlugin.class);
        await(() -> notifications.getNotification(0x1D100000) != null);
        List<Intent> stack = Arrays.asList(shadowOf(notifications.getNotification(0x1D100000).contentIntent).getSavedIntents());
        assertEquals(MessageActivity.class.getName(), stack.get(stack.size() - 1).getComponent().getClassName());

        // The profile multiplier is on offer while the profile is incomplete.
        await(() -> notifications.getNotification(0x1D000000) != null);
        Intent multiplier = shadowOf(notifications.getNotification(0x1D000000).contentIntent).getSavedIntent();
        assertEquals(OverviewActivity.class.getName(), multiplier.getComponent().getClassName());
    }
}
