/*
 * Hosts the main signed-in screen: a header showing a background, brand logo or the latest matched
 * content, a bottom navigation bar whose tabs and pager fragments come from the runtime
 * configuration, and a monitoring popup that mirrors the runtime state. The activity sends
 * messages with delegates to the AppKit runtime and, while resumed, receives its state,
 * configuration and error callbacks. Each state change restyles the header and the monitoring
 * controls, and a locked or authenticated state sends the user to another screen and finishes this
 * one. Dialogs, onboarding prompts and pushed activities share one allowDialog gate: it opens on
 * resume, closes when something is shown and reopens on dismissal. Incoming intents carry tab
 * indexes, feature requests, message-of-the-day flags, wake-up extras and VIEW links that validate
 * an email change or sign in with a token.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.taldatix.panelsync.Action;
import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.FeatureAction;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.PermissionAction;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.adapter.BottomNavigationItem;
import com.taldatix.panelsync.mediarewards.adapter.BottomNavigationViewPagerAdapter;
import com.taldatix.panelsync.mediarewards.application.ActionHelper;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.application.OnboardingHelper;
import com.taldatix.panelsync.mediarewards.application.WhiteLabel;
import com.taldatix.panelsync.mediarewards.fragment.GeofenceFragment;
import com.taldatix.panelsync.mediarewards.fragment.InviteFragment;
import com.taldatix.panelsync.mediarewards.fragment.MonitorFragment;
import com.taldatix.panelsync.mediarewards.fragment.OverviewBaseFragment;
import com.taldatix.panelsync.mediarewards.fragment.RateDialogFragmentWindow;
import com.taldatix.panelsync.mediarewards.fragment.StatusDetailsFragment;
import com.taldatix.panelsync.mediarewards.fragment.StatusFragment;
import com.taldatix.panelsync.mediarewards.fragment.TimelineFragment;
import com.taldatix.panelsync.mediarewards.fragment.WakeUpDialogFragmentWindow;
import com.taldatix.panelsync.mediarewards.util.FirebaseUtils;
import com.taldatix.panelsync.mediarewards.util.MonitoringUtil;
import com.taldatix.panelsync.mediarewards.util.SafeRunnable;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.mediarewards.widget.MaterialTapTargetPrompt;
import com.taldatix.panelsync.mediarewards.widget.RipplePulseLayout;
import com.taldatix.panelsync.message.ActionListenerMessage;
import com.taldatix.panelsync.message.AuthenticateMessage;
import com.taldatix.panelsync.message.EmailChangeValidateMessage;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.MOTDListenerMessage;
import com.taldatix.panelsync.message.MonitorListenerMessage;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.message.ResumeMessage;
import com.taldatix.panelsync.message.StatusMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.message.TextReadMessage;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.state.SuspendedState;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKit;
import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitState;

/**
 * Acts as its own dialog dismiss listener, runtime callback, action delegate and
 * message-of-the-day delegate. The runtime callback is registered only between onResume and
 * onPause. The action and message-of-the-day listeners are registered once in onCreate.
 */
public class OverviewActivity extends AppCompatActivity implements DialogInterface.OnDismissListener, AppKitRuntime.RuntimeCallback, ActionListenerMessage.Delegate, MOTDListenerMessage.Delegate {
    private AppKitRuntime runtime;
    /**
     * Gate for anything modal. onResume sets it to true unless an onboarding prompt is up. Showing
     * a dialog or starting an action or message activity sets it to false, and onPause also sets
     * it to false. onDismiss and the onboarding completion callback set it back to true.
     */
    private boolean allowDialog;
    /**
     * True while an onboarding prompt from OnboardingHelper is on screen. It keeps onResume from
     * reopening allowDialog underneath the prompt.
     */
    private boolean onboardingShown;
    /**
     * The wake-up extras come from getIntent(), which onResume reads again on every resume. This
     * flag makes them act only once per activity instance.
     */
    private boolean processedWakeUp;
    private WakeUpDialogFragmentWindow wakeUpFragmentWindow;
    private RateDialogFragmentWindow rateDialogFragmentWindow;
    private String projectLogoUrl;
    /**
     * True while matched content fills the header. It is set by displayMatch and reset by
     * loadBackground. onStart and onStop skip reloading or clearing header images while it is
     * true, so a shown match survives a stop and start.
     */
    private boolean displayMatch;
    private AppBarLayout appBarLayout;
    private BottomNavigationViewPagerAdapter adapter;
    private AHBottomNavigation bottomNavigation;
    /**
     * Tab index taken from the "bottomNavigationCurrentItem" intent extra; -1 means the intent
     * named no tab. A value other than -1 wins over the saved index in
     * updateBottomNavigationIndex.
     */
    private int bottomNavigationIndexFromIntent;
    /**
     * Tab to restore when the intent named none. onPause, onRestoreInstanceState and
     * onSaveInstanceState keep it current.
     */
    private int bottomNavigationIndexFromSavedInstanceState = 0;
    /**
     * Fragment on the visible page. It lets the tab listener call willBeHidden on the old fragment
     * before the pager moves and willBeDisplayed on the new one afterwards.
     */
    private OverviewBaseFragment currentFragment;
    private MonitorListenerMessage.Delegate monitorDelegate;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow. Every callback of the monitor
     * delegate checks it first, so runtime events that arrive while the window is detached touch
     * no views or dialogs.
     */
    private boolean monitorDelegateAttached;
    /**
     * Drawable for the default header background. In this class it is only ever set to bg_cutie,
     * the first time loadBackground runs.
     */
    private Integer previousImageResource;
    /**
     * Maps the random request code of each message-of-the-day activity to the runtime's callback.
     * onActivityResult runs the callback when that activity returns.
     */
    private HashMap<Integer, Runnable> motdRunnables = new HashMap<>();
    private Button monitoringNavigationButton;
    private TextView monitoringTitle;
    private TextView monitoringDescription;
    private Button monitoringButton;
    private TextView monitoringStateText;
    private View popupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The runtime is fetched with the application context, so it is not tied to this
        // activity's lifetime.
        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        AppKitState s = runtime.getState();
        // Runs before the state checks below. The channel exists even if a redirect follows.
        createActivityNotificationChannel();
        // Authenticated users go to the intro flow and locked users to a cleared authentication
        // task. Setup continues after either redirect, and onResume's updateFieldsWithNewState
        // finishes this activity for the same two states.
        if (AuthenticatedState.TYPE.is(s)) {
            startActivity(ActionHelper.getIntroActionIntent(this, getConfiguration()));
        } else if (LockedState.TYPE.is(s)) {
            startActivity(new Intent(this, AuthenticationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }

        setContentView(R.layout.activity_overview);

        // The window draws the system bar backgrounds itself, so the transparent status bar colour
        // lets the header image show behind the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        // Must run before any state update. updateFieldsWithNewState and updateWhiteLabelContent
        // check monitoringTitle, which is set here, to decide whether the monitoring views exist
        // yet.
        setupMonitoringButton();

        // The monitor delegate is kept in a field. Each of the three listener messages below is
        // sent once per onCreate, with this activity or that delegate receiving the events.
        this.monitorDelegate = createMonitorDelegate();
        this.runtime.send(new ActionListenerMessage(), this);
        this.runtime.send(new MonitorListenerMessage(), monitorDelegate);
        this.runtime.send(new MOTDListenerMessage(), this);

        // The factories must be registered before onResume's delayed OnboardingHelper.showPrompt
        // call can look them up.
        registerPromptFactories();

        // processIntent reads the plain extras. handleIntent then handles ACTION_VIEW links. Both
        // run again from onNewIntent.
        processIntent(getIntent());
        handleIntent(getIntent());
    }

    /**
     * Inflates the popup layout once, without a parent, and keeps it in popupView. Each popup
     * shown later reuses this same view, and the state-update methods write their texts into it.
     * The toolbar button is shown only when the monitor tab is hidden, so it stands in for that
     * tab.
     */
    private void setupMonitoringButton() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.monitoring_layout, null);
        monitoringTitle = popupView.findViewById(R.id.monitoring_title);
        monitoringDescription = popupView.findViewById(R.id.monitoring_description);
        monitoringStateText = popupView.findViewById(R.id.monitoring_state_text);
        monitoringButton = popupView.findViewById(R.id.monitoring_button);
        monitoringNavigationButton = findViewById(R.id.monitoring_navigation_button);
        monitoringNavigationButton.setVisibility(getConfiguration().isMonitorTabVisible() ? View.GONE : View.VISIBLE);

        monitoringNavigationButton.setOnClickListener(view ->
            onMonitoringButtonClicked()
        );
    }

    private void updateMonitoringButtonText(String title){
        monitoringNavigationButton.setText(title);
    }

    /**
     * Shows a new popup and then attaches the click handler to the popup's action button. Because
     * of this order, the handler reads the runtime state at click time rather than when the popup
     * opens.
     */
    private void onMonitoringButtonClicked(){
        presentMonitoringPopup();
        setupMonitoringView();
    }

    private void setupMonitoringView(){
        if (monitoringButton != null) {

            monitoringButton.setOnClickListener(view -> {
                AppKitState state = this.runtime.getState();
                // Suspended resumes. Inactive for permission asks for recording permission. Active
                // with manual stop stops. Every other case shows the suspend list over this screen,
                // which needs no tab.
                if (SuspendedState.TYPE.is(state)) {
                    this.runtime.send(new ResumeMessage(true));
                } else {
                    // The code treats a null result from as() to mean the state is not of that
                    // type. That is how it tells inactive and active apart from the other states.
                    InactiveState is = InactiveState.TYPE.as(state);
                    ActiveState as = ActiveState.TYPE.as(state);
                    if (is != null) {
                        // Inactive because recording permission was refused: the button asks for
                        // the permission again. Any other inactive reason opens the suspend list.
                        if (is.getRejectReason().contains(RejectReason.PERMISSION)) {
                            this.runtime.send(new PermissionRequestMessage(Permission.RECORD, true));
                        } else {
                            MonitoringUtil.showSuspendList(this, this.runtime);
                        }
                    } else if (as != null) {
                        if (getConfiguration().isManualStopSupported()) {
                            this.runtime.send(new StopMessage(true));
                        } else {
                            MonitoringUtil.showSuspendList(this, this.runtime);
                        }
                    } else {
                        MonitoringUtil.showSuspendList(this, this.runtime);
                    }
                }
            });
        }
    }

    /**
     * Starts or stops the ripple and then updates the state label. If the layout has no ripple
     * view, the label is left unchanged. The Boolean is unboxed in the if, so a null would throw;
     * both callers pass a value built from a comparison.
     */
    private void updatePulseStateAnimation(Boolean state){
        RipplePulseLayout pulse = popupView.findViewById(R.id.ripple_pulse);
        if (pulse != null) {
            if (state) {
                pulse.startRippleAnimation();
            } else {
                pulse.stopRippleAnimation();
            }
            updatePulseTextState(state);
        }
    }

    /**
     * Picks the label text, text colour and background from the active flag. The background comes
     * from one of four drawables, chosen by the flag and by dark mode.
     */
    private void updatePulseTextState(Boolean state){
        monitoringStateText.setText(
            getString(state ? R.string.white_label_state_active_title : R.string.white_label_state_suspended_indefinitely_title
        ));

        monitoringStateText.setTextColor(ContextCompat.getColor(
            this, state ? R.color.liveColor : R.color.secondaryTextColor
        ));

        if (ViewUtils.isDarkMode(getApplicationContext())) {
            monitoringStateText.setBackground(ContextCompat.getDrawable(
                this, state ? R.drawable.monitoring_active_state_dark : R.drawable.monitoring_inactive_state_dark
            ));
        } else {
            monitoringStateText.setBackground(ContextCompat.getDrawable(
                this, state ? R.drawable.monitoring_active_state : R.drawable.monitoring_inactive_state
            ));
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private void presentMonitoringPopup(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        PopupWindow popupWindow = new PopupWindow(popupView, displayMetrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.MonitoringAnimation);

        popupWindow.showAtLocation(popupView, Gravity.TOP,
                ViewUtils.getViewOnScreenLocation(monitoringNavigationButton).x,
                ViewUtils.getViewOnScreenLocation(monitoringNavigationButton).y + 24);

        popupView.setOnTouchListener((v, event) -> {
            popupWindow.dismiss();
            return true;
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("PanelSync", "onNewIntent: " + intent);
        super.onNewIntent(intent);
        processIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handles three optional extras. A Feature extra becomes a user-initiated
     * FeatureRequestMessage. showMOTD asks the runtime again for the message of the day with this
     * activity as delegate. A tab index is stored and applied. A null intent changes nothing.
     */
    private void processIntent(Intent intent) {
        if (intent != null) {
            Feature feature = (Feature) intent.getSerializableExtra("featureRequestMessage");
            if (feature != null) {
                this.runtime.send(new FeatureRequestMessage(feature, true));
            }

            if (intent.getBooleanExtra("showMOTD", false)) {
                this.runtime.send(new MOTDListenerMessage(true), this);
            }

            // A missing extra stores -1, so a later tab change falls back to the saved index. When
            // this runs from onCreate, bottomNavigation is still null and
            // updateBottomNavigationIndex does nothing; setupBottomNavigation applies the stored
            // index once the bar exists.
            bottomNavigationIndexFromIntent = intent.getIntExtra("bottomNavigationCurrentItem", -1);
            updateBottomNavigationIndex();
        }
    }

    private void handleIntent(final Intent intent) {
        String host;

        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        host = intent.getData().getPath().replace("/", "");

        final String tokenString = intent.getData().getQueryParameter("token");
        if (intent.getData().getScheme().equals("mediarewards")) {
            host = intent.getData().getHost();
        }

        // The progress dialog is built for every token link but shown only when allowDialog is
        // true. It is false during onCreate, so a link that starts the activity runs with no
        // dialog. For that reason every dismissal first checks isShowing().
        if (tokenString != null) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(this.getString(R.string.dialog_loading_message));
            if (this.allowDialog) {
                progressDialog.show();
            }

            // Email-change validation needs a signed-in user, so a locked runtime gets the
            // not-logged-in toast. The sign-in branch below requires the opposite: only a locked
            // runtime may authenticate.
            if (host.equals("validate")) {
                AppKitState state = runtime.getState();
                if (LockedState.TYPE.is(state)) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(this, this.getString(R.string.error_not_logged_in_message), Toast.LENGTH_LONG).show();
                } else {
                    this.runtime.send(new EmailChangeValidateMessage(tokenString), new EmailChangeValidateMessage.Delegate() {
                        @Override
                        public void emailChanged() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Toast.makeText(OverviewActivity.this, OverviewActivity.this.getString(R.string.success_email_changed_message), Toast.LENGTH_LONG).show();
                            // A local broadcast tells other components in this process that the
                            // email changed, so they can refresh.
                            LocalBroadcastManager.getInstance(OverviewActivity.this).sendBroadcast(new Intent("emailChanged"));
                        }

                        @Override
                        public void failure(boolean invalidLink, boolean expiredLink, String message) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // The link flags replace the server message with local strings.
                            // Expired is checked last, so when both flags are true the expired
                            // text is shown.
                            if (invalidLink) {
                                message = OverviewActivity.this.getString(R.string.error_link_invalid_message);
                            }

                            if (expiredLink) {
                                message = OverviewActivity.this.getString(R.string.error_link_expired_message);
                            }

                            Toast.makeText(OverviewActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                AppKitState state = runtime.getState();
                if (!LockedState.TYPE.is(state)) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(this, this.getString(R.string.error_already_logged_in_message), Toast.LENGTH_LONG).show();
                } else {
                    this.runtime.send(new AuthenticateMessage(tokenString), new AuthenticateMessage.Delegate() {
                        @Override
                        public void authenticated() {
                            // Records the sign-in method as "link" in Firebase Analytics. A
                            // second, separate success event is logged through FirebaseUtils
                            // below.
                            Bundle params = new Bundle();
                            params.putString("bm_authentication", "link");
                            FirebaseAnalytics.getInstance(OverviewActivity.this.getApplicationContext()).logEvent("bm_authentication", params);

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            FirebaseUtils.logFirebaseEvent(OverviewActivity.this, FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_SUCCESS);

                        }

                        @Override
                        public void failure(boolean invalidLink, boolean expiredLink, String message) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Each failure flag logs its own reason. If both are set, both events
                            // are logged and the expired message is shown.
                            if (invalidLink) {
                                message = OverviewActivity.this.getString(R.string.error_link_invalid_message);
                                FirebaseUtils.logFirebaseEvent(OverviewActivity.this, FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_FAIL, "invalid_link");
                            }

                            if (expiredLink) {
                                message = OverviewActivity.this.getString(R.string.error_link_expired_message);
                                FirebaseUtils.logFirebaseEvent(OverviewActivity.this, FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_FAIL, "expired_link");
                            }

                            Toast.makeText(OverviewActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } else {
            FirebaseUtils.logFirebaseEvent(this, FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_FAIL, "invalid_link");
            Toast.makeText(this, R.string.error_link_invalid_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new MRConfiguration wrapper on each call, so callers always read the runtime's
     * current configuration map instead of a cached one.
     */
    private MRConfiguration getConfiguration() {
        return new MRConfiguration(this.runtime.getConfiguration());
    }

    @Override
    public void onAttachedToWindow() {
        setupBottomNavigation();
        setupAppBarLayout();

        super.onAttachedToWindow();
        AppKitState state = this.runtime.getState();
        if (!LockedState.TYPE.is(state)) {
            updateWhiteLabelContent(WhiteLabel.of(this.runtime.getConfiguration()), state);
        }
        this.monitorDelegateAttached = true;
    }

    /**
     * Each delegate captures its own registration counter and a holder for the pending progress
     * dialog. Together they link registrationStarted, registration and registrationFinished into
     * one registration run.
     */
    private MonitorListenerMessage.Delegate createMonitorDelegate() {
        AtomicInteger registrationCount = new AtomicInteger();
        AtomicReference<ProgressDialog> progressDialog = new AtomicReference<>();
        return new MonitorListenerMessage.Delegate() {
            @Override
            public void registrationStarted() {
                if (OverviewActivity.this.monitorDelegateAttached) {
                    // The counter is reset at the start of every run, so the no-content check in
                    // registrationFinished counts only this run's items.
                    registrationCount.set(0);

                    ProgressDialog pd = new ProgressDialog(OverviewActivity.this);
                    pd.setMessage(OverviewActivity.this.getString(R.string.dialog_registering_content_message));
                    pd.setIndeterminate(true);
                    pd.setCancelable(false);
                    // The dialog is shown only if no other dialog is held. If a previous run's
                    // dialog is still pending, the new one is never shown and the old one stays
                    // until registrationFinished takes it.
                    if (progressDialog.weakCompareAndSet(null, pd)) {
                        pd.show();
                    }
                }
            }

            @Override
            public void registration(String registrationId, Map<String, String> content) {
                if (OverviewActivity.this.monitorDelegateAttached) {
                    registrationCount.incrementAndGet();

                    // Preloads each registered item's image, built from the image base plus the
                    // relative path, so a later match can be shown without waiting for the
                    // download.
                    String url = content.get("image");
                    if (url != null && !url.isEmpty()) {
                        Configuration config = new MRConfiguration(OverviewActivity.this.runtime.getConfiguration());

                        preloadImage(config.getImageBase() + url);
                    }
                }
            }

            @Override
            public void registrationFinished() {
                if (OverviewActivity.this.monitorDelegateAttached) {
                    // getAndSet(null) takes the dialog and clears the holder in one step. The
                    // dialog is therefore dismissed at most once, and the next registrationStarted
                    // can show a new one.
                    ProgressDialog pd = progressDialog.getAndSet(null);
                    if (pd != null) {
                        pd.dismiss();
                    }

                    // A run that reported no registrations at all tells the user that no content
                    // is available.
                    if (registrationCount.get() == 0) {
                        Toast.makeText(OverviewActivity.this, OverviewActivity.this.getString(R.string.error_no_content_available_message), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void monitoringStarted() {
                if (OverviewActivity.this.monitorDelegateAttached) {
                    // The screen stays on from monitoringStarted until monitoringFinished clears
                    // the flag.
                    OverviewActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void monitoringFinished() {
                if (OverviewActivity.this.monitorDelegateAttached) {
                    OverviewActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void liveMatch(String registrationId, Map<String, String> content) {
                if (OverviewActivity.this.monitorDelegateAttached) {
                    match(content);
                }
            }

            @Override
            public void progressiveMatch(String registrationId, Map<String, String> content) {
                if (OverviewActivity.this.monitorDelegateAttached) {
                    match(content);
                }
            }

            @Override
            public void progressiveMatchNotFound() {
                if (OverviewActivity.this.monitorDelegateAttached) {
                    Toast.makeText(OverviewActivity.this, OverviewActivity.this.getString(R.string.toast_no_match_found), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(String message) {
                if (OverviewActivity.this.monitorDelegateAttached) {
                    Toast.makeText(OverviewActivity.this, OverviewActivity.this.getString(R.string.toast_not_initialized), Toast.LENGTH_LONG).show();
                }
            }

            // Live and progressive matches share this path. An item with an image path fills the
            // header with image, title and subtitle. An item without one restores the default
            // background and logo.
            private void match(Map<String, String> content) {
                String imagePath = content.get("image");
                String title = content.get("title");
                String subTitle = content.get("sub-title");
                if (imagePath != null && !imagePath.isEmpty()) {
                    Configuration config = OverviewActivity.this.getConfiguration();
                    OverviewActivity.this.displayMatch(config.getImageBase() + imagePath, title, subTitle);
                } else {
                    OverviewActivity.this.loadBackground();
                    OverviewActivity.this.loadProjectLogo();
                }
            }
        };
    }

    /**
     * Installs a new AppBarLayout.Behavior whose drag callback always refuses. The user cannot
     * drag the header open or closed; only setExpanded in the tab listener changes it.
     */
    private void setupAppBarLayout() {
        appBarLayout = findViewById(R.id.app_bar_layout_overview);

        CoordinatorLayout.LayoutParams _params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        _params.setBehavior(new AppBarLayout.Behavior());
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) _params.getBehavior();
        if (behavior != null) {
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
        }
    }

    @Override
    public void requestAction(Action action, boolean requestedByUser) {
        boolean allowAction = false;

        if (action instanceof PermissionAction) {
            Permission permission = ((PermissionAction) action).getPermission();
            switch (permission) {
                default:
                    allowAction = this.allowDialog;
                    break;
            }
        } else if (action instanceof FeatureAction) {
            Feature feature = ((FeatureAction) action).getFeature();
            switch (feature) {
                case PROTECTED_APP:
                    if (ActionHelper.getActionRequestCount(this, action) == 0) {
                        allowAction = true;
                    } else {
                        allowAction = false;
                    }
                    break;
                case APP_VERSION:
                    if (requestedByUser) {
                        ActionHelper.openAppStore(this);
                    } else {
                        allowAction = this.allowDialog;
                    }
                    break;
                default:
                    allowAction = this.allowDialog;
                    break;
            }
        }

        if (allowAction) {
            if (action instanceof FeatureAction) {
                // An invite request is dropped while the invite tab is already selected. The
                // current tab is matched by its title string.
                if (((FeatureAction) action).getFeature() == Feature.INVITE) {
                    //If current tab is InviteTab don't proceed, avoid not necessary dialogs
                    if (bottomNavigation.getItem(bottomNavigation.getCurrentItem()).getTitle(this).equals(getString(R.string.tab_overview_invite))){
                        return;
                    };
                }
            }

            // ActionHelper decides whether the request goes ahead. exclusive is true only when the
            // action's request count is above zero at this point; it is passed into the intent
            // ActionHelper builds.
            if (ActionHelper.requestAction(this, action, requestedByUser)) {
                boolean exclusive = ActionHelper.getActionRequestCount(this, action) <= 0 ? false : true;
                Intent intent = ActionHelper.getActionIntent(this, action, WhiteLabel.of(this.runtime.getConfiguration()), exclusive);

                // Closing the gate keeps other dialogs from opening over the action screen. The
                // next onResume reopens it.
                this.allowDialog = false;

                this.startActivity(intent);
            }
        }
    }



    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.monitorDelegateAttached = false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!this.displayMatch) {
            loadBackground();
            loadProjectLogo();
        }

        AppKit.onActivate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!this.onboardingShown) {
            this.allowDialog = true;
        }

        updateFieldsWithNewState(this.runtime.getState());
        this.runtime.registerRuntimeCallback(this);

        invalidateOptionsMenu();

        //postpone dialogs to give the UI a chance to properly render
        new Handler().postDelayed(() -> {
            if (allowDialog) {
                if (!onboardingShown) {
                    if (OnboardingHelper.showPrompt(this, 250, () -> {
                        allowDialog = true;
                        onboardingShown = false;

                        showRateDialog();
                    })) {
                        allowDialog = false;
                        onboardingShown = true;
                    }
                }
            }
        }, 1000);

        // Handles the wake-up extras once per instance. With permission, the wake-up dialog opens
        // with the score and start-of-day score, each defaulting to 0 when absent. Without
        // permission, the runtime is asked for recording permission instead.
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("showWakeUp", false) && !this.processedWakeUp) {
            this.processedWakeUp = true;
            if (intent.getBooleanExtra("hasPermission", false)) {
                showWakeupDialog(intent.getIntExtra("score", 0), intent.getIntExtra("startOfDayScore", 0));
            } else {
                this.runtime.send(new PermissionRequestMessage(Permission.RECORD, true));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.runtime.unregisterRuntimeCallback(this);
        this.allowDialog = false;

        MaterialTapTargetPrompt activePrompt = OnboardingHelper.getActivePrompt(this);
        if (activePrompt != null) {
            activePrompt.dismiss();
        }

        if (this.bottomNavigation != null) {
            bottomNavigationIndexFromSavedInstanceState = this.bottomNavigation.getCurrentItem();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppKit.onPassivate();

        if (!this.displayMatch) {
            AppCompatImageView bgOverview = findViewById(R.id.bg_overview);
            if (bgOverview != null) {
                Glide.with(MediaRewardsApplication.getInstance()).clear(bgOverview);
            }

            AppCompatImageView brandIcon = findViewById(R.id.brand_icon);
            if (brandIcon != null) {
                Glide.with(MediaRewardsApplication.getInstance()).clear(brandIcon);
            }

            AppCompatImageView matchImage = findViewById(R.id.match_image);
            if (matchImage != null) {
                Glide.with(MediaRewardsApplication.getInstance()).clear(matchImage);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_overview, menu);

        final MenuItem showInfoScreen = menu.findItem(R.id.action_show_info_screen);
        final RelativeLayout badgeLayout = (RelativeLayout) showInfoScreen.getActionView();
        itemBadgeTextView = badgeLayout.findViewById(R.id.text_view_badge_count);
        final ImageButton iconButton = (ImageButton) badgeLayout.findViewById(R.id.badge_icon_button);
        iconButton.setOnClickListener(v -> startActivity(new Intent(this, InfoActivity.class)));

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateBadge();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set by onCreateOptionsMenu. updateBadge writes into it only from its async status callback.
     */
    private TextView itemBadgeTextView;
    private int badgeCount;
    /**
     * True while a badge query is in flight. It drops overlapping refreshes. Every callback path
     * of the two queries resets it.
     */
    private boolean isUpdatingBadge;

    /**
     * Chains two async queries. The first counts inbound texts marked new, and the status query
     * then adds one if the user's info is incomplete. For example, 3 new inbound texts plus
     * incomplete info show "4", and any count above 99 shows "99". A count of zero hides the
     * badge. A failure in either query leaves the badge unchanged.
     */
    private void updateBadge() {
        if (isUpdatingBadge) {
            return;
        }

        isUpdatingBadge = true;
        this.runtime.send(new TextReadMessage(), new TextReadMessage.Delegate() {
            @Override
            public void read(List<Text> texts) {
                badgeCount = 0;
                for (Text text : texts) {
                    if (text.isInbound() && text.isNew()) {
                        badgeCount++;
                    }
                }

                runtime.send(new StatusMessage(), new StatusMessage.Delegate() {
                    @Override
                    public void status(Status status) {
                        if (status != null) {
                            if (!status.isUserInfoComplete()) {
                                badgeCount++;
                            }
                        }
                        itemBadgeTextView.setText(badgeCount > 99 ? "99" : String.valueOf(badgeCount));
                        itemBadgeTextView.setVisibility(badgeCount > 0 ? View.VISIBLE : View.GONE);
                        isUpdatingBadge = false;
                    }

                    @Override
                    public void failure(String message) {
                        isUpdatingBadge = false;

                    }
                });
            }

            @Override
            public void failure(String message) {
                isUpdatingBadge = false;
            }
        });
    }

    @Override
    public void onError(final AppKitRuntime runtime, final AppKitException ex) {
        MRConfiguration config = new MRConfiguration(runtime.getConfiguration());
        if (config.isDebugEnabled()) {
            Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStateChange(final AppKitRuntime runtime, final AppKitState oldState, final AppKitState newState) {
        updateFieldsWithNewState(newState);
    }

    @Override
    public void onConfiguration(AppKitRuntime runtime, Map<String, String> config) {
        updateWhiteLabelContent(WhiteLabel.of(config), runtime.getState());

        // Update Bottom Navigation when configuration has changed
        setupBottomNavigation();
    }

    /**
     * The logo is reloaded only when the configured URL is non-null and differs from the one
     * already loaded. The popup is "active" only when the label's state title exactly equals the
     * active-title string resource. Any other title, including null, counts as inactive and shows
     * the suspended title on the toolbar button.
     */
    private void updateWhiteLabelContent(WhiteLabel label, AppKitState state){
        String projectLogo = label.getProjectLogoUrl();
        if (projectLogo != null && !projectLogo.equals(this.projectLogoUrl)) {
            this.projectLogoUrl = projectLogo;
            loadProjectLogo();
        }

        if(monitoringTitle != null){
            String title = label.getStateTitle(state);
            Boolean active = title != null && title.equals(getString(R.string.white_label_state_active_title));

            monitoringButton.setText(label.getStateAction(state));
            monitoringTitle.setText(title);
            monitoringDescription.setText(label.getStateText(state));

            updateMonitoringButtonText( !active ? getString(R.string.white_label_state_suspended_indefinitely_title) : title);
            updatePulseStateAnimation(active);
        }
    }


    @Override
    public void onBackPressed() {
        this.moveTaskToBack(true);
    }

    /**
     * Resets the header to its default look. It clears displayMatch, sets the overlay to 80%
     * opacity, loads the default drawable into the background, hides every match view and shows
     * the app name. Each view is null-checked except the overlay.
     */
    private void loadBackground() {
        this.displayMatch = false;
        View overlay = findViewById(R.id.overlay_view);
        overlay.setAlpha(0.8f);
        ViewUtils.setDarkModeBackgroundColor(overlay, this);

        ImageView bgOverview = findViewById(R.id.bg_overview);
        if (bgOverview != null) {
            if (previousImageResource == null) {
                previousImageResource = R.drawable.bg_cutie;
            }

            Glide.with(this)
                    .load(previousImageResource)
                    .apply(new RequestOptions().fitCenter().skipMemoryCache(false))
                    .into(bgOverview);
            bgOverview.setVisibility(View.VISIBLE);
        }

        ImageView matchImage = findViewById(R.id.match_image);
        if (matchImage != null) {
            matchImage.setVisibility(View.INVISIBLE);
        }

        View matchOverlay = findViewById(R.id.match_overlay);
        if (matchOverlay != null) {
            matchOverlay.setVisibility(View.INVISIBLE);
        }

        TextView matchTitle = findViewById(R.id.match_title);
        if (matchTitle != null) {
            matchTitle.setVisibility(View.INVISIBLE);
        }

        TextView matchSubTitle = findViewById(R.id.match_sub_title);
        if (matchSubTitle != null) {
            matchSubTitle.setVisibility(View.INVISIBLE);
        }

        View appName = findViewById(R.id.app_name);
        if (appName != null) {
            appName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until updateWhiteLabelContent has stored a logo URL. The loaded logo is tinted
     * white.
     */
    private void loadProjectLogo() {
        if (this.projectLogoUrl != null) {
            ImageView brandIcon = findViewById(R.id.brand_icon);
            if (brandIcon != null) {
                Glide.with(this)
                        .load(projectLogoUrl)
                        .apply(new RequestOptions().fitCenter().skipMemoryCache(false))
                        .into(brandIcon);
                brandIcon.setColorFilter(Color.WHITE);
                brandIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Warms Glide's cache for a match image, using the same centerCrop options as displayMatch. It
     * uses the match view's current width and height.
     */
    private void preloadImage(String url) {
        ImageView matchImage = findViewById(R.id.match_image);
        if (matchImage != null) {
            Glide.with(this)
                    .load(url)
                    .apply(new RequestOptions().centerCrop().skipMemoryCache(false))
                    .preload(matchImage.getWidth(), matchImage.getHeight());
        }
    }

    /**
     * Marks a match as shown and swaps the header. The default background and logo are hidden, and
     * the title, subtitle, match image and match overlay are shown. loadBackground reverses each
     * of these steps.
     */
    private void displayMatch(String url, String title, String subTitle) {
        this.displayMatch = true;
        ImageView bgOverview = findViewById(R.id.bg_overview);
        if (bgOverview != null) {
            bgOverview.setVisibility(View.INVISIBLE);
        }

        ImageView brandIcon = findViewById(R.id.brand_icon);
        if (brandIcon != null) {
            brandIcon.setVisibility(View.INVISIBLE);
        }

        TextView matchTitle = findViewById(R.id.match_title);
        if (matchTitle != null) {
            matchTitle.setText(title);
            matchTitle.setVisibility(View.VISIBLE);
        }

        TextView matchSubTitle = findViewById(R.id.match_sub_title);
        if (matchSubTitle != null) {
            matchSubTitle.setText(subTitle);
            matchSubTitle.setVisibility(View.VISIBLE);
        }

        AppCompatImageView matchImage = findViewById(R.id.match_image);
        if (matchImage != null) {
            Glide.with(this)
                    .load(url)
                    .apply(new RequestOptions().centerCrop().skipMemoryCache(false))
                    .into(matchImage);
            matchImage.setVisibility(View.VISIBLE);
        }

        View matchOverlay = findViewById(R.id.match_overlay);
        if (matchOverlay != null) {
            matchOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Locked and authenticated states leave this screen, clearing the task for authentication, and
     * finish it. Suspended always restores the default header. Otherwise, with hold-to-match
     * disabled the header is reset for any state; with it enabled it is reset only in the active
     * state, so other states leave a shown match in place. The popup texts are then refreshed.
     */
    private void updateFieldsWithNewState(AppKitState state) {
        if (LockedState.TYPE.is(state)) {
            this.startActivity(new Intent(this, AuthenticationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            this.finish();
        } else if (AuthenticatedState.TYPE.is(state)) {
            this.startActivity(ActionHelper.getIntroActionIntent(this, getConfiguration()));
            this.finish();
        } else if (SuspendedState.TYPE.is(state)) {
            loadBackground();
            loadProjectLogo();
        } else {
            if (!getConfiguration().isHoldToMatchEnabled()) {
                loadBackground();
                loadProjectLogo();
            } else if (ActiveState.TYPE.is(state)) {
                loadBackground();
                loadProjectLogo();
            }
        }

        if(monitoringTitle != null){

            WhiteLabel whiteLabel = new MRConfiguration(this.runtime.getConfiguration()).getWhiteLabel();

            String title = whiteLabel.getStateTitle(state);
            Boolean active = title != null && title.equals(getString(R.string.white_label_state_active_title));

            monitoringButton.setText(whiteLabel.getStateAction(state));
            monitoringTitle.setText(whiteLabel.getStateTitle(state));
            monitoringDescription.setText(whiteLabel.getStateText(state));

            // The action button is hidden when the runtime is inactive because of sleep or being
            // offline, unless permission was also refused. For example, {SLEEP} hides it, while
            // {SLEEP, PERMISSION} keeps it because the button can ask for permission.
            InactiveState inactiveState = InactiveState.TYPE.as(state);

            Boolean shouldHideMonitorButton = false;

            if(inactiveState != null) {
                EnumSet<RejectReason> reason = inactiveState.getRejectReason();
                Boolean permissionRejected = reason.contains(RejectReason.PERMISSION);
                shouldHideMonitorButton = !permissionRejected && (reason.contains(RejectReason.SLEEP) || reason.contains(RejectReason.OFFLINE));
            }

            if(shouldHideMonitorButton) {
                monitoringButton.setVisibility(View.GONE);

            } else {
                monitoringButton.setVisibility(View.VISIBLE);

            }

            updateMonitoringButtonText( !active ? getString(R.string.white_label_state_suspended_indefinitely_title) : title);
            updatePulseStateAnimation(active);
        }
    }

    /**
     * Runs only for users past authentication and intro. The dialog is posted to the next
     * message-loop turn and shown only if the gate is open. The fragment and its score arguments
     * are created only the first time, so later calls reuse the first scores. show() is skipped
     * while a dialog is already attached.
     */
    private void showWakeupDialog(int score, int startOfDayScore) {
        if (!LockedState.TYPE.is(this.runtime.getState())) {
            if (!AuthenticatedState.TYPE.is(this.runtime.getState())) {
                //postpone dialogs to give the UI a chance to properly render
                new Handler().postDelayed(SafeRunnable.safe(() -> {
                    if (allowDialog) {
                        allowDialog = false;

                        if (wakeUpFragmentWindow == null) {
                            wakeUpFragmentWindow = new WakeUpDialogFragmentWindow();
                            Bundle args = new Bundle();
                            args.putInt("score", score);
                            args.putInt("startOfDayScore", startOfDayScore);
                            wakeUpFragmentWindow.setArguments(args);
                        }

                        if (wakeUpFragmentWindow.getDialog() == null) {
                            wakeUpFragmentWindow.show(getSupportFragmentManager(), "");
                        }
                    }
                }), 0);
            }
        }
    }

    /**
     * Offered after onboarding finishes, for users past authentication and intro. It is skipped
     * when the "ratingDialogDisplayed" preference is true or rating is disabled in the
     * configuration. The dialog waits 3 seconds and then needs the gate to still be open. The
     * fragment is created once and reused.
     */
    private void showRateDialog() {
        if (!LockedState.TYPE.is(this.runtime.getState())) {
            if (!AuthenticatedState.TYPE.is(this.runtime.getState())) {
                MRConfiguration config = new MRConfiguration(this.runtime.getConfiguration());
                if (!OverviewActivity.getPreferences(this).getBoolean("ratingDialogDisplayed", false) && config.isUserRateEnabled()) {
                    //postpone dialogs to give the UI a chance to properly render
                    new Handler().postDelayed(SafeRunnable.safe(() -> {
                        if (allowDialog) {
                            allowDialog = false;

                            if (rateDialogFragmentWindow == null) {
                                rateDialogFragmentWindow = new RateDialogFragmentWindow();
                            }

                            if (rateDialogFragmentWindow.getDialog() == null) {
                                rateDialogFragmentWindow.show(getSupportFragmentManager(), "");
                            }
                        }
                    }), 3000);
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.allowDialog = true;
    }

    /**
     * Private preferences file that this class reads for the rating flag. Message-of-the-day flags
     * use the application's own preferences instead.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MediaRewardsPreferenceFile", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds the bar and pager from the configuration on every call, from onAttachedToWindow and
     * onConfiguration. Items and fragments are added in the same order, so bar index i matches
     * page i. The offscreen limit of 10 exceeds the six possible tabs, which keeps every page's
     * fragment alive.
     */
    private void setupBottomNavigation() {
        final Configuration config = getConfiguration();
        final ImageView brandIcon = findViewById(R.id.brand_icon);
        final TextView matchTitle = findViewById(R.id.match_title);
        final TextView matchSubTitle = findViewById(R.id.match_sub_title);
        final ViewPager viewPager = findViewById(R.id.view_pager_overview);
        viewPager.setOffscreenPageLimit(10);
        adapter = new BottomNavigationViewPagerAdapter(getSupportFragmentManager());
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.removeAllItems();
        ViewUtils.setDarkModeBackgroundColor(viewPager, this);

        if (ViewUtils.isDarkMode(getApplicationContext())) {
            TypedValue backgroundValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.colorBackground, backgroundValue, true);
            bottomNavigation.setDefaultBackgroundColor(backgroundValue.data);
        }
        // Force to add shadow to BottomNavigation
        ViewCompat.setElevation(bottomNavigation, 2.0f);
        final ArrayList<OverviewBaseFragment> viewPagerFragments = new ArrayList<>();

        // The sum of the monitor, geofence, status, details, timeline and invite flags. For example,
        // monitor and status visible gives 2, so isSingleTabConfig is false.
        int length = (config.isMonitorTabVisible() ? 1 : 0) +
                     (config.isGeofenceTabVisible() ? 1 : 0) +
                     (config.isStatusTabVisible() ? 1 : 0) +
                     (config.isDetailsTabVisible() ? 1 : 0) +
                     (config.isTimelineTabVisible() ? 1 : 0) +
                    (config.isInviteTabVisible() ? 1 : 0);

        // Each fragment is told whether it is the only tab. For example, a configuration with just
        // the status tab gives a length of 1, so the flag is true.
        boolean isSingleTabConfig = length <= 1;


        if (config.isMonitorTabVisible()) {
            // Create the item
            BottomNavigationItem item = new BottomNavigationItem(R.string.tab_overview_monitor, R.drawable.ic_tune_black_24dp, R.color.accentColor, false, R.drawable.bg_cutie);
            // Add the item
            bottomNavigation.addItem(item);
            viewPagerFragments.add(MonitorFragment.newInstance(isSingleTabConfig));
        }

        if (config.isStatusTabVisible()) {
            BottomNavigationItem item = new BottomNavigationItem(R.string.tab_overview_score, R.drawable.ic_trophy_variant_black_24dp, R.color.accentColor, false, R.drawable.bg_hottie);
            bottomNavigation.addItem(item);
            viewPagerFragments.add(StatusFragment.newInstance(isSingleTabConfig));
        }

        if (config.isGeofenceTabVisible()) {
            // Create the item
            BottomNavigationItem item = new BottomNavigationItem(R.string.tab_overview_geofences, R.drawable.ic_map_black_24dp, R.color.accentColor, true, R.drawable.bg_hipster);
            // Add the item
            bottomNavigation.addItem(item);
            viewPagerFragments.add(GeofenceFragment.newInstance(isSingleTabConfig));
        }

        if (config.isDetailsTabVisible()) {
            // Create the item
            BottomNavigationItem item = new BottomNavigationItem(R.string.tab_overview_details, R.drawable.ic_chart_donut_black_24dp, R.color.accentColor, true, R.drawable.bg_ginger);
            // Add the item
            bottomNavigation.addItem(item);
            viewPagerFragments.add(StatusDetailsFragment.newInstance(isSingleTabConfig));
        }

        if (config.isTimelineTabVisible()) {
            BottomNavigationItem item = new BottomNavigationItem(R.string.tab_overview_activity_label, R.drawable.ic_activity_black_24dp, R.color.accentColor, true, R.drawable.bg_cutie);
            // Add the item
            bottomNavigation.addItem(item);
            viewPagerFragments.add(TimelineFragment.newInstance(isSingleTabConfig));
        }

        if (config.isInviteTabVisible()) {
            BottomNavigationItem item = new BottomNavigationItem(R.string.tab_overview_invite, R.drawable.ic_person_add_black_24dp, R.color.accentColor, true, R.drawable.bg_share);
            bottomNavigation.addItem(item);
            viewPagerFragments.add(InviteFragment.newInstance(isSingleTabConfig));
        }

        // With zero or one item the bar and its shadow are hidden, since there is nothing to
        // switch between.
        if (bottomNavigation.getItemsCount() <= 1) {
            bottomNavigation.hideBottomNavigation(false);
            findViewById(R.id.frame_layout_bottom_navigation_shadow).setVisibility(View.GONE);
        } else {
            bottomNavigation.restoreBottomNavigation(false);
            findViewById(R.id.frame_layout_bottom_navigation_shadow).setVisibility(View.VISIBLE);
        }

        adapter.setFragments(viewPagerFragments);
        viewPager.setAdapter(adapter);

        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setBehaviorTranslationEnabled(false);

        // Selects the first tab for now. updateBottomNavigationIndex at the end then posts the
        // switch to the intended tab.
        bottomNavigation.setCurrentItem(0);
        //current item colors
        bottomNavigation.setAccentColor(ContextCompat.getColor(this, R.color.accentColor));
        //inactive items colors
        bottomNavigation.setInactiveColor(ContextCompat.getColor(this, R.color.secondaryTextColor));

        // Set listeners
        bottomNavigation.setOnTabSelectedListener((position, wasSelected) -> {
            // Re-tapping the selected tab does nothing and returns false. Otherwise the old
            // fragment gets willBeHidden, the pager jumps without animation, and the new fragment
            // gets willBeDisplayed. If currentFragment is still null, the adapter's current
            // fragment is used as the old one.
            if (!wasSelected) {
                if (currentFragment == null) {
                    currentFragment = adapter.getCurrentFragment();
                }
                if (currentFragment != null) {
                    currentFragment.willBeHidden();
                }

                viewPager.setCurrentItem(position, false);

                currentFragment = adapter.getCurrentFragment();

                if (currentFragment != null) {
                    currentFragment.willBeDisplayed();
                }

                AppCompatImageView bgOverview = findViewById(R.id.bg_overview);

                //hide and show the toolbar now that fragments switched
                if (((BottomNavigationItem) bottomNavigation.getItem(position)).isExpandable()) {
                    appBarLayout.setExpanded(false);
                    brandIcon.animate().alpha(0.0f).setDuration(150);
                    matchTitle.animate().alpha(0.0f).setDuration(150);
                    matchSubTitle.animate().alpha(0.0f).setDuration(150);
                    bgOverview.animate().alpha(0.0f).setDuration(150);
                } else {
                    appBarLayout.setExpanded(true);
                    brandIcon.animate().alpha(1.0f).setDuration(150);
                    matchTitle.animate().alpha(1.0f).setDuration(150);
                    matchSubTitle.animate().alpha(1.0f).setDuration(150);
                    bgOverview.animate().alpha(1.0f).setDuration(150);
                }
            }

            return !wasSelected;
        });

        this.currentFragment = adapter.getCurrentFragment();

        updateBottomNavigationIndex();
    }

    /**
     * Posted to the bar's queue so it runs after the pending layout. A non-negative intent index
     * wins over the saved one. The intent index is never reset, so each rebuild of the bar returns
     * to that tab.
     */
    private void updateBottomNavigationIndex() {
        if (this.bottomNavigation != null) {
            this.bottomNavigation.post(() -> {
                if (bottomNavigationIndexFromIntent != -1) {
                    bottomNavigation.setCurrentItem(bottomNavigationIndexFromIntent, true);
                } else {
                    bottomNavigation.setCurrentItem(bottomNavigationIndexFromSavedInstanceState, true);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to the first tab when the bundle has no saved index.
        bottomNavigationIndexFromSavedInstanceState = savedInstanceState.getInt("bottomNavigationCurrentItem", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the live selection when the bar exists; otherwise it keeps whatever index was last
        // stored.
        outState.putInt("bottomNavigationCurrentItem", bottomNavigation != null ? bottomNavigation.getCurrentItem() : bottomNavigationIndexFromSavedInstanceState);
    }

    /**
     * Sets a badge on the first tab whose displayed title equals tabName. A count of zero or less
     * sets empty text. An unknown name, or a call before the bar exists, changes nothing.
     */
    public void updateBottomNavigationBadgeNotification(int notificationCount, String tabName){
        if(bottomNavigation != null) {
            for (int i = 0; i < bottomNavigation.getItemsCount(); i++) {
                if(bottomNavigation.getItem(i).getTitle(this).equals(tabName)) {
                    AHNotification badge = new AHNotification.Builder()
                            .setText(notificationCount > 0 ? String.valueOf(notificationCount) : "")
                            .setBackgroundColor(ContextCompat.getColor(this, R.color.liveColor))
                            .build();

                    bottomNavigation.setNotification(badge, i);
                    break;
                }
            }
        }
    }

    /**
     * Registers one onboarding prompt per screen element, each with a key, its texts and a
     * resolver that finds the target view when the prompt is due. The monitor prompt points at the
     * monitor tab when that tab is visible, and at the toolbar monitoring button otherwise. Tab
     * resolvers return null when the configuration hides their tab.
     */
    private void registerPromptFactories() {
        OnboardingHelper.registerPromptFactories(this, Arrays.asList(
            new OnboardingHelper.DefaultPromptFactory(
                getConfiguration().isMonitorTabVisible()? "monitorView" : "monitoring_navigation",
                getString(R.string.onboarding_overview_monitor_title),
                getString(R.string.onboarding_overview_monitor_text),
                new OnboardingHelper.DefaultPromptFactory.ViewResolver() {
                    @Override
                    public View resolve(Activity activity) {
                        return getConfiguration().isMonitorTabVisible()? findTabViewByTitle(getString(R.string.tab_overview_monitor)) : monitoringNavigationButton;
                    }
                }
            ),
            new OnboardingHelper.DefaultPromptFactory(
                "geofenceView",
                getString(R.string.onboarding_overview_geofences_title),
                getString(R.string.onboarding_overview_geofences_text),
                new OnboardingHelper.DefaultPromptFactory.ViewResolver() {
                    @Override
                    public View resolve(Activity activity) {
                        return findTabViewByTitle(getString(R.string.tab_overview_geofences));
                    }
                }
            ),
            new OnboardingHelper.DefaultPromptFactory(
                "scoreView",
                getString(R.string.onboarding_overview_score_title),
                getString(R.string.onboarding_overview_score_text),
                new OnboardingHelper.DefaultPromptFactory.ViewResolver() {
                    @Override
                    public View resolve(Activity activity) {
                        return findTabViewByTitle(getString(R.string.tab_overview_score));
                    }
                }
            ),
            new OnboardingHelper.DefaultPromptFactory(
                "detailsView",
                getString(R.string.onboarding_overview_details_title),
                getString(R.string.onboarding_overview_details_text),
                new OnboardingHelper.DefaultPromptFactory.ViewResolver() {
                    @Override
                    public View resolve(Activity activity) {
                        return findTabViewByTitle(getString(R.string.tab_overview_details));
                    }
                }
            ),
            new OnboardingHelper.DefaultPromptFactory(
                "activityView",
                getString(R.string.onboarding_overview_activity_title),
                getString(R.string.onboarding_overview_activity_text),
                new OnboardingHelper.DefaultPromptFactory.ViewResolver() {
                    @Override
                    public View resolve(Activity activity) {
                        return findTabViewByTitle(getString(R.string.tab_overview_activity_label));
                    }
                }
            ),
            new OnboardingHelper.DefaultPromptFactory(
                "inviteView",
                getString(R.string.onboarding_overview_invite_title),
                getString(R.string.onboarding_overview_invite_text),
                new OnboardingHelper.DefaultPromptFactory.ViewResolver() {
                    @Override
                    public View resolve(Activity activity) {
                        return findTabViewByTitle(getString(R.string.tab_overview_invite));
                    }
                }
            ),
            new OnboardingHelper.DefaultPromptFactory(
                "optionsView",
                getString(R.string.onboarding_overview_options_title),
                getString(R.string.onboarding_overview_options_text),
                new OnboardingHelper.DefaultPromptFactory.ViewResolver() {
                    @Override
                    public View resolve(Activity activity) {
                        return findViewById(R.id.badge_icon_button);
                    }
                }
            ),
            new OnboardingHelper.DefaultPromptFactory(
                "monitorButton",
                getString(R.string.onboarding_overview_monitoring_title),
                getString(R.string.onboarding_overview_monitoring_text),
                new OnboardingHelper.DefaultPromptFactory.ViewResolver() {
                    @Override
                    public View resolve(Activity activity) {
                        // The monitor-button prompt needs the monitor tab. It returns null when
                        // the tab is hidden or the button is not inside the overview's coordinator
                        // layout.
                        if (!getConfiguration().isMonitorTabVisible()) return null;
                        View container = activity.findViewById(R.id.coordinator_layout_overview);
                        ViewUtils.setCustomDarkModeBackgroundColor(container, getApplicationContext());
                        View target = activity.findViewById(R.id.button_monitor);
                        if (ViewUtils.isTargetWithinContainer(container, target)) {
                            return target;
                        }
                        return null;
                    }
                }
            )
        ));
    }

    /**
     * Linear search by displayed title. It returns null when no visible tab has that title, for
     * example when the configuration hides the tab.
     */
    private View findTabViewByTitle(String title) {
        AHBottomNavigation ahBottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        for (int position = 0; position < ahBottomNavigation.getItemsCount(); position++) {
            if (ahBottomNavigation.getItem(position).getTitle(this).equals(title)) {
                return ahBottomNavigation.getViewAtPosition(position);
            }
        }
        return null;
    }

    /**
     * Notification channels exist only from API 26, so older devices skip this. The channel is
     * created at low importance. The message-of-the-day notification below posts to the
     * "miscellaneous" channel id, not this one.
     */
    private void createActivityNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "activity.notificationChannel.id",
                    "Activity notifications channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void messageOfTheDay(String title, String message, boolean create, String id, Runnable callback) {
        if (this.allowDialog) {
            Integer requestCode = new Random().nextInt(65535);
            if (callback != null) {
                motdRunnables.put(requestCode, callback);
            }

            this.allowDialog = false;
            this.startActivityForResult(
                ActionHelper.getMessageIntent(this, title, message),
                requestCode
            );
        } else if (create){
            // A preference "notified_motds.<id>" records each id already notified, so the same
            // message never notifies twice. It is written only after notify().
            if (!MediaRewardsApplication.getPreferences().getBoolean("notified_motds." + id, false)) {
                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE
                    // is added there.
                    flag |= PendingIntent.FLAG_MUTABLE;
                }
                Notification notification = new NotificationCompat.Builder(this, "miscellaneous")
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setShowWhen(false)
                    .setContentIntent(PendingIntent.getActivity(
                        this,
                        new Random().nextInt(),
                        new Intent(this, OverviewActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("showMOTD", true),
                        flag))
                    .setColor(ContextCompat.getColor(this, R.color.primaryColor))
                    .setSmallIcon(R.drawable.ic_notification)
                    .build();

                // A fixed notification id means a newer message notification replaces an older one
                // that is still showing.
                NotificationManagerCompat.from(this).notify(486539776, notification);
                MediaRewardsApplication.getPreferences().edit().putBoolean("notified_motds." + id, true).apply();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Runnable callback = this.motdRunnables.get(requestCode);
        if (callback != null) {
            callback.run();
        }
    }
}
