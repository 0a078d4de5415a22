/*
 * Debug screen that drives the AppKit runtime by hand. Each button either sends one runtime
 * message (start, stop, suspend, resume, reset, a property and attribute wipe, an invite-secret
 * request), opens another debug screen, or pokes local state such as notifications, the foreground
 * service or survey preferences. onCreate looks up the runtime and builds the toolbar, and the
 * button listeners are wired in onAttachedToWindow once the layout is attached. Between onResume
 * and onPause the activity is registered as the runtime's callback, so each state transition
 * produces a toast and refreshes the state label, and errors are toasted too.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.TextType;
import com.taldatix.panelsync.UserAttribute;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.application.NotificationDelegate;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.InviteSecretRequestMessage;
import com.taldatix.panelsync.message.PropertyDeleteMessage;
import com.taldatix.panelsync.message.ResetMessage;
import com.taldatix.panelsync.message.ResumeMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.message.SuspendMessage;
import com.taldatix.panelsync.message.UserAttributeReadMessage;
import com.taldatix.panelsync.message.UserAttributeWriteMessage;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.state.SuspendedState;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.ForegroundService;

/**
 * Implements RuntimeCallback so it can receive state changes, errors and configuration, but it
 * only receives them while resumed, because registration is tied to onResume and onPause.
 */
public class DebugActivity extends AppCompatActivity implements AppKitRuntime.RuntimeCallback {

    /**
     * Set once in onCreate from the application context; every button handler and the callback
     * registration use this same instance.
     */
    private AppKitRuntime runtime;
    /**
     * Shows the name of the runtime's current state; it is written in onResume and again on each
     * reported transition.
     */
    private TextView textViewState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        setContentView(R.layout.activity_debug);

        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_activity_coordinator_layout);
        ViewUtils.setDarkModeBackgroundColor(coordinatorLayout, this);

        Window window = this.getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for the status bar colour applied next
        // to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();

        // The title and up button are only configured when an action bar exists after
        // setSupportActionBar.
        if (actionBar != null) {
            SpannableString s = new SpannableString("Debug");
            // The span runs from 0 to the full length of the title and uses a typeface loaded from
            // an asset file; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from
            // inheriting it.
            s.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(s);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        textViewState = findViewById(R.id.text_view_state);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump makes every layout this activity inflates pass
        // through ViewPump's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Listeners are attached here rather than in onCreate; if the window is attached again,
     * setOnClickListener replaces each listener instead of adding a second one. The first group of
     * buttons is null-checked, so a layout without them still works.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Button button_reset_user = findViewById(R.id.button_reset_user);
        if (button_reset_user != null) {
            button_reset_user.setOnClickListener(v -> {
                // Deletes stored properties from every PropertyDeleteSource (EnumSet.allOf) and
                // then, without waiting, asks for the user attributes so they can be cleared as
                // well.
                runtime.send(new PropertyDeleteMessage(EnumSet.allOf(PropertyDeleteMessage.PropertyDeleteSource.class)));
                runtime.send(new UserAttributeReadMessage(), new UserAttributeReadMessage.Delegate() {

                    @Override
                    public void read(List<UserAttribute> userAttributes) {
                        List<UserAttribute> updatedAttributes = new ArrayList<>();
                        for (UserAttribute attribute : userAttributes) {
                            // Each attribute's clear() result is collected into a new list; the
                            // list passed to read is only iterated.
                            updatedAttributes.add(attribute.clear());
                        }

                        // Sent without a delegate, so neither success nor failure of the write is
                        // observed here.
                        runtime.send(new UserAttributeWriteMessage(updatedAttributes));
                    }

                    // A failed read is ignored; at that point the property deletion has already
                    // been sent, but the attributes stay as they were.
                    @Override
                    public void failure(String message) {
                    }
                });
            });
        }

        Button button_info = findViewById(R.id.button_info);
        if (button_info != null) {
            button_info.setOnClickListener(v -> {
                Intent intent = new Intent(DebugActivity.this, DebugInfoActivity.class);
                startActivity(intent);
            });
        }

        Button button_start = findViewById(R.id.button_start);
        if (button_start != null) {
            button_start.setOnClickListener(v -> {
                runtime.send(new StartMessage(true));
            });
        }

        Button button_stop = findViewById(R.id.button_stop);
        if (button_stop != null) {
            button_stop.setOnClickListener(v -> {
                runtime.send(new StopMessage(true));
            });
        }

        Button button_monitor = findViewById(R.id.button_monitor);
        if (button_monitor != null) {
            button_monitor.setOnClickListener(v -> {
                // The suspend deadline is an absolute time 10000 ms (10 s) after the tap; for
                // example, a tap at 1,000,000 ms passes 1,010,000.
                runtime.send(new SuspendMessage(System.currentTimeMillis() + 10000, true));
            });
        }

        Button button_resume = findViewById(R.id.button_resume);
        if (button_resume != null) {
            button_resume.setOnClickListener(v -> {
                runtime.send(new ResumeMessage(true));
            });
        }

        Button button_reset = findViewById(R.id.button_reset);
        if (button_reset != null) {
            button_reset.setOnClickListener(v -> {
                runtime.send(new ResetMessage());
            });
        }

        Button button_time_test = findViewById(R.id.button_time_test);
        if (button_time_test != null) {
            button_time_test.setOnClickListener(v -> {
                Intent intent = new Intent(DebugActivity.this, TimeTestActivity.class);
                startActivity(intent);
            });
        }

        Button button_notification_now = findViewById(R.id.button_notification_now);
        // This button and the ones after it are used without a null check, so the layout must
        // contain them.
        button_notification_now.setOnClickListener(v -> {

            List<Text> texts = new ArrayList<>();
            // Builds 20 texts with ids 0 to 19 and bodies "msg number 0" to "msg number 19", each
            // stamped with the current time. They are handed to a fresh NotificationDelegate,
            // whose idle timeout is then triggered.
            for (int i = 0; i < 20; ++i) {
                texts.add(new Text(i, "msg number " + i, new Date(), true, TextType.TEXT_TYPE_MESSAGE, true));
            }
            NotificationDelegate notificationDelegate = new NotificationDelegate();
            notificationDelegate.texts(texts);
            notificationDelegate.idleTimeout(true);
        });


        Button button_start_subject_failure = findViewById(R.id.button_start_foreground_service);
        button_start_subject_failure.setOnClickListener(v -> {
            Intent intent = new Intent(DebugActivity.this, ForegroundService.class);
            // The intent action tells the foreground service whether to start or stop. Both
            // buttons deliver it through startForegroundService, so the stop request also arrives
            // as a start command carrying the stop action.
            intent.setAction("appkit.ForegroundService.intent.start");
            ContextCompat.startForegroundService(this, intent);
        });

        Button button_stop_subject_failure = findViewById(R.id.button_stop_foreground_service);
        button_stop_subject_failure.setOnClickListener(v -> {
            Intent intent = new Intent(DebugActivity.this, ForegroundService.class);
            intent.setAction("appkit.ForegroundService.intent.stop");
            ContextCompat.startForegroundService(this, intent);
        });

        Button invite_friends_activity = findViewById(R.id.button_invite_friends_activity);
        invite_friends_activity.setOnClickListener(v -> {
            Intent intent = new Intent(DebugActivity.this, ShareActivity.class);
            startActivity(intent);
        });

        Button button_survey = findViewById(R.id.button_survey);
        button_survey.setOnClickListener(v -> {
            startActivity(new Intent(DebugActivity.this, SurveyActivity.class));
        });

        Button button_clear_survey = findViewById(R.id.button_clear_survey);
        button_clear_survey.setOnClickListener(v -> {
            SharedPreferences preferences = MediaRewardsApplication.getPreferences();
            // Stores an empty set under survey1.state instead of removing the key; apply() commits
            // the change in memory at once and writes it to disk asynchronously.
            preferences.edit().putStringSet("survey1.state", new HashSet<>()).apply();
        });

        Button button_invite_secret = findViewById(R.id.button_invite_secret);
        button_invite_secret.setOnClickListener(v -> {

            // The indeterminate dialog stays up until the request answers through one of its two
            // delegate methods.
            ProgressDialog progressDialog = new ProgressDialog(DebugActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.dialog_loading_message));
            progressDialog.show();

            runtime.send(new InviteSecretRequestMessage(), new InviteSecretRequestMessage.Delegate() {

                @Override
                public void inviteSecret(String inviteSecret) {

                    // Checking isShowing first covers a dialog that the user has already
                    // cancelled.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DebugActivity.this);
                    alertDialogBuilder.setTitle("Invite secret");
                    alertDialogBuilder.setMessage(inviteSecret);
                    alertDialogBuilder.setCancelable(true);
                    // A null listener makes OK simply close the dialog.
                    alertDialogBuilder.setPositiveButton(R.string.button_ok, null);

                    alertDialogBuilder.show();
                }

                @Override
                public void failure(String message) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // On failure, the message text from the runtime is shown as a short toast.
                    Toast.makeText(DebugActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The label is refreshed on resume because any transition that happened while paused never
        // reached onStateChange.
        textViewState.setText(runtime.getState().name());
        runtime.registerRuntimeCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering here mirrors the registration in onResume, so callbacks stop once the
        // screen leaves the foreground.
        runtime.unregisterRuntimeCallback(this);
    }

    @Override
    public void onError(AppKitRuntime runtime, AppKitException e) {

        // Concatenating with "" turns a null localized message into the text "null" instead of
        // passing null to makeText.
        Toast.makeText(DebugActivity.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStateChange(AppKitRuntime runtime, AppKitState oldState, AppKitState newState) {

        // textViewState is assigned in onCreate; the guard skips the toast and label update while
        // it is still unset.
        if (textViewState != null) {

            // The nested checks map known (old, new) pairs to a fixed message. For example,
            // Inactive to Active gives "Started monitoring", while Locked to Active matches no
            // inner branch and leaves text null.
            String text = null;

            if (LockedState.TYPE.is(oldState)) {

                if (InactiveState.TYPE.is(newState)) {
                    text = "Authenticated successfully";
                }
            } else if (InactiveState.TYPE.is(oldState)) {

                if (LockedState.TYPE.is(newState)) {
                    text = "Reset successfully";
                } else if (ActiveState.TYPE.is(newState)) {
                    text = "Started monitoring";
                } else if (SuspendedState.TYPE.is(newState)) {
                    text = "Suspended successfully";
                }
            } else if (ActiveState.TYPE.is(oldState)) {

                if (InactiveState.TYPE.is(newState)) {
                    text = "Stopped monitoring";
                } else if (SuspendedState.TYPE.is(newState)) {
                    text = "Suspended monitoring";
                }
            } else if (SuspendedState.TYPE.is(oldState)) {

                if (ActiveState.TYPE.is(newState)) {
                    text = "Started monitoring";
                } else if (InactiveState.TYPE.is(newState)) {
                    text = "Resumed successfully";
                } else if (LockedState.TYPE.is(newState)) {
                    text = "Reset successfully";
                }
            }

            if (text == null) {
                // Any pair not matched above, including one from a state outside the four checked,
                // falls through to this message built from both states' toString values.
                text = String.format("Unexpected transition %s -> %s", oldState, newState);
            }

            Toast.makeText(DebugActivity.this, text, Toast.LENGTH_SHORT).show();

            // Uses name(), the same form onResume shows, so the label looks the same however it
            // was last set.
            textViewState.setText(newState.name());
        }
    }

    /**
     * Configuration pushed by the runtime is accepted and ignored on this screen.
     */
    @Override
    public void onConfiguration(AppKitRuntime runtime, Map<String, String> configuration) {

    }
}
