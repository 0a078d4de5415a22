/*
 * Runs an account's email change in three steps: a request that sends a verification email, a
 * validation that confirms the change with a token, and a cancel that drops the pending address.
 * onMessage checks the input and connectivity on the calling thread, then hands each network call
 * to the REST provider's sync executor. Each task records its outcome in atomic holders and posts
 * a follow-up through context.handle, which updates the settings and notifies the delegate.
 * Validation reads the pending email that a successful request stores, so the two steps share
 * state through SyncSettings. onCreate reads its providers from the context, so setContext has to
 * run first.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.message.EmailChangeCancelMessage;
import com.taldatix.panelsync.message.EmailChangeRequestMessage;
import com.taldatix.panelsync.message.EmailChangeValidateMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.ProviderFailureException;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.provider.SyncSettings;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

@MessageRegistration({ EmailChangeRequestMessage.class, EmailChangeValidateMessage.class,
                       EmailChangeCancelMessage.class })
public final class EmailChangePlugin implements Plugin, LifecycleListener, MessageListener {

    private PluginContext context;
    // Holds both the pending email, written by request and cancel, and the confirmed email,
    // written by validation.
    private SyncSettings emailProvider;
    private RestProvider restProvider;
    private Diagnostics diagnostics;

    // The task makes the blocking REST call on the executor thread. A false return or an
    // IOException becomes a failure message, and only after the call ends is the outcome posted
    // back through context.handle. The locale sent is the device's default language code, such as
    // "en".
    private Runnable createEmailChangeRequestTask (final String newEmail, final EmailChangeRequestMessage.Delegate delegate) {
        return new Runnable() {
            @Override
            public void run() {
                // The task writes this holder on the executor thread and the posted runnable reads
                // it. A null value means success.
                final AtomicReference<String> failureHolder = new AtomicReference<>();

                try {
                    String locale = Locale.getDefault().getLanguage();

                    if (!restProvider.sendEmailVerification(newEmail, locale)) {
                        failureHolder.set("Failed to process email change request");
                    }
                } catch (IOException e) {
                    failureHolder.set(String.format("Failed to request email change: %s", e.getMessage()));
                }

                context.handle(new Runnable() {
                    @Override
                    public void run () {
                        if (failureHolder.get() == null) {
                            // The pending email is stored only on success, so a failed request
                            // leaves any earlier pending address in place.
                            emailProvider.setPendingEmail(newEmail);

                            if (delegate != null) {
                                delegate.emailChangeRequested();
                            }
                        } else if (delegate != null) {
                            delegate.failure(failureHolder.get());
                        }
                    }
                });
            }
        };
    }

    // The task tells three failures apart: a false return is a generic failure, an IOException is
    // a network failure, and a ProviderFailureException is reported as an expired token.
    private Runnable createEmailChangeValidateTask (final String token, final String newEmail,
                                                    final EmailChangeValidateMessage.Delegate delegate) {
        return new Runnable() {
            @Override
            public void run() {
                final AtomicBoolean isIOFailure = new AtomicBoolean();
                final AtomicBoolean isExpiredToken = new AtomicBoolean();
                final AtomicReference<String> failureHolder = new AtomicReference<>();

                try {
                    if (!restProvider.validateEmail(token, newEmail)) {
                        failureHolder.set("Failed to process email change");
                    }
                } catch (IOException e) {
                    isIOFailure.set(true);
                    failureHolder.set(String.format("Failed to request email change: %s", e.getMessage()));
                }  catch (ProviderFailureException e) {
                    isExpiredToken.set(true);
                    failureHolder.set("Token expired");
                }

                context.handle(new Runnable() {
                    @Override
                    public void run () {
                        if (failureHolder.get() == null) {
                            // On success, the pending email is cleared and setEmail receives the
                            // new email.
                            emailProvider.setPendingEmail(null);
                            emailProvider.setEmail(newEmail);

                            if (delegate != null) {
                                delegate.emailChanged();
                            }
                        } else if (delegate != null) {
                            // The first flag is true unless the failure was an IOException. An
                            // expired token gives (true, true, "Token expired"), a false return
                            // gives (true, false, ...), and an IOException gives (false, false,
                            // ...).
                            delegate.failure(!isIOFailure.get(), isExpiredToken.get(), failureHolder.get());
                        }
                    }
                });
            }
        };
    }

    @Override
    public String[] getRequirements() {
        return new String[] { "rest" };
    }

    @Override
    public void onCreate() {
        emailProvider = context.getProvider(SyncSettings.class);
        restProvider = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) throws Exception {
        // Each cast yields null unless the message is of that type, and the branches below test
        // the results in order.
        EmailChangeRequestMessage emailChangeRequestMessage = EmailChangeRequestMessage.TYPE.as(message);
        EmailChangeValidateMessage emailChangeValidateMessage = EmailChangeValidateMessage.TYPE.as(message);
        EmailChangeCancelMessage emailChangeCancelMessage = EmailChangeCancelMessage.TYPE.as(message);

        if (emailChangeRequestMessage != null) {
            // A null or empty email throws at once instead of reaching the delegate's failure
            // callback.
            if (emailChangeRequestMessage.getEmail() == null || emailChangeRequestMessage.getEmail().length() == 0) {
                throw new AppKitException("Email not set");
            }

            // When offline, no task is queued and the delegate hears of the failure at once.
            if (!diagnostics.isConnected()) {
                if (delegate != null) {
                    emailChangeRequestMessage.cast(delegate).failure("Not connected to internet");
                }

                return false;
            } else {
                restProvider.getSyncExecutor().execute(
                        createEmailChangeRequestTask(emailChangeRequestMessage.getEmail(),
                                                     emailChangeRequestMessage.cast(delegate)));

                return false;
            }
        } else if (emailChangeValidateMessage != null) {
            // Validation needs a non-empty pending email and a non-null token. Otherwise it
            // throws before the network is touched.
            String newEmail = emailProvider.getPendingEmail();

            if (newEmail == null || newEmail.isEmpty()) {
                throw new AppKitException("No pending email");
            }

            if (emailChangeValidateMessage.getToken() == null) {
                throw new AppKitException("Token not set");
            }

            if (!diagnostics.isConnected()) {
                if (delegate != null) {
                    // An offline failure carries the same (false, false) flags as a network
                    // IOException from the task.
                    emailChangeValidateMessage.cast(delegate).failure(false, false,
                            "Not connected to internet");
                }

                return false;
            } else {
                restProvider.getSyncExecutor().execute(
                        createEmailChangeValidateTask(emailChangeValidateMessage.getToken(), newEmail,
                                                      emailChangeValidateMessage.cast(delegate)));

                return false;
            }
        } else if (emailChangeCancelMessage != null) {
            // Cancel makes no network call. Once the pending email is cleared, a later validate
            // message throws "No pending email".
            emailProvider.setPendingEmail(null);

            if (delegate != null) {
                emailChangeCancelMessage.cast(delegate).emailChangeCanceled();
            }

            return false;
        }

        // Reached only when the message matched none of the three types. Every handled branch
        // above returns false.
        return true;
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}
