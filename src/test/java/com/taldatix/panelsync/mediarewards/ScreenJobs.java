package com.taldatix.panelsync.mediarewards;

import static com.taldatix.panelsync.provider.RuntimeStartTest.await;
import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taldatix.panelsync.message.ConfigurationMessage;
import com.taldatix.panelsync.message.ReadyMessage;
import com.taldatix.panelsync.server.PanelServer;
import com.taldatix.panelsync.state.InactiveState;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests of the screens' jobs share: the app as ScreensTest starts it, signed in and ready,
 * and the steps a user takes from screen to screen. The screen is tall enough for every list to show
 * all its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public abstract class ScreenJobs {

    final ScreensTest app = new ScreensTest();

    @Before
    public void startSignedIn() throws Exception {
        app.startServerAndRuntime();
        app.signIn();
        app.runtime().send(new ReadyMessage());
        await(() -> InactiveState.TYPE.is(app.runtime().getState()));
    }

    @After
    public void stop() throws Exception {
        app.stopServer();
    }

    /**
     * The screen that the app started last (waiting for it), opened as the system opens it.
     */
    <T extends Activity> T follow() throws Exception {
        await(() -> shadowOf((Application) app.app).peekNextStartedActivity() != null);
        Intent intent = app.nextStarted();
        app.startedScreens();
        return ScreensTest.start(intent);
    }

    /**
     * The signed-in user's account at the server.
     */
    PanelServer.Account account() {
        return app.server.accounts.get(0);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sets the site's configuration on the server and has the app fetch it.
     */
    void configure(String... keysAndValues) throws InterruptedException {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            app.server.siteProperties.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        assertEquals("configured", app.ask(new ConfigurationMessage())[0]);
    }

    /**
     * The "More" screen, opened from the overview's toolbar.
     */
    Activity more() throws Exception {
        ScreensTest.click(app.launch(), R.id.badge_icon_button);
        return follow();
    }

    /**
     * Taps the shown text (a row, a button or a label in one), as a user does.
     */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("not shown: " + text + " in " + ScreensTest.texts(root), view);
        view.performClick();
        idle();
    }

    static void tap(Activity activity, int textId) {
        tap(activity.getWindow().getDecorView(), activity.getString(textId));
    }

    /**
     * The view that takes a tap on the shown text: the text itself, or the row or button it is in.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View tapped = view; ; tapped = (View) tapped.getParent()) {
                if (tapped.hasOnClickListeners()) return tapped;
                if (!(tapped.getParent() instanceof View)) break;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void menu(Activity activity, int itemId) {
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        idle();
    }

    /**
     * The dialog shown last, after waiting for it to show.
     */
    static AlertDialog dialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /**
     * Waits, letting the screen's animations run, until the view shows the text.
     */
    static void awaitShown(View view, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!ScreensTest.texts(view).contains(text)) {
            assertTrue("not shown: " + text + " in " + ScreensTest.texts(view), System.currentTimeMillis() < end);
            idleFor(200);
            Thread.sleep(5);
        }
    }

    static boolean shows(Activity activity, String text) {
        return ScreensTest.texts(activity.getWindow().getDecorView()).contains(text);
    }
}
