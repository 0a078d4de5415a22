/*
 * Drives the sign-in and sign-up screens: each fragment instance renders one screen, chosen by the
 * AuthenticationType stored in its arguments, and moves forward by replacing itself in
 * R.id.container with a new instance that carries a string map of extras. Email, eight-digit PIN,
 * password and Google sign-in all end in processEntry, which picks a TokenRequestMessage form and
 * sends it through the AppKitRuntime. A returned token is then sent on as an AuthenticateMessage,
 * while a requested token calls back into the screen, usually to show the confirmation screen.
 * ValidatingTextWatcher and validateViews enable the continue buttons as the user types, and the
 * runtime is taken from the context in onAttach, so configuration lookups and sends need the
 * fragment attached.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.activity.AuthenticationActivity;
import com.taldatix.panelsync.mediarewards.activity.FragmentCallBack;
import com.taldatix.panelsync.mediarewards.activity.QrScanInitiatingActivity;
import com.taldatix.panelsync.mediarewards.activity.WebViewActivity;
import com.taldatix.panelsync.mediarewards.application.Damm10ChecksumDigit;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.WhiteLabel;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.FirebaseUtils;
import com.taldatix.panelsync.mediarewards.util.SafeRunnable;
import com.taldatix.panelsync.mediarewards.widget.KeyInterceptingTextInputEditText;
import com.taldatix.panelsync.message.AuthenticateMessage;
import com.taldatix.panelsync.message.TokenRequestMessage;
import com.taldatix.panelsync.message.TokenResendRequestMessage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.quanodor.appkit.AppKitRuntime;

/**
 * The host activity is cast to AuthenticationActivity and QrScanInitiatingActivity in several
 * handlers, so it must implement both for those screens to work. The fields below are per
 * instance, and every screen change creates a new instance, so state such as isSignUpProcess or
 * showValidationErrors does not carry over from one screen to the next.
 */
public class AuthenticationFragment extends Fragment {
    /**
     * Created only by the delayed runnable in processEntry and dismissed by hideLoader; it stays
     * null if the server answers before the 500 ms delay.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to false when a request starts and to true by hideLoader, so the delayed runnable in
     * processEntry skips showing the dialog once a reply has arrived.
     */
    private boolean cancelProgressDialog = false;
    /**
     * Assigned in onAttach; getConfiguration, processEntry and the password-reset request all
     * dereference it, so they need the fragment attached.
     */
    private AppKitRuntime runtime;
    /**
     * Set by the email and sign-up screens only; presentHelpFragments prefers its text over the
     * email argument it receives, and onDestroy detaches its key listener.
     */
    private KeyInterceptingTextInputEditText editTextRegisterEmailOrPin;
    /**
     * Set by the password screen only; onDestroy detaches its key listener when it is non-null.
     */
    private KeyInterceptingTextInputEditText editTextRegisterPassword;
    /**
     * Assigned in onActivityCreated when the host implements FragmentCallBack, notified on each
     * resume and cleared in onDestroy.
     */
    private FragmentCallBack fragmentCallBack;
    /**
     * Built by setupGoogleSignIn on the welcome screen; presentGoogleSignIn dereferences it, so it
     * is only usable after that setup.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Chooses the TokenRequestMessage form in processEntry and the failure handling in its
     * delegate: true after a Google or email sign-up attempt, false on the email sign-in screen
     * and by default.
     */
    private boolean isSignUpProcess = false;
    /**
     * Registered in a field initializer because an activity-result launcher must be registered
     * while the fragment is being created, before it starts. On RESULT_OK the result intent is
     * turned into a sign-in task and passed to handleSignInResult; on any other result only a
     * failure event is logged.
     */
    private final ActivityResultLauncher<Intent> googleSignInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
            FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN_START);
            handleSignInResult(task);
        } else {
            // Even when the sign-in activity did not return RESULT_OK, the intent is parsed so the
            // task's exception can supply a status code for the failure event.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
            Exception exception = task.getException();
            // The status code is logged as text when the exception is an ApiException; for any
            // other exception, or none, the event gets a null code.
            String errorCode = exception instanceof ApiException ? String.valueOf(((ApiException) exception).getStatusCode()) : null;
            FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN_FAIL, errorCode);
        }
    });
    /**
     * Stays false until a continue button is pressed. While false, drawEditTextStateDrawable shows
     * the check icon for valid input but hides the error icon, so the user is not shown errors
     * while still typing.
     */
    private boolean showValidationErrors = false;

    /**
     * Bit mask tested against each field's input type in validateViews; a field whose input type
     * shares a bit with it is checked against the configured ZIP code pattern.
     */
    private int ZIP_CODE_INPUT_TYPE;

    /**
     * Callback processEntry runs when the server reports that a token was requested; the boolean
     * is the server's authentication_methods flag, which callers store as the enable_qr extra for
     * the confirmation screen.
     */
    public interface TokenRequestedRunnable {
        void run(boolean enableQr);
    }

    /**
     * Stores the screen type under "authenticationType"; with no "extras" entry getExtras returns
     * an empty map for this instance.
     */
    public static AuthenticationFragment newInstance(AuthenticationType authenticationType) {
        AuthenticationFragment fragment = new AuthenticationFragment();
        Bundle args = new Bundle();
        args.putSerializable("authenticationType", authenticationType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the one-argument factory, but also stores the extras map, which is how screens hand
     * the email, enable_qr and forceShowKeyboard values to the next screen.
     */
    public static AuthenticationFragment newInstance(AuthenticationType authenticationType,
                                                     HashMap<String, String> extras) {
        AuthenticationFragment fragment = new AuthenticationFragment();
        Bundle args = new Bundle();
        args.putSerializable("authenticationType", authenticationType);
        args.putSerializable("extras", extras);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // Resolves the runtime from the attaching context before any view is created, so every
        // setup method can use it.
        this.runtime = AppKitRuntime.getRuntime(context);
    }

    /**
     * Builds a fresh MRConfiguration around the runtime's configuration on each call; callers that
     * need it several times, as setUpWelcomeView does, keep their own reference.
     */
    protected MRConfiguration getConfiguration() {
        return new MRConfiguration(this.runtime.getConfiguration());
    }

    protected WhiteLabel getWhiteLabel() {
        return this.getConfiguration().getWhiteLabel();
    }

    /**
     * Returns null for a null bundle; onCreateView and onViewCreated then create no screen.
     */
    @Nullable
    private AuthenticationType getAuthenticationType(Bundle savedInstanceState) {
        return (AuthenticationType) (savedInstanceState == null ? null : savedInstanceState.get("authenticationType"));
    }

    /**
     * Reads extras from the arguments only, never from saved state, and substitutes an empty map
     * when none were given, so callers can call get without a null check on the map.
     */
    private Map<String, String> getExtras() {
        Map<String, String> extras = (Map<String, String>) getSerializableExtras(getArguments());
        return extras == null ? new HashMap<>() : extras;
    }

    private Serializable getSerializableExtras(Bundle savedInstanceState) {
        return savedInstanceState == null ? null : savedInstanceState.getSerializable("extras");
    }

    /**
     * Copies the type and extras from the arguments into the saved state, so after recreation
     * onCreateView and onViewCreated can read the type from savedInstanceState and pick the same
     * screen.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable("authenticationType", getAuthenticationType(getArguments()));
        outState.putSerializable("extras", getSerializableExtras(getArguments()));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Saved state wins over the arguments when present; both hold the same type because
        // onSaveInstanceState copies it from the arguments.
        AuthenticationType authenticationType =
                getAuthenticationType(savedInstanceState == null ? getArguments() : savedInstanceState);
        if (authenticationType == null) {
            return null;
        }
        // EMAIL_HELP and NOTIFY_HELP share one layout; setUpNotifyMeView rewrites its texts and
        // buttons for the notify variant.
        switch (authenticationType) {
            case WELCOME:
                return inflater.inflate(
                        R.layout.fragment_authentication_welcome,
                        container,
                        false
                );
            case EMAIL_HELP:
            case NOTIFY_HELP:
                return inflater.inflate(
                        R.layout.fragment_authentication_email_help,
                        container,
                        false
                );
            case SIGN_IN_EMAIL:
                return inflater.inflate(
                        R.layout.fragment_authentication_email,
                        container,
                        false
                );
            case SIGN_UP_EMAIL:
                return inflater.inflate(
                        R.layout.fragment_authentication_sign_up_email,
                        container,
                        false
                );
            case SIGN_IN_PASSWORD:
                return inflater.inflate(
                        R.layout.fragment_authentication_password,
                        container,
                        false
                );
            case SIGN_IN_CONFIRMATION:
                return inflater.inflate(
                        R.layout.fragment_authentication_confirmation,
                        container,
                        false
                );
        }
        // Reached only if a new AuthenticationType constant is added without a layout here, in
        // which case the fragment has no view.
        return null;
    }

    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must resolve the type the same way as onCreateView so the setup method matches the
        // inflated layout; a mismatch would make the findViewById calls return views from the
        // wrong screen or null.
        AuthenticationType authenticationType =
                getAuthenticationType(savedInstanceState == null ? getArguments() : savedInstanceState);
        if (authenticationType == null) {
            return;
        }
        switch (authenticationType) {
            case WELCOME:
                setUpWelcomeView(view);
                break;
            case EMAIL_HELP:
                setUpEmailHelpView(view);
                break;
            case NOTIFY_HELP:
                setUpNotifyMeView(view);
                break;
            case SIGN_IN_EMAIL:
                setUpEmailView(view);
                break;
            case SIGN_UP_EMAIL:
                setUpSignUpEmailView(view);
                break;
            case SIGN_IN_PASSWORD:
                setUpPasswordView(view);
                break;
            case SIGN_IN_CONFIRMATION:
                setUpConfirmationView(view);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Only the email, sign-up and password screens set these fields, so each is checked before
        // its intercepting key listener is removed.
        if (this.editTextRegisterEmailOrPin != null) {
            this.editTextRegisterEmailOrPin.removeInterceptingKeyListener();
        }
        if (this.editTextRegisterPassword != null) {
            this.editTextRegisterPassword.removeInterceptingKeyListener();
        }
        // Cleared so onResume no longer calls back into the host after destruction.
        this.fragmentCallBack = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityCreated runs before onResume, so the host is told the fragment loaded on the
        // first resume and on every later resume as well.
        if (this.fragmentCallBack != null) {
            this.fragmentCallBack.fragmentDidLoad();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Check that the activity implements the interfaces we require and assign
        if (getActivity() instanceof FragmentCallBack) {
            fragmentCallBack = (FragmentCallBack) getActivity();
        }
    }

    /**
     * getResult with ApiException.class throws the API failure as an ApiException, so every failed
     * sign-in lands in the catch block. On success the account's email and ID token are sent on
     * together with the network country code.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String countryCode = getCountryCode();
            signUpWithGoogleIdToken(countryCode, account.getEmail(), account.getIdToken());
        } catch (ApiException e) {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", e.getStatusCode());
            FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN_FAIL, "error_" + e.getStatusCode());
            Log.e("Google Sign in", "signInResult:failed code=" + e.getStatusCode());
            // A cancelled sign-in is logged like any other failure but shows no dialog; every
            // other status code shows the generic login error dialog.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                // The user cancelled the login dialog, just do nothing
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.error_login_title)
                        .setMessage(R.string.error_login_message)
                        .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        })
                        .show();
            }
        }
    }

    /**
     * Sign-up needs a country code, so an empty network country stops here with the
     * no-mobile-network dialog instead of sending a request.
     */
    private void signUpWithGoogleIdToken(String countryCode, String email, String idToken) {
        if (countryCode.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("reason", "No internet, countryCode is empty");
            FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN_FAIL, "no_country");
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.no_mobile_network_title)
                    .setMessage(R.string.no_mobile_network_description)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    })
                    .show();
        } else {
            // Setting the flag before processEntry makes it build the four-argument
            // TokenRequestMessage, since the email, country code and ID token are all non-null. No
            // TokenRequestedRunnable is passed, so a tokenRequested reply only hides the loader.
            isSignUpProcess = true;
            processEntry(
                    null,
                    email,
                    countryCode,
                    idToken,
                    null,
                    true
            );
        }
    }

    /**
     * Signing out first clears the account the client remembers, so the sign-in intent offers the
     * account choice again instead of reusing the last account.
     */
    private void presentGoogleSignIn() {
        googleSignInClient.signOut();
        FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        googleSignInLauncher.launch(signInIntent);
    }

    /**
     * Used by the welcome screen only. The new screen receives forceShowKeyboard so its field
     * opens the keyboard; the transaction goes on the back stack, so back returns to the welcome
     * screen.
     */
    private void presentFragment(AuthenticationType authenticationType) {
        switch (authenticationType) {
            case SIGN_IN_EMAIL:
                FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN);
                break;
            case SIGN_UP_EMAIL:
                FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_UP);
                break;
        }
        HashMap<String, String> extras = new HashMap<>();
        extras.put("forceShowKeyboard", Boolean.TRUE.toString());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
        );
        transaction.replace(
                R.id.container,
                newInstance(authenticationType, extras)
        );
        transaction.addToBackStack(null);
        // Commits even if the activity has already saved its state, at the cost that such a late
        // change is not kept if the activity is recreated.
        transaction.commitAllowingStateLoss();

        // The local "fragmentUpdateMessage" broadcast is sent after every screen change in this
        // class, so receivers can react to the new screen.
        Intent intent = new Intent("fragmentUpdateMessage");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        // The cast requires the host to be an AuthenticationActivity.
        if (getActivity() != null) {
            ((AuthenticationActivity) getActivity()).blurAndHideLogo();
        }
    }

    /**
     * Opens a help screen with an email extra taken from, in order of preference, this screen's
     * email field or the email argument. Example: after a rejected Google sign-up the welcome
     * screen has no email field, so the Google account's email is passed on; after a rejected
     * email sign-up the field's text is used.
     */
    private void presentHelpFragments(AuthenticationType authenticationType, String email) {
        if (getActivity() != null) {
            AppUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        }
        HashMap<String, String> extras = new HashMap<>();
        // The field's text is used untrimmed here, unlike the trimmed value the email screen
        // passes as the argument.
        if (editTextRegisterEmailOrPin != null) {
            extras.put("email", editTextRegisterEmailOrPin.getText().toString());
        } else if (email != null) {
            extras.put("email", email);
        }
        extras.put("forceShowKeyboard", Boolean.TRUE.toString());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
        );
        transaction.replace(
                R.id.container,
                newInstance(authenticationType, extras)
        );
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        Intent intent = new Intent("fragmentUpdateMessage");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        if (getActivity() != null) {
            ((AuthenticationActivity) getActivity()).blurAndHideLogo();
        }
    }

    /**
     * Requests the email address and an ID token for the configured web client ID, which
     * handleSignInResult forwards to the server as the sign-up token.
     */
    private void setupGoogleSignIn(View view) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.web_client_id))
                .build();
        googleSignInClient = GoogleSignIn.getClient(getContext(), gso);

        Button googleSignInButton = view.findViewById(R.id.google_sign_in_button);
        googleSignInButton.setOnClickListener(v -> {
            // Start Google Sign-In
            presentGoogleSignIn();
        });
    }

    /**
     * Wires the welcome screen: Google sign-in, the continue button to email sign-up, both
     * "already a member" texts to email sign-in, and clickable terms and privacy links.
     */
    private void setUpWelcomeView(View view) {
        setupGoogleSignIn(view);
        Button buttonContinue = view.findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(v -> {
            presentFragment(AuthenticationType.SIGN_UP_EMAIL);
        });
        TextView alreadyMemberTextView = view.findViewById(R.id.sign_in_description);
        alreadyMemberTextView.setOnClickListener(v -> {
            presentFragment(AuthenticationType.SIGN_IN_EMAIL);
        });
        TextView signsInTxt = view.findViewById(R.id.sign_in);
        signsInTxt.setOnClickListener(v -> {
            presentFragment(AuthenticationType.SIGN_IN_EMAIL);
        });
        final MRConfiguration configuration = getConfiguration();
        // The agreement text is formatted from two link labels, and each label's first occurrence
        // in the result becomes a clickable span opening WebViewActivity with the matching URL and
        // title.
        SpannableString spannableString = new SpannableString(
                getString(
                        R.string.screen_welcome_agreement_links,
                        getString(R.string.screen_welcome_agreement_terms),
                        getString(R.string.screen_welcome_agreement_privacy_policy)
                )
        );
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(
                        new Intent(getActivity(), WebViewActivity.class)
                                .putExtra("url", configuration.getTermsUrl())
                                .putExtra("titleResId",
                                        R.string.screen_welcome_agreement_terms)
                );
            }
        },
                spannableString.toString().indexOf(getString(R.string.screen_welcome_agreement_terms)),
                spannableString.toString().indexOf(getString(R.string.screen_welcome_agreement_terms))
                        + getString(R.string.screen_welcome_agreement_terms).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(
                        new Intent(getActivity(), WebViewActivity.class)
                                .putExtra("url", configuration.getPrivacyPolicyUrl())
                                .putExtra("titleResId",
                                        R.string.screen_welcome_agreement_privacy_policy)
                );
            }
        },
                spannableString.toString().indexOf(getString(R.string.screen_welcome_agreement_privacy_policy)),
                spannableString.toString().indexOf(getString(R.string.screen_welcome_agreement_privacy_policy))
                        + getString(R.string.screen_welcome_agreement_privacy_policy).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        TextView textViewWelcomeAgreement = view.findViewById(R.id.text_view_welcome_agreement);
        textViewWelcomeAgreement.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        textViewWelcomeAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        // Posted to the current thread's handler so the keyboard is hidden after the current
        // layout work, once the button belongs to the displayed view.
        new Handler().post(SafeRunnable.safe(() -> AppUtils.hideSoftKeyboard(getContext(), buttonContinue)));
    }

    /**
     * The sign-up screen accepts only an email address and asks the server for a token together
     * with the network country code; a successful request leads to the confirmation screen.
     */
    private void setUpSignUpEmailView(View view) {
        Button buttonRegister = view.findViewById(R.id.button_continue);
        editTextRegisterEmailOrPin = view.findViewById(R.id.edit_text_register_email);
        editTextRegisterEmailOrPin.requestFocus();
        editTextRegisterEmailOrPin.addTextChangedListener(
                new ValidatingTextWatcher(buttonRegister, editTextRegisterEmailOrPin)
        );
        // On release of the back key the intercepting listener pops this screen off the back
        // stack.
        editTextRegisterEmailOrPin.setInterceptingKeyListener((keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                getFragmentManager().popBackStackImmediate();
            }
        });
        // The keyboard action triggers the continue button, and its return value (whether a click
        // listener ran) tells the field whether the action was handled.
        editTextRegisterEmailOrPin.setOnEditorActionListener((v, actionId, event) -> {
            return buttonRegister.callOnClick();
        });
        // Only screens opened through presentFragment or another screen that adds
        // forceShowKeyboard open the keyboard automatically.
        if (getExtras().get("forceShowKeyboard") != null) {
            forceShowKeyboard(editTextRegisterEmailOrPin);
        }

        // Pressing the button turns on error icons, revalidates, and continues only for a valid
        // email.
        buttonRegister.setOnClickListener(v -> {
            showValidationErrors = true;
            boolean inputIsValid = validateViews(buttonRegister, editTextRegisterEmailOrPin);

            // validateViews also accepts an eight-digit code with a valid check digit, but such a
            // code fails the email pattern below, so the click then does nothing on this screen.
            if (!inputIsValid || editTextRegisterEmailOrPin == null) {
                return;
            }

            boolean inputIsValidEmail = Patterns.EMAIL_ADDRESS
                    .matcher(editTextRegisterEmailOrPin.getText().toString()).matches();

            if (!inputIsValidEmail) {
                return;
            }

            FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_START);
            // An empty network country code stops sign-up with the no-mobile-network dialog, the
            // same rule the Google path applies.
            String countryCode = getCountryCode();
            final String email = editTextRegisterEmailOrPin.getText().toString();

            if (countryCode.isEmpty()) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.no_mobile_network_title)
                        .setMessage(R.string.no_mobile_network_description)
                        .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        })
                        .show();
                Bundle bundle = new Bundle();
                bundle.putString("reason", "No cellular network connection");
                FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_FAIL, "no_country");
            } else {
                // With the flag set and a non-null country code but no token, processEntry builds
                // the three-argument TokenRequestMessage from the email and country code; the
                // trimmed first argument is not used in that case.
                isSignUpProcess = true;
                processEntry(
                        email.trim(),
                        email,
                        countryCode,
                        null,
                        hasQrEnabled -> {
                            // Runs when the server reports the token request; it hides the
                            // keyboard and shows the confirmation screen with the email and the
                            // server's QR flag as extras.
                            if (getActivity() != null) {
                                AppUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                            }
                            HashMap<String, String> extras = new HashMap<>();
                            extras.put("email", email);
                            extras.put("enable_qr", String.valueOf(hasQrEnabled));
                            // The fragment manager and context are checked because the reply can
                            // arrive after this fragment has been detached.
                            if (getFragmentManager() != null) {
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(
                                        R.anim.enter_from_right,
                                        R.anim.exit_to_left,
                                        R.anim.enter_from_left,
                                        R.anim.exit_to_right
                                );
                                transaction.replace(
                                        R.id.container,
                                        newInstance(
                                                AuthenticationFragment.AuthenticationType.SIGN_IN_CONFIRMATION,
                                                extras
                                        )
                                );
                                transaction.addToBackStack(null);
                                transaction.commitAllowingStateLoss();
                            }
                            if (getContext() != null) {
                                Intent intent = new Intent("fragmentUpdateMessage");
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                            }
                        },
                        false
                );
            }
        });
        // The button starts disabled and half transparent; ValidatingTextWatcher enables it once
        // the field passes validateViews.
        buttonRegister.setClickable(false);
        buttonRegister.setAlpha(0.5f);

        Button buttonScanQr = view.findViewById(R.id.button_scan_qr);
        // The cast requires the host activity to implement QrScanInitiatingActivity.
        buttonScanQr.setOnClickListener(v -> {
            FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.QR_SCAN);
            ((QrScanInitiatingActivity) getActivity()).startQrScanActivity();
        });
        editTextRegisterEmailOrPin.requestFocus();
    }

    /**
     * Returns the ISO country code of the current cellular network as reported by
     * TelephonyManager; callers treat an empty value as having no mobile network.
     */
    private String getCountryCode() {
        TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getNetworkCountryIso();
    }

    /**
     * The sign-in screen accepts either an eight-digit code, sent straight to the server, or an
     * email address, which leads to the password screen.
     */
    private void setUpEmailView(View view) {
        // Cleared so processEntry builds the single-argument PIN request and failure handling
        // takes the sign-in branch.
        isSignUpProcess = false;
        Button buttonEntry = view.findViewById(R.id.button_continue);
        editTextRegisterEmailOrPin = view.findViewById(R.id.edit_text_register_email);
        editTextRegisterEmailOrPin.requestFocus();
        editTextRegisterEmailOrPin.addTextChangedListener(
                new ValidatingTextWatcher(buttonEntry, editTextRegisterEmailOrPin)
        );
        editTextRegisterEmailOrPin.setInterceptingKeyListener((keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                getFragmentManager().popBackStackImmediate();
            }
        });
        editTextRegisterEmailOrPin.setOnEditorActionListener((v, actionId, event) -> {
            return buttonEntry.callOnClick();
        });
        if (getExtras().get("forceShowKeyboard") != null) {
            forceShowKeyboard(editTextRegisterEmailOrPin);
        }
        buttonEntry.setOnClickListener(v -> {
            showValidationErrors = true;
            boolean inputIsValid = validateViews(buttonEntry, editTextRegisterEmailOrPin);

            // Returns without action when validation fails; the null check guards the getText
            // calls below.
            if (!inputIsValid || editTextRegisterEmailOrPin.getText() == null) {
                return;
            }

            // A code must be exactly eight digits and pass Damm10ChecksumDigit.validate. Example:
            // "1234567" has seven digits and fails the pattern, so the email check below runs and
            // rejects it.
            boolean inputIsValidPin = Pattern.compile("^\\d{8}$")
                    .matcher(editTextRegisterEmailOrPin.getText().toString()).matches() &&
                    Damm10ChecksumDigit.validate(editTextRegisterEmailOrPin.getText().toString());

            if (inputIsValidPin) {
                // With a null email processEntry builds TokenRequestMessage from the trimmed code
                // alone; no TokenRequestedRunnable is given, so only a token reply moves on, by
                // authenticating.
                processEntry(
                        editTextRegisterEmailOrPin.getText().toString().trim(),
                        null,
                        null,
                        null,
                        null,
                        false
                );
                return;
            }

            boolean inputIsValidEmail = Patterns.EMAIL_ADDRESS
                    .matcher(editTextRegisterEmailOrPin.getText().toString()).matches();

            if (!inputIsValidEmail) {
                return;
            }

            // A valid email moves to the password screen without contacting the server; the
            // trimmed email travels in the extras and the password screen returns to this one if
            // it is missing.
            HashMap<String, String> extras = new HashMap<>();
            extras.put("email", editTextRegisterEmailOrPin.getText().toString().trim());
            extras.put("forceShowKeyboard", Boolean.TRUE.toString());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right
            );
            transaction.replace(
                    R.id.container,
                    newInstance(
                            AuthenticationFragment.AuthenticationType.SIGN_IN_PASSWORD,
                            extras
                    )
            );
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();

            Intent intent = new Intent("fragmentUpdateMessage");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        });
        buttonEntry.setClickable(false);
        buttonEntry.setAlpha(0.5f);

        // Opens the email help screen; the email is read at click time, so it reflects what the
        // user has typed so far.
        Button emailHelpButton = view.findViewById(R.id.button_confirm_email);
        emailHelpButton.setOnClickListener(
                v -> {
                    AppUtils.hideSoftKeyboard(getContext(), v);
                    Editable email = editTextRegisterEmailOrPin.getText();
                    presentHelpFragments(
                            AuthenticationType.EMAIL_HELP, email == null ? null : email.toString().trim()
                    );
                });

        editTextRegisterEmailOrPin.requestFocus();
    }

    /**
     * The password screen sends the password with the email passed in the extras and shows the
     * confirmation screen when the server reports a token request; it also offers a password reset
     * through TokenResendRequestMessage.
     */
    private void setUpPasswordView(View view) {
        Button buttonLogin = view.findViewById(R.id.button_continue);
        Button emailHelpButton = view.findViewById(R.id.button_forgot_password);

        editTextRegisterPassword = view.findViewById(R.id.edit_text_register_password);
        editTextRegisterPassword.requestFocus();
        editTextRegisterPassword.addTextChangedListener(
                new ValidatingTextWatcher(buttonLogin, editTextRegisterPassword)
        );
        // Unlike the other screens, this listener checks for a fragment manager, since the key
        // event can arrive while the fragment is detached.
        editTextRegisterPassword.setInterceptingKeyListener((keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
                    && getFragmentManager() != null) {
                getFragmentManager().popBackStackImmediate();
            }
        });
        editTextRegisterPassword.setOnEditorActionListener(
                (v, actionId, event) -> buttonLogin.callOnClick()
        );
        final Map<String, String> extras = getExtras();
        if (extras.get("forceShowKeyboard") != null) {
            forceShowKeyboard(editTextRegisterPassword);
        }
        final String email = extras.get("email");
        // Without an email there is nothing to sign in with, so the screen shows a toast and pops
        // itself; the buttons are then left without click listeners.
        if (email == null || editTextRegisterPassword == null) {
            Toast.makeText(getContext(), "Email not provided.", Toast.LENGTH_SHORT).show();
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStackImmediate();
            }
        } else {
            buttonLogin.setOnClickListener(
                    v -> {
                        Editable pass = editTextRegisterPassword.getText();
                        String password = pass == null ? "" : pass.toString();
                        FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_START);
                        // Here the email is non-null and there is no country code or token, so
                        // processEntry builds the two-argument TokenRequestMessage from the
                        // trimmed password and the email. A missing password text is sent as an
                        // empty string.
                        processEntry(
                                password.trim(),
                                email,
                                null,
                                null,
                                hasQrEnabled -> {
                                    if (getActivity() != null) {
                                        AppUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                                    }
                                    HashMap<String, String> confirmationExtras = new HashMap<>();
                                    confirmationExtras.put("email", email);
                                    confirmationExtras.put("enable_qr", String.valueOf(hasQrEnabled));
                                    if (getFragmentManager() != null) {
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        transaction.setCustomAnimations(
                                                R.anim.enter_from_right,
                                                R.anim.exit_to_left,
                                                R.anim.enter_from_left,
                                                R.anim.exit_to_right
                                        );
                                        transaction.replace(
                                                R.id.container,
                                                newInstance(
                                                        AuthenticationFragment.AuthenticationType.SIGN_IN_CONFIRMATION,
                                                        confirmationExtras
                                                )
                                        );
                                        transaction.addToBackStack(null);
                                        transaction.commitAllowingStateLoss();
                                    }
                                    if (getContext() != null) {
                                        Intent intent = new Intent("fragmentUpdateMessage");
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                    }
                                },
                                false
                        );
                    }
            );
            // Asks for confirmation first, then sends a token resend request for the email and, on
            // success, shows the confirmation screen the same way a sign-in does.
            emailHelpButton.setOnClickListener(v -> {
                if (getContext() == null) {
                    return;
                }
                new AlertDialog.Builder(
                        getContext()
                )
                        .setTitle(
                                R.string.dialog_forgot_password_title
                        )
                        .setMessage(
                                (CharSequence) getString(
                                        R.string.dialog_forgot_password_message,
                                        email
                                )
                        )
                        .setPositiveButton(
                                R.string.dialog_forgot_password_button_positive,
                                (DialogInterface dialog, int which) -> {
                                    // A local dialog, separate from the progressDialog field, so
                                    // hideLoader in processEntry never dismisses it; only the two
                                    // delegate callbacks below do.
                                    final ProgressDialog progressDialog =
                                            new ProgressDialog(getActivity());
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setCancelable(false);
                                    progressDialog.setMessage(getString(
                                            R.string.dialog_loading_message));
                                    progressDialog.show();
                                    runtime.send(
                                            new TokenResendRequestMessage(email),
                                            new TokenResendRequestMessage.Delegate() {
                                                @Override
                                                public void tokenRequested(boolean authentication_methods) {
                                                    if (progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    HashMap<String, String> extras = new HashMap<>();
                                                    extras.put("enable_qr", String.valueOf(authentication_methods));
                                                    extras.put("email", email);
                                                    if (getFragmentManager() != null) {
                                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                        transaction.setCustomAnimations(
                                                                R.anim.enter_from_right,
                                                                R.anim.exit_to_left,
                                                                R.anim.enter_from_left,
                                                                R.anim.exit_to_right
                                                        );
                                                        transaction.replace(
                                                                R.id.container,
                                                                newInstance(
                                                                        AuthenticationFragment.AuthenticationType.SIGN_IN_CONFIRMATION,
                                                                        extras
                                                                )
                                                        );

                                                        transaction.addToBackStack(null);
                                                        transaction.commitAllowingStateLoss();

                                                    }
                                                    if (getContext() != null) {
                                                        Intent intent = new Intent("fragmentUpdateMessage");
                                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                                    }
                                                    if (getActivity() != null) {
                                                        AppUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                                                    }

                                                }

                                                @Override
                                                public void failure(boolean emailNotFound, String error) {
                                                    if (progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    if (emailNotFound) {
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(
                                                                        R.string.error_email_address_not_found_message
                                                                ), Toast.LENGTH_LONG
                                                        ).show();
                                                    } else {
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(
                                                                        R.string.error_forgot_password_message
                                                                ), Toast.LENGTH_LONG
                                                        ).show();
                                                    }
                                                }
                                            }
                                    );
                                }
                        ).setNegativeButton(R.string.button_cancel, null).show();
            });
        }
        // Set after the listeners so the button starts disabled until the watcher validates a
        // non-empty password.
        buttonLogin.setClickable(false);
        buttonLogin.setAlpha(0.5f);

        editTextRegisterPassword.requestFocus();
    }

    /**
     * Shows where the sign-in email was sent, offers to open an email app, and shows the QR option
     * only when the previous screen passed enable_qr as "true".
     */
    private void setUpConfirmationView(View view) {
        AuthenticationActivity activity = ((AuthenticationActivity) getActivity());
        if (activity != null) {
            // Marks the host as confirmed; the email help and notify screens do the same.
            activity.setConfirmed(true);
        }

        final Map<String, String> extras = getExtras();
        final String email = extras.get("email");
        if (email != null) {
            TextView textViewConfirmationMessage =
                    view.findViewById(R.id.text_view_authentication_confirmation_message);
            textViewConfirmationMessage.setText(
                    getString(R.string.screen_email_sent_open_mail_text, email)
            );
        }

        Button openEmailButton = view.findViewById(R.id.button_open_email_client);
        openEmailButton.setOnClickListener(v -> {
            try {
                // makeMainSelectorActivity builds a launcher intent for whichever app handles the
                // email category; the catch keeps the click from failing when no such app exists.
                startActivity(
                        Intent.makeMainSelectorActivity(
                                Intent.ACTION_MAIN,
                                Intent.CATEGORY_APP_EMAIL
                        )
                );
            } catch (ActivityNotFoundException e) {
                // No email app is installed, so there is nothing to open.
            }
        });
        Button scanQrButton = view.findViewById(R.id.button_scan_qr);
        scanQrButton.setOnClickListener(v -> {
            ((QrScanInitiatingActivity) getActivity()).startQrScanActivity();
        });
        // The extra is the text form of a boolean, so only the exact string "true" shows the QR
        // wrapper; a missing or "false" value leaves the layout's default visibility.
        if (extras.get("enable_qr") != null && "true".equals(extras.get("enable_qr"))) {
            LinearLayout linearLayoutConfirmationWrapper =
                    view.findViewById(R.id.linear_layout_confirmation_qr_wrapper);
            if (linearLayoutConfirmationWrapper != null) {
                linearLayoutConfirmationWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the email help screen: an image, a button that opens an email app and a QR scan
     * button.
     */
    private void setUpEmailHelpView(View view) {
        AuthenticationActivity activity = ((AuthenticationActivity) getActivity());
        if (activity != null) {
            activity.setConfirmed(true);
        }

        Glide.with(getContext())
                .load(R.drawable.email_help)
                .apply(
                        new RequestOptions().circleCrop()
                                .skipMemoryCache(false)
                )
                .into((ImageView) view.findViewById(R.id.image_view_email_magic_link));
        Button openEmailButton = view.findViewById(R.id.button_open_email_client);
        openEmailButton.setOnClickListener(v -> {
            // Uses a plain main intent with the email category instead of the selector intent the
            // confirmation screen uses; both end in the same catch when no app can handle it.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_EMAIL);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No email app is installed, so there is nothing to open.
            }
        });
        Button scanQrButton = view.findViewById(R.id.button_scan_qr);
        scanQrButton.setOnClickListener(v -> {
            ((QrScanInitiatingActivity) getActivity()).startQrScanActivity();
        });
    }

    /**
     * Reuses the email help layout to tell the user the service is not offered in their network's
     * country: texts are replaced, and the QR button is hidden until the notify button turns it
     * into a back-home button.
     */
    private void setUpNotifyMeView(View view) {
        AuthenticationActivity activity = ((AuthenticationActivity) getActivity());
        if (activity != null) {
            activity.setConfirmed(true);
        }

        Glide.with(getContext())
                .load(R.drawable.ic_not_active)
                .apply(
                        new RequestOptions().circleCrop()
                                .skipMemoryCache(false)
                )
                .into((ImageView) view.findViewById(R.id.image_view_email_magic_link));
        // The description and subtitle start hidden; only the title, which names the country from
        // getCountry, is shown at first.
        TextView messageText = view.findViewById(R.id.screen_email_help_description);
        messageText.setVisibility(View.GONE);
        TextView titleText = view.findViewById(R.id.screen_email_help_title);
        titleText.setText(getContext().getResources().getString(R.string.screen_notify_me_country_title, getCountry()));
        TextView subtitleText = view.findViewById(R.id.screen_email_help_subtitle);
        subtitleText.setVisibility(View.GONE);
        // button_scan_qr is reused as the back-home button and button_open_email_client as the
        // notify button; the original handlers of those buttons are not set on this screen.
        Button backHomeButton = view.findViewById((R.id.button_scan_qr));
        Button NotifyButton = view.findViewById(R.id.button_open_email_client);
        NotifyButton.setText(getContext().getResources().getString(R.string.screen_notify_me_button_title));
        // Pressing notify swaps the image, shows the confirmation title and a subtitle with the
        // email and country, hides the notify button and reveals the back-home button.
        NotifyButton.setOnClickListener(v -> {
            Glide.with(getContext())
                    .load(R.drawable.ic_notify_me)
                    .apply(
                            new RequestOptions().circleCrop()
                                    .skipMemoryCache(false)
                    )
                    .into((ImageView) view.findViewById(R.id.image_view_email_magic_link));
            titleText.setText(getContext().getResources().getString(R.string.screen_notify_me_popup_title));
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(getContext().getResources().getString(R.string.screen_notify_me_popup_text, getExtras().get("email"), getCountry()));
            messageText.setVisibility(View.GONE);
            NotifyButton.setVisibility(View.GONE);
            backHomeButton.setVisibility(View.VISIBLE);
            backHomeButton.setText(getContext().getResources().getString(R.string.back_home_button_title));
            backHomeButton.setOnClickListener(v1 -> {
                // Pops everything from the top of the activity's back stack down to and including
                // the entry whose identifier is 1, leaving the screens below it.
                getActivity().getSupportFragmentManager().popBackStackImmediate(
                        1,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                );
            });

        });
        backHomeButton.setVisibility(View.GONE);
    }

    /**
     * Turns the network country code into a display name in the default locale. Example: "fr"
     * gives "France" in an English locale; an empty code gives an empty name, which equals the
     * code, so the fallback string is returned, and an unknown code whose name is just the code
     * itself gets the fallback too.
     */
    private String getCountry() {
        String countryCode = getCountryCode();
        Locale obj = new Locale("", countryCode);
        String countryName = obj.getDisplayCountry();
        if (countryName.equalsIgnoreCase(countryCode)) {
            return getContext().getResources().getString(R.string.screen_notify_me_country_fallback);
        }
        return countryName;
    }


    /**
     * Reads the type from the arguments only; if none was given back navigation is refused.
     */
    public boolean allowBackNavigation() {
        AuthenticationType authenticationType = getAuthenticationType(getArguments());
        return authenticationType != null && authenticationType.allowBackNavigation();
    }

    /**
     * Validates every given field, updates its state icon, and enables the optional button only
     * when no field has an error. Returns true when all fields pass; callers on the continue
     * buttons stop when it returns false.
     */
    private boolean validateViews(Button toggleableButton, EditText... editTexts) {
        Configuration configuration = getConfiguration();
        int numErrors = 0;
        for (final EditText editText : editTexts) {
            // The TextInputLayout is taken as the grandparent of the field, so the field must sit
            // directly inside the layout's own inner container.
            TextInputLayout textInputLayout = (TextInputLayout) editText
                    .getParent()
                    .getParent();
            // Checks run in order and the first failing one counts a single error for the field:
            // empty text, then for email-type fields text that is neither an email nor eight
            // digits, then eight digits that fail Damm10ChecksumDigit.validate, then the ZIP
            // pattern for ZIP-type fields.
            if (editText.getText().length() < 1) {
                numErrors++;
                drawEditTextStateDrawable(editText, true);
            } else if ((editText.getInputType() & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0 &&
                    !Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString()).matches() &&
                    !Pattern.compile("^\\d{8}$").matcher(editText.getText().toString()).matches()) {
                numErrors++;
                drawEditTextStateDrawable(editText, true);
            } else if ((editText.getInputType() & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0 &&
                    Pattern.compile("^\\d{8}$").matcher(editText.getText().toString()).matches() &&
                    !Damm10ChecksumDigit.validate(editText.getText().toString())) {
                // Example: an email-type field holding eight digits passes the previous check,
                // since the digit pattern matches, and fails here only if the check digit is
                // wrong.
                numErrors++;
                drawEditTextStateDrawable(editText, true);
            } else if ((editText.getInputType() & ZIP_CODE_INPUT_TYPE) != 0 &&
                    !Pattern.matches(configuration.getZIPCodeRegex(), editText.getText().toString())) {
                numErrors++;
                drawEditTextStateDrawable(editText, true);
            } else {
                // Only a passing field has its layout error cleared; no branch here sets error
                // text, so failures show only through the icon.
                textInputLayout.setError(null);
                drawEditTextStateDrawable(editText, false);
            }
        }
        // Example: with two fields, one empty and one valid, numErrors is 1, so the button is made
        // unclickable at alpha 0.5 and false is returned.
        boolean errorExists = numErrors > 0;
        if (toggleableButton != null) {
            toggleableButton.setClickable(!errorExists);
            toggleableButton.setAlpha(errorExists ? 0.5f : 1.0f);
        }
        return !errorExists;
    }

    /**
     * Picks the error or done icon, tints it red or white, and places it at the end of the field.
     */
    private void drawEditTextStateDrawable(final EditText editText,
                                           final boolean hasError) {

        Drawable drawable = DrawableCompat.wrap(
                ContextCompat.getDrawable(
                        getContext(),
                        hasError ? R.drawable.ic_error_outline_white_24dp : R.drawable.ic_done_white_24dp
                )
        );
        DrawableCompat.setTint(
                drawable,
                ContextCompat.getColor(
                        getContext(),
                        hasError ? R.color.errorColor : android.R.color.white
                )
        );
        // Valid fields always show the done icon; an error icon appears only after
        // showValidationErrors has been turned on by a button press, otherwise the end icon is
        // cleared.
        editText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                !hasError || showValidationErrors ? drawable : null,
                null
        );
    }


    /**
     * Sends the token request shared by every sign-in path and handles its replies. Which
     * TokenRequestMessage form is built depends on which arguments are null and on
     * isSignUpProcess; tokenRequested may be null, and isGoogleSignIn only selects the analytics
     * events.
     */
    private void processEntry(final String input,
                              String email,
                              String countryCode,
                              String token,
                              final TokenRequestedRunnable tokenRequested,
                              final boolean isGoogleSignIn) {
        // Reset before scheduling, so a previous request's hideLoader cannot keep this request's
        // dialog from showing.
        cancelProgressDialog = false;
        // The dialog appears only if no reply has arrived within 500 ms: a faster reply calls
        // hideLoader first, which sets cancelProgressDialog and makes this runnable skip the
        // dialog.
        new Handler().postDelayed(SafeRunnable.safe(() -> {
            if (!cancelProgressDialog && getActivity() != null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.dialog_please_wait_message));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }), 500);

        // Four forms are chosen in order. No email: PIN request from input. Email, token and
        // country during sign-up: the Google sign-up request. Email and country during sign-up:
        // the email sign-up request. Any other case: input together with email, which the password
        // screen uses.
        TokenRequestMessage tokenRequestMessage;
        if (email == null) {
            tokenRequestMessage = new TokenRequestMessage(input);
        } else if (token != null && countryCode != null && isSignUpProcess) {
            tokenRequestMessage = new TokenRequestMessage(
                    email,
                    countryCode,
                    token,
                    true
            );
        } else if (countryCode != null && isSignUpProcess) {
            tokenRequestMessage = new TokenRequestMessage(
                    email,
                    countryCode,
                    true
            );
        } else {
            tokenRequestMessage = new TokenRequestMessage(
                    input,
                    email
            );
        }

        // The delegate answers in one of three ways: a token to authenticate with, a confirmation
        // that a token was requested, or a failure.
        runtime.send(
                tokenRequestMessage,
                new TokenRequestMessage.Delegate() {

                    // Marking the request as finished before dismissing also stops a dialog that
                    // has not been shown yet, since the delayed runnable checks the same flag.
                    private void hideLoader() {
                        cancelProgressDialog = true;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void token(String token) {
                        runtime.send(
                                new AuthenticateMessage(token),
                                new AuthenticateMessage.Delegate() {
                                    @Override
                                    public void authenticated() {
                                        if (isGoogleSignIn) {
                                            FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN_SUCCESS);
                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putString("bm_authentication", isGoogleSignIn ? "google_sign_in" : "email");
                                        FirebaseAnalytics.getInstance(getContext()).logEvent("bm_authentication", bundle);
                                        hideLoader();
                                    }

                                    @Override
                                    public void failure(boolean rejected, boolean isFirstLogin, String error) {
                                        if (rejected) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("reason", "Invalid credentials");
                                            if (isGoogleSignIn) {
                                                FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN_FAIL, "rejected");
                                            } else {
                                                FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_FAIL, "rejected");
                                            }
                                            Toast.makeText(
                                                    getActivity(),
                                                    getString(R.string.error_invalid_credentials_message),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        } else {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("reason", "Not rejected");
                                            if (isGoogleSignIn) {
                                                FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN_FAIL, "not_rejected");
                                            } else {
                                                FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_FAIL, "not_rejected");
                                            }
                                            Toast.makeText(
                                                    getActivity(),
                                                    getString(R.string.error_login_message),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                        hideLoader();
                                    }
                                }
                        );
                    }

                    @Override
                    public void tokenRequested(boolean authentication_methods) {
                        hideLoader();

                        if (tokenRequested != null) {
                            tokenRequested.run(authentication_methods);
                        }
                    }

                    @Override
                    public void failure(boolean rejected, String exception) {
                        if (rejected) {
                            // Depending on the process, different errors will be returned.
                            if (isSignUpProcess) {
                                Bundle bundle = new Bundle();
                                bundle.putString("reason", "Invalid country");
                                if (isGoogleSignIn) {
                                    FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN_FAIL, "rejected");
                                } else {
                                    FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_UP_FAIL, "rejected");
                                }
                                // The email argument reaches the notify screen only when this
                                // fragment has no email field, as on the welcome screen after
                                // Google sign-up.
                                presentHelpFragments(AuthenticationType.NOTIFY_HELP, email);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("reason", "Invalid credentials");
                                if (isGoogleSignIn) {
                                    FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN_FAIL, "credentials");
                                } else if (isSignUpProcess) {
                                    FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_UP_FAIL, "credentials");
                                } else {
                                    FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_FAIL, "credentials");
                                }
                                Toast.makeText(
                                        getActivity(),
                                        getString(R.string.error_invalid_credentials_message),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("reason", "Not rejected");
                            if (isGoogleSignIn) {
                                FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.GOOGLE_SIGN_IN_FAIL, "not_rejected");
                            } else if (isSignUpProcess) {
                                FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_UP_FAIL, "not_rejected");
                            } else {
                                FirebaseUtils.logFirebaseEvent(getContext(), FirebaseUtils.FirebaseEvent.EMAIL_SIGN_IN_FAIL, "not_rejected");
                            }
                            Toast.makeText(
                                    getActivity(),
                                    getString(R.string.error_login_message),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        // Runs for every failure case, after the screen change or toast.
                        hideLoader();
                    }
                }
        );
    }

    /**
     * Delayed by 50 ms and run through the field's own queue so the keyboard is requested after
     * the field has been attached and focused; the "keyboardUpdateMessage" broadcast then tells
     * listeners the keyboard was requested.
     */
    private void forceShowKeyboard(final EditText editText) {
        editText.postDelayed(() -> {
            InputMethodManager imm =
                    (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(
                    editText,
                    InputMethodManager.SHOW_IMPLICIT
            );

            Intent intent = new Intent("keyboardUpdateMessage");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }, 50);
    }

    /**
     * Each screen carries two flags: only EMAIL_HELP and NOTIFY_HELP ask for a blurred background,
     * and only WELCOME refuses back navigation.
     */
    public enum AuthenticationType {
        WELCOME(
                false,
                false
        ),
        EMAIL_HELP(
                true,
                true
        ),
        NOTIFY_HELP(
                true,
                true
        ),
        SIGN_IN_EMAIL(
                false,
                true
        ),
        SIGN_UP_EMAIL(
                false,
                true
        ),
        SIGN_IN_PASSWORD(
                false,
                true
        ),
        SIGN_IN_CONFIRMATION(
                false,
                true
        );

        /**
         * Read through shouldBlurBackground; this class itself never reads it.
         */
        private final boolean shouldBlurBackground;
        /**
         * Read by allowBackNavigation on the fragment, which uses the type from the arguments.
         */
        private final boolean allowBackNavigation;

        private AuthenticationType(boolean shouldBlurBackground, boolean allowBackNavigation) {
            this.shouldBlurBackground = shouldBlurBackground;
            this.allowBackNavigation = allowBackNavigation;
        }

        public boolean shouldBlurBackground() {
            return shouldBlurBackground;
        }

        public boolean allowBackNavigation() {
            return allowBackNavigation;
        }
    }

    /**
     * Revalidates its field after every edit so the button it controls turns on or off as the user
     * types; the error icon stays hidden until showValidationErrors is set.
     */
    private class ValidatingTextWatcher
            implements TextWatcher {
        private EditText editText;
        private Button toggleableButton = null;

        /**
         * Without a button, validateViews only updates the field's icon.
         */
        ValidatingTextWatcher(EditText editText) {
            this.editText = editText;
        }

        ValidatingTextWatcher(Button toggleableButton, EditText editText) {
            this.toggleableButton = toggleableButton;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after the change is applied, so validateViews sees the new text.
            validateViews(toggleableButton, editText);
        }

    }
}
