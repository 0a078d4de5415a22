/*
 * Builds a settings list whose contents depend on a mode taken from the launching intent. The
 * overview mode lists notification, optional foreground-monitoring and tutorial entries; the
 * notification-settings mode lists three per-type notification switches. onCreate reads the mode
 * and sets the toolbar title, and onAttachedToWindow builds the PreferenceItem list and passes it
 * to a PreferenceAdapter, with this activity as both click and checked-change listener. Clicks
 * open the notification-settings screen or confirm a tutorial reset. Switch changes either toggle
 * the dependent settings entry or write the foreground flag to the app's shared preferences.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.PreferenceAdapter;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.model.PreferenceClickableItem;
import com.taldatix.panelsync.mediarewards.model.PreferenceHeaderItem;
import com.taldatix.panelsync.mediarewards.model.PreferenceItem;
import com.taldatix.panelsync.mediarewards.model.PreferenceSwitchItem;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.quanodor.appkit.AppKitRuntime;

public class PreferenceActivity extends AppCompatActivity implements PreferenceAdapter.PreferenceClickListener, PreferenceAdapter.PreferenceCheckedChangeListener {

    /**
     * These values travel in the "mode" intent extra and choose both the title and the list
     * contents.
     */
    public static final int MODE_OVERVIEW = 0;
    public static final int MODE_NOTIFICATION_SETTINGS = 1;

    /**
     * Static, so one value is shared by all instances; each onCreate overwrites it before
     * onAttachedToWindow reads it to build the list.
     */
    private static int mode;
    private ArrayList<PreferenceItem> preferences;
    private PreferenceAdapter preferenceAdapter;
    private RecyclerView recyclerView;
    private FrameLayout frameLayoutWrapper;

    private AppKitRuntime runtime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = AppKitRuntime.getRuntime(getApplicationContext());
        setContentView(R.layout.activity_preferences);

        ViewUtils.setDarkModeBackgroundColor((LinearLayout) findViewById(R.id.dark_background), this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        Toolbar toolbar = (Toolbar) findViewById(R.id.preferences_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (getIntent() != null) {
            // An intent without the extra falls back to the overview.
            mode = getIntent().getIntExtra("mode", MODE_OVERVIEW);
        }

        if (actionBar != null) {
            String title = getString(R.string.screen_settings_title);
            // Only the notification-settings mode replaces the default settings title.
            if (mode == MODE_NOTIFICATION_SETTINGS) {
                title = getString(R.string.settings_notification_settings_title);
            }

            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);

            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        frameLayoutWrapper = (FrameLayout) findViewById(R.id.frame_layout_foreground);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_preferences);
        LinearLayoutManager linearLayoutManagerCampaigns = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManagerCampaigns);

        ViewUtils.setUpRecyclerViewForForegroundShadow(this, recyclerView, frameLayoutWrapper);


        preferences = new ArrayList<>();

        // Item order matters: here the header is at position 0, the receive switch at 1 and the
        // settings entry at 2, which onPreferenceCheckedChange relies on.
        if (mode == MODE_OVERVIEW) {
            preferences.add(new PreferenceHeaderItem.Builder()
                    .title(R.string.settings_header_notifications)
                    .build());
            preferences.add(new PreferenceSwitchItem.Builder()
                    .tag("preference.notifications.receive")
                    .title(R.string.settings_receive_notifications_title)
                    .build());
            // The entry starts active according to the stored receive flag, which defaults to
            // true, so on first display it matches the switch above it.
            preferences.add(new PreferenceClickableItem.Builder()
                    .tag("preference.notifications.settings")
                    .title(R.string.settings_notification_settings_title)
                    .description(R.string.settings_notification_settings_description)
                    .active(MediaRewardsApplication.getPreferences().getBoolean("preference.notifications.receive", true))
                    .build());

            final Configuration configuration = MRConfiguration.of(runtime.getConfiguration());
            // Both conditions must hold; otherwise the monitoring header and switch are left out
            // and the tutorial header follows the notification entries directly.
            if (configuration.isForegroundModeEnabled() && configuration.isForegroundModeSupported()) {
                preferences.add(new PreferenceHeaderItem.Builder()
                        .title(R.string.settings_header_monitoring)
                        .build());
                // The stored value defaults to false, the same as the switch's enabledByDefault.
                preferences.add(new PreferenceSwitchItem.Builder()
                        .tag("preference.monitoring.foreground")
                        .title(R.string.settings_foreground_mode_title)
                        .description(R.string.settings_foreground_mode_description)
                        .active(MediaRewardsApplication.getPreferences().getBoolean("preference.monitoring.foreground", false))
                        .enabledByDefault(false)
                        .build());
            }
            preferences.add(new PreferenceHeaderItem.Builder()
                    .title(R.string.settings_header_tutorial)
                    .build());
            preferences.add(new PreferenceClickableItem.Builder()
                    .tag("preference.tutorial.reset")
                    .title(R.string.dialog_reset_tutorial_title)
                    .build());
        } else if (mode == MODE_NOTIFICATION_SETTINGS) {
            // These three switches carry tags and text only; no change handler here matches their
            // tags, so none of their toggles reaches the switch below.
            preferences.add(new PreferenceSwitchItem.Builder()
                    .tag("preference.notifications.score.receive")
                    .title(R.string.settings_notification_settings_multipliers_title)
                    .description(R.string.settings_notification_settings_multipliers_description)
                    .build());
            preferences.add(new PreferenceSwitchItem.Builder()
                    .tag("preference.notifications.messages.receive")
                    .title(R.string.settings_notification_settings_texts_title)
                    .description(R.string.settings_notification_settings_texts_description)
                    .build());
            preferences.add(new PreferenceSwitchItem.Builder()
                    .tag("preference.notifications.activity.receive")
                    .title(R.string.settings_notification_settings_idle_timeout_title)
                    .description(R.string.settings_notification_settings_idle_timeout_description)
                    .build());
        }

        // The adapter gets the same list object, so findPreferenceByTag changes items the adapter
        // displays.
        preferenceAdapter = new PreferenceAdapter(this, preferences);
        preferenceAdapter.setPreferenceClickListener(this);
        preferenceAdapter.setPreferenceCheckedChangeListener(this);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(preferenceAdapter);
    }

    @Override
    public void onPreferenceClick(View view, int position, PreferenceItem preferenceItem) {
        // Header items are built without a tag, and a switch on a null String throws a
        // NullPointerException, so untagged items are ignored.
        if (preferenceItem.getTag() == null) {
            return;
        }

        switch (preferenceItem.getTag()) {
            case "preference.notifications.settings":
                // Opens a second instance of this activity in notification-settings mode; it
                // overwrites the shared static mode, but this screen's list is already built.
                startActivity(new Intent(this, PreferenceActivity.class).putExtra("mode", PreferenceActivity.MODE_NOTIFICATION_SETTINGS));
                break;
            case "preference.tutorial.reset":
                // The dialog cannot be dismissed by tapping outside it; only the positive button
                // resets, and cancel does nothing.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.settings_reset_tutorial_title)
                        .setMessage(R.string.dialog_reset_tutorial_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.dialog_reset_tutorial_button_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                resetTutorial();
                            }
                        })
                        .show();
                break;
        }
    }


    @Override
    public void onPreferenceCheckedChange(int position, PreferenceItem preferenceItem) {

        switch (preferenceItem.getTag()) {
            case "preference.notifications.receive":
                PreferenceItem item = findPreferenceByTag("preference.notifications.settings");
                if (item != null) {
                    item.setActive(preferenceItem.isActive());
                }
                // Position + 1 targets the row just below the receive switch, which is the
                // settings entry in overview order: switch at 1, so row 2 is redrawn.
                preferenceAdapter.notifyItemChanged(position + 1);
                break;
            case "preference.monitoring.foreground":
                // Only the foreground flag is written here, and apply() saves it asynchronously.
                MediaRewardsApplication.getPreferences().edit().putBoolean("preference.monitoring.foreground", preferenceItem.isActive()).apply();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes this screen, returning to whatever launched it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up also just finishes rather than navigating to a declared parent, so it behaves
                // like Back.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keys are collected in a first pass and removed in a second, so the map being iterated is not
     * changed during the loop.
     */
    private void resetTutorial() {
        Set<String> keysToRemove = new HashSet<>();
        for (Map.Entry<String, ?> it : MediaRewardsApplication.getPreferences().getAll().entrySet()) {
            // The test runs on the entry's string form against the "onboarding." prefix, and the
            // entry's key is what gets stored for removal.
            if (it.toString().startsWith("onboarding.")) {
                keysToRemove.add(it.getKey());
            }
        }

        //Then remove them.
        for (String key : keysToRemove) {
            // Each key gets its own edit and asynchronous apply.
            MediaRewardsApplication.getPreferences().edit().remove(key).apply();
        }

        Toast.makeText(this, R.string.success_reset_tutorial_message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Linear search that returns the first item whose tag equals the given one, or null when none
     * matches; items without a tag are skipped.
     */
    private PreferenceItem findPreferenceByTag(String tag) {
        for (PreferenceItem it : preferences) {
            if (it.getTag() != null && it.getTag().equals(tag)) {
                return it;
            }
        }
        return null;
    }
}
