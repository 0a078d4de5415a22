/*
 * Runs the sign-in screen: it sends the user on according to the runtime's state and can sign in
 * with a token copied to the clipboard. onCreate registers this activity as a runtime callback and
 * then starts the intro screen when the state is authenticated, or the overview when it is neither
 * authenticated nor locked. While the state is locked, the welcome fragment is shown when the
 * window attaches and again on later locked transitions. When the hosted fragment reports that it
 * has loaded, the clipboard JSON is sent as a token request and the token that comes back is sent
 * as an authenticate message; if the runtime asks for a confirmation instead, the confirmation
 * fragment replaces the welcome one. The blur and logo views, the confirmed flag and the keyboard
 * and layout listeners are shared state: the listeners are added in onResume and removed in
 * onPause.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.ActionHelper;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.fragment.AuthenticationFragment;
import com.taldatix.panelsync.mediarewards.util.KeyboardUtil;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.mediarewards.widget.LockableScrollView;
import com.taldatix.panelsync.message.AuthenticateMessage;
import com.taldatix.panelsync.message.TokenRequestMessage;
import com.taldatix.panelsync.rest.ClipboardTokenDTO;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.LockedState;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.AppKitState;

public class AuthenticationActivity extends QrScanInitiatingActivity implements AppKitRuntime.RuntimeCallback, FragmentCallBack {
    /**
     * Tags the notification permission request made at the end of onCreate.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 325;
    public static final int REQUEST_CAMERA_CODE = 204;

    /**
     * Obtained in onCreate from the application context and used for state checks, message sends
     * and callback unregistration in onDestroy.
     */
    private AppKitRuntime runtime;

    private KeyboardUtil keyboardUtil;
    /**
     * These two views are only looked up in onAttachedToWindow, so the blur and logo methods check
     * them for null before animating.
     */
    private ImageView imageViewBackgroundBlur;
    private RelativeLayout relativeLayoutLogoWrapper;
    /**
     * Assigned in onResume so that onPause removes the listener from the same view it was added
     * to; onGlobalLayout also checks it for null.
     */
    private View contentView;

    /**
     * Set from outside through setConfirmed; when true, the next allowed back press unwinds
     * several back-stack entries at once and then clears it.
     */
    private boolean confirmed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());
        // Registering before the state check means later state transitions reach onStateChange;
        // onDestroy removes the registration again.
        runtime.registerRuntimeCallback(this);

        // Check for current state
        AppKitState state = runtime.getState();
        // Authenticated opens the intro screen, locked stays here, and any other state opens the
        // overview with NEW_TASK and CLEAR_TASK so the current task is dropped.
        if (AuthenticatedState.TYPE.is(state)) {
            Intent intent = ActionHelper.getIntroActionIntent(this, getConfiguration());
            startActivity(intent);
        } else if (!LockedState.TYPE.is(state)) {
            Intent intent = new Intent(this, OverviewActivity.class).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // No return follows the redirects above, so the layout and the rest of onCreate are set up
        // even after startActivity.
        setContentView(R.layout.activity_authentication);

        // Set dark mode layout
        if (ViewUtils.isDarkMode(getApplicationContext())) {
            ImageView image_view_background_blur = findViewById(R.id.image_view_background_blur);
            ImageView main_image = findViewById(R.id.main_image);
            ImageView image_gradient = findViewById(R.id.image_gradient);
            // A zero-duration fade makes the gradient invisible at once in dark mode.
            image_gradient.animate().setDuration(0).alpha(0);
            image_view_background_blur.setImageResource(R.drawable.bg_blur_dark);
            main_image.setImageResource(R.drawable.bg_dark);
        }
        CoordinatorLayout coordinatorLayout = findViewById(R.id.welcome_activity_coordinator_layout);
        ViewUtils.setDarkModeBackgroundColor(coordinatorLayout, this);

        // Make the status bar transparent
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Together with the flag above, the status bar is drawn by the window and shown as
        // transparent over this layout.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Set ActionBar without title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        // Called after setContentView because it looks up views from the inflated layout.
        fixLayoutPosition();

        // Check keyboard's visibility
        keyboardUtil = new KeyboardUtil(this, ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so the request is made only
        // on those versions and only when it isn't yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_CODE);
        }
    }

    private void fixLayoutPosition() {
        // For example, a 63 px status bar height gives both containers a translationY of -63,
        // moving them up by exactly that height.
        int statusBarHeight = ViewUtils.getStatusBarHeight(getResources());

        findViewById(R.id.authentication_design_container).setTranslationY(-statusBarHeight);
        findViewById(R.id.scroll_view_content).setTranslationY(-statusBarHeight);
    }

    private void signInFromClipboard() {
        Gson gson = new Gson();

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {

            final ClipData primaryClip = clipboard.getPrimaryClip();

            if (primaryClip != null) {

                // Only the first clip item is read; a clip without text becomes the literal
                // "null", which passes the empty check and parses to a null token, so the method
                // returns.
                String clipboardText = String.valueOf(primaryClip.getItemAt(0).getText());

                if (!clipboardText.isEmpty()) {
                    try {
                        // Loading message
                        final ProgressDialog progressDialog = new ProgressDialog(this);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.dialog_loading_message));
                        progressDialog.show();

                        ClipboardTokenDTO token = null;

                        try {
                            token = gson.fromJson(clipboardText, ClipboardTokenDTO.class);
                        } catch (JsonSyntaxException jsonSyntaxException) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Log.w("PanelSync", "Failed to read clipboard.", jsonSyntaxException);
                        }

                        if (token == null) {
                            return;
                        }

                        // Every field of the clipboard DTO is carried into the token request
                        // unchanged.
                        final TokenRequestMessage tokenRequestMessage = new TokenRequestMessage(
                                token.getToken(), token.getEmail(), token.getReference(), token.getTrackingId(), token.getData(), token.getParameters()
                        );

                        // The delegate takes one of three paths: token() authenticates straight
                        // away, tokenRequested() asks the user to confirm, and failure() only
                        // closes the dialog.
                        runtime.send(tokenRequestMessage, new TokenRequestMessage.Delegate() {
                            @Override
                            public void token(String token) {
                                // Second step: the token from the first request is sent on as an
                                // authenticate message; success then arrives as a state change
                                // through onStateChange.
                                runtime.send(new AuthenticateMessage(token), new AuthenticateMessage.Delegate() {
                                    @Override
                                    public void authenticated() {
                                        Bundle bundle = new Bundle();
                                        // Records an analytics event naming the clipboard as the
                                        // sign-in method.
                                        bundle.putString("bm_authentication", "clipboard");
                                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                                        firebaseAnalytics.logEvent("bm_authentication", bundle);

                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        // clearPrimaryClip exists only from API 28, so on older
                                        // versions the token stays on the clipboard.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                            clipboard.clearPrimaryClip();
                                        }
                                    }

                                    @Override
                                    public void failure(boolean linkInvalid, boolean linkExpired, String message) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        // An expired link wins over an invalid one: with both
                                        // flags true the expired message is shown, and with
                                        // neither the runtime's own message is shown.
                                        String errorMessage = linkInvalid ? getString(R.string.error_link_invalid_message) : message;
                                        errorMessage = linkExpired ? getString(R.string.error_link_expired_message) : errorMessage;

                                        Toast.makeText(AuthenticationActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void tokenRequested(boolean emailRequired) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                // The background is blurred and the logo faded out before the
                                // confirmation fragment comes in.
                                blurAndHideLogo();

                                // clear the clipboard
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    clipboard.clearPrimaryClip();
                                }

                                // The email comes from the clipboard token, and emailRequired is
                                // passed on as the fragment's "enable_qr" argument.
                                showSignInConfirmationView(tokenRequestMessage.getEmail(), emailRequired);
                            }

                            @Override
                            public void failure(boolean requested, String message) {
                                // No message is shown here; the dialog is only closed.
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    } catch (JsonSyntaxException ignored) {
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        keyboardUtil.enable();

        // Keyboard changes arrive as local broadcasts with this action and scroll the content to
        // its bottom.
        LocalBroadcastManager.getInstance(this).registerReceiver(keyboardUpdateIntentReceiver, new IntentFilter("keyboardUpdateMessage"));

        // The content view is fetched again on each resume, and onPause uses this same reference
        // to remove the listener.
        contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    @Override
    protected void onPause() {
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(keyboardUpdateIntentReceiver);
        keyboardUtil.disable();

        super.onPause();
    }

    private BroadcastReceiver keyboardUpdateIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the keyboard broadcast by scrolling the content down.
            Log.d("XXX", "onReceive: keyboardUpdateIntentReceiver");

            scrollToBottom();
        }
    };

    /**
     * Runs on every layout pass, including when the keyboard opens or closes, and only acts while
     * the welcome fragment is visible.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (contentView != null) {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);

                int screenHeight = contentView.getRootView().getHeight();

                FragmentManager fragmenetManager = getSupportFragmentManager();
                Fragment fragmentByTag = fragmenetManager.findFragmentByTag("welcome");

                // show the logo again whenever the layout changes while the welcome fragment is displayed
                if (fragmentByTag != null && fragmentByTag.isVisible()) {
                    unblurAndShowLogo();
                }
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Looked up here rather than in onCreate; the blur and logo methods null-check them in
        // case they run before this point.
        imageViewBackgroundBlur = findViewById(R.id.image_view_background_blur);
        relativeLayoutLogoWrapper = findViewById(R.id.relative_layout_logo_wrapper);

        AppKitState state = runtime.getState();
        // onCreate adds no fragment, so in the locked state the welcome fragment is placed here
        // once the window is attached.
        if (LockedState.TYPE.is(state)) {
            showWelcomeView();
        }

        LockableScrollView scrollView = findViewById(R.id.scroll_view_content);
        // Turns off user scrolling; the content is only moved by scrollToBottom.
        scrollView.setScrollingEnabled(false);
    }

    private void showWelcomeView() {
        // The "welcome" tag is what the layout listener and onBackPressed look up;
        // commitAllowingStateLoss lets this run from a runtime callback after the state is saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, AuthenticationFragment.newInstance(
                        AuthenticationFragment.AuthenticationType.WELCOME), "welcome")
                .addToBackStack("root")
                .commitAllowingStateLoss();
    }

    private void showSignInConfirmationView(String email, boolean emailRequired) {
        // Both values are strings: for example, emailRequired true is stored as "true" under
        // "enable_qr".
        HashMap<String, String> args = new HashMap<>();
        args.put("email", email);
        args.put("enable_qr", String.valueOf(emailRequired));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, AuthenticationFragment.newInstance(
                        AuthenticationFragment.AuthenticationType.SIGN_IN_CONFIRMATION, args), "sign in confirmation")
                .addToBackStack("root")
                .commitAllowingStateLoss();
    }

    private MRConfiguration getConfiguration() {
        // A new wrapper around the runtime's configuration is built on each call.
        return new MRConfiguration(runtime.getConfiguration());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so view inflation for this activity goes through
        // it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_welcome, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item opens HelpActivity, and the result of the superclass call is still
        // returned for every item.
        if (item.getItemId() == R.id.action_help) {
            startActivity(new Intent(this, HelpActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container decides; with no fragment there or a fragment of another
        // type, back finishes the activity.
        boolean allowNavigation = allowBackNavigation();

        if (allowNavigation) {
            if (confirmed) {
                // Pops every entry down to and including the back-stack entry with id 1, then
                // clears the flag so later presses pop one entry at a time.
                getSupportFragmentManager().
                        popBackStackImmediate(1, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                confirmed = false;
            } else {
                getSupportFragmentManager().popBackStackImmediate();
            }

            // After the pop, the logo comes back if the welcome fragment is on screen again.
            Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag("welcome");
            if (fragmentByTag != null && fragmentByTag.isVisible()) {
                unblurAndShowLogo();
            }

            scrollToBottom();
        } else {
            finish();
        }
    }

    private boolean allowBackNavigation() {
        // Only the fragment currently in the container is asked.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof AuthenticationFragment) {
            return ((AuthenticationFragment) fragment).allowBackNavigation();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Balances the registration made in onCreate, so the runtime no longer calls this
        // activity.
        runtime.unregisterRuntimeCallback(this);

        super.onDestroy();
    }

    private void scrollToBottom() {
        final ScrollView scrollView = findViewById(R.id.scroll_view_content);
        if (scrollView != null) {
            // The 100 ms delay lets pending layout finish first; the target y is the view's own
            // height (for example 1200), which ScrollView clamps to its largest scroll offset.
            scrollView.postDelayed(() -> scrollView.scrollTo(0, scrollView.getHeight()), 100);
        }
    }

    private void handleStateChange(AppKitState state) {
        // Unlike onCreate, states other than locked and authenticated are ignored here and open no
        // overview.
        if (LockedState.TYPE.is(state)) {
            showWelcomeView();
        } else if (AuthenticatedState.TYPE.is(state)) {
            Intent intent = ActionHelper.getIntroActionIntent(this, getConfiguration());
            startActivity(intent);
        }
    }

    @Override
    public void onConfiguration(AppKitRuntime appKitRuntime, Map<String, String> map) {
        // Not used
    }

    @Override
    public void onStateChange(AppKitRuntime appKitRuntime, AppKitState appKitState, AppKitState currentState) {
        // Only the new state is used; the previous one is ignored.
        handleStateChange(currentState);
    }

    @Override
    public void onError(AppKitRuntime appKitRuntime, AppKitException e) {
        // Not used
    }

    /**
     * Lets code outside this class choose whether the next back press unwinds more than one entry.
     */
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void blurAndHideLogo() {
        // Fades the blur in and the logo out over 250 ms; unblurAndShowLogo runs the reverse fades
        // with the same timing.
        if (imageViewBackgroundBlur != null) {
            imageViewBackgroundBlur.animate().setDuration(250).alpha(1f);
        }
        if (relativeLayoutLogoWrapper != null) {
            relativeLayoutLogoWrapper.animate().setDuration(250).alpha(0f);
        }
    }

    public void unblurAndShowLogo() {
        if (imageViewBackgroundBlur != null) {
            imageViewBackgroundBlur.animate().setDuration(250).alpha(0f);
        }
        if (relativeLayoutLogoWrapper != null) {
            relativeLayoutLogoWrapper.animate().setDuration(250).alpha(1f);
        }
    }

    @Override
    public void fragmentDidLoad() {
        // A clipboard sign-in is tried each time the hosted fragment reports that it has loaded.
        signInFromClipboard();
    }
}
