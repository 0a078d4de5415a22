package com.taldatix.panelsync.mediarewards;

import static com.taldatix.panelsync.provider.RuntimeStartTest.await;
import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;
import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.UserInfo;
import com.taldatix.panelsync.mediarewards.activity.ExtendedProfileActivity;
import com.taldatix.panelsync.mediarewards.activity.QrScanActivity;
import com.taldatix.panelsync.message.PropertyWriteMessage;
import com.taldatix.panelsync.message.StatusMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile screens, reached from the overview through "More" as a user reaches them: the profile
 * viewed, edited and saved, the extended profile's attributes saved, and the email address change
 * requested and cancelled.
 */
public class ProfileScreensTest extends ScreenJobs {

    /**
     * The profile screen, opened from the overview's "More" as the app opens it, once it shows
     * the user's data.
     */
    private Activity profile() throws Exception {
        tap(more(), R.string.screen_more_profile);
        Activity profile = follow();
        await(() -> shows(profile, "ann@panel.test"));
        return profile;
    }

    private static List<EditText> fields(Activity activity, int id) {
        List<EditText> fields = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, fields);
        return fields;
    }

    private static void collect(View view, int id, List<EditText> into) {
        if (view.getId() == id) into.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, into);
        }
    }

    /**
     * A complete profile, saved through the runtime, and one attribute to choose ("Pets").
     */
    private void completeProfileWithAnAttribute() throws Exception {
        app.server.attributes.add(JsonParser.parseString("{\"key\":{\"id\":1,\"title\":\"Pets\",\"multiple\":false},"
                + "\"values\":[{\"id\":11,\"title\":\"Cat\"},{\"id\":12,\"title\":\"Dog\"}]}").getAsJsonObject());
        configure("user_attribute", "true");
        Map<String, String> info = UserInfo.empty().firstName("Ann").birthYear(1990).gender("female").properties();
        assertEquals("wrote", app.ask(new PropertyWriteMessage(info, PropertyWriteMessage.PropertyWriteSource.USER))[0]);
        await(() -> ((Status) status()).isUserInfoComplete());
    }

    private Object status() {
        try {
            return app.ask(new StatusMessage())[1];
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Picks the attribute's first value in its dialog and confirms it.
     */
    private static void chooseCat(Activity screen) throws Exception {
        tap(screen.getWindow().getDecorView(), "Pets");
        AlertDialog dialog = dialog();
        dialog.getListView().performItemClick(null, 0, 0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theProfileIsViewedEditedAndSaved() throws Exception {
        Activity profile = profile();
        assertTrue(shows(profile, profile.getString(R.string.screen_profile_unset)));

        tap(profile, R.string.screen_edit_profile_title);
        Activity edit = follow();
        await(() -> fields(edit, R.id.edit_text_edit_profile_item).size() >= 3);
        // The rows: first name, birth year, gender.
        List<EditText> rows = fields(edit, R.id.edit_text_edit_profile_item);
        rows.get(0).setText("Ann");
        rows.get(2).performClick();
        idle();
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        menu(edit, R.id.action_save);

        await(edit::isFinishing);
        assertEquals(edit.getString(R.string.success_profile_updated_message), ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", account().properties.get("info.first_name"));
        assertEquals("female", account().properties.get("info.gender"));
        Activity again = ScreensTest.start(profile.getIntent());
        await(() -> shows(again, "Ann"));
        assertTrue(shows(again, again.getString(R.string.common_gender_female)));
    }

    @Test
    public void theExtendedProfileSavesTheChosenAttribute() throws Exception {
        completeProfileWithAnAttribute();
        Activity profile = profile();
        ScreensTest.click(profile, R.id.button_profile_score);
        Activity extended = follow();
        assertEquals(ExtendedProfileActivity.class, extended.getClass());
        await(() -> find(extended.getWindow().getDecorView(), "Pets") != null);

        chooseCat(extended);
        menu(extended, R.id.action_save);
        await(() -> Boolean.TRUE.equals(account().selections.get(11L)));
        await(extended::isFinishing);
    }

    @Test
    public void editingTheProfileSavesAChangedAttributeAlone() throws Exception {
        completeProfileWithAnAttribute();
        tap(profile(), R.string.screen_edit_profile_title);
        Activity edit = follow();
        await(() -> find(edit.getWindow().getDecorView(), "Pets") != null);

        chooseCat(edit);
        menu(edit, R.id.action_save);
        await(() -> Boolean.TRUE.equals(account().selections.get(11L)));
        await(edit::isFinishing);
    }

    @Test
    public void aFieldEditedBeforeAnAttributeIsChosenIsSavedToo() throws Exception {
        completeProfileWithAnAttribute();
        tap(profile(), R.string.screen_edit_profile_title);
        Activity edit = follow();
        await(() -> find(edit.getWindow().getDecorView(), "Pets") != null);

        fields(edit, R.id.edit_text_edit_profile_item).get(0).setText("Bo");
        chooseCat(edit);
        menu(edit, R.id.action_save);
        await(() -> Boolean.TRUE.equals(account().selections.get(11L)));
        assertEquals("Bo", account().properties.get("info.first_name"));
    }

    @Test
    public void aScannedPhoneNumberIsAnInvalidCode() throws Exception {
        QrScanActivity scan = ScreensTest.start(new Intent(app.app, QrScanActivity.class));
        scan.handleResult(new Result("tel:123", BarcodeFormat.QRCODE));
        assertEquals(scan.getString(R.string.error_qr_code_invalid_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmailChangeIsRequestedAndCancelled() throws Exception {
        tap(profile(), R.string.screen_edit_profile_title);
        Activity edit = follow();
        await(() -> find(edit.getWindow().getDecorView(), "ann@panel.test") != null);
        tap(edit.getWindow().getDecorView(), "ann@panel.test");
        Activity change = follow();
        await(() -> "ann@panel.test".equals(((EditText) change.findViewById(R.id.edit_text_current_email_address)).getText().toString()));

        ScreensTest.type(change, R.id.edit_text_new_email_address, "ann@mail.test");
        menu(change, R.id.action_save);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> app.server.mail.containsKey("ann@mail.test"));
        assertEquals("ann@mail.test", account().pendingEmail);
        await(() -> change.findViewById(R.id.linear_layout_confirmation_wrapper).getVisibility() == View.VISIBLE);
        assertEquals("ann@mail.test", ((Status) status()).getPendingEmail());

        menu(change, R.id.action_cancel_change);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(change::isFinishing);
        assertEquals(change.getString(R.string.success_email_change_canceled_message), ShadowToast.getTextOfLatestToast());
        assertNull(((Status) status()).getPendingEmail());
        assertEquals("ann@panel.test", ((Status) status()).getEmail());
    }
}
