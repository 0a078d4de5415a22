/*
 * Signs the app in with a user token and keeps the stored session in step with the server, using
 * SyncSettings for storage and RestProvider for network calls. An AuthenticateMessage passes
 * guards in onMessage, then a task tries each candidate site URL for a session token. The outcome
 * comes back through context.handle: tokens are stored, "rest" is made available, a
 * ConfigurationMessage is sent, and on success the state moves to AuthenticatedState. At service
 * start, onService restores the stored token and pings the session, and entering LockedState wipes
 * every stored token. The authInProgress flag, read in onMessage and cleared in the task's
 * callbacks, keeps one sign-in running at a time.
 */
package com.taldatix.panelsync.plugins;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.util.Log;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.PanelSyncStateException;
import com.taldatix.panelsync.message.AuthenticateMessage;
import com.taldatix.panelsync.message.ConfigurationMessage;
import com.taldatix.panelsync.message.ReadyMessage;
import com.taldatix.panelsync.message.ResetMessage;
import com.taldatix.panelsync.message.TokenRequestMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.ProviderException;
import com.taldatix.panelsync.provider.ProviderFailureException;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.provider.SiteList;
import com.taldatix.panelsync.provider.SyncSettings;
import com.taldatix.panelsync.rest.PingDTO;
import com.taldatix.panelsync.rest.RestAuthenticationToken;
import com.taldatix.panelsync.rest.SessionDTO;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.LockedState;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

/**
 * Registering for timeouts is what routes context.setTimeout expiry into onTimeout, which retries
 * the pin upgrade.
 */
@MessageRegistration({AuthenticateMessage.class})
@TimeoutRegistration()
public final class AuthPlugin implements Plugin, LifecycleListener, ServiceListener, MessageListener, TimeoutListener, StateChangeListener {
    private static final String TAG = "PanelSync";
    private static final boolean verbose = false;
    // 30 * 60 * 1000 = 1,800,000 ms, the delay before onTimeout retries requestTokenForPin.
    private static final long authTimeoutMillis = 30 * 60 * 1000L;
    private PluginContext context;
    private SyncSettings sessionStore;
    private RestProvider restClient;
    private Diagnostics diagnostics;
    // Assigned in onCreate, so onMessage must not run before onCreate or this is null.
    private AppKitState.Condition lockedCondition;
    // Set just before the auth task is queued and cleared only inside that task's context.handle
    // callbacks, so a second AuthenticateMessage arriving meanwhile gets a failure instead of a
    // parallel request.
    private boolean authInProgress;

    @Override
    public String[] getRequirements() {
        // No requirements: this plugin is the one that marks "rest" available, which the invite
        // plugins require.
        return new String[0];
    }

    @Override
    public void setContext(final PluginContext context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        // The providers are looked up once here, and onService, onMessage and the tasks all read
        // these fields.
        sessionStore = context.getProvider(SyncSettings.class);
        restClient = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();

        lockedCondition = state -> LockedState.TYPE.is(state);
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(final AppKitMessage<T> message, final T delegate) throws Exception {
        // TYPE.as yields null for any other message type; those skip the block and return true.
        final AuthenticateMessage authMsg = AuthenticateMessage.TYPE.as(message);

        if (authMsg != null) {
            // Outside Locked state the message is rejected only when getAccessToken() holds a value.
            // With no stored value, authentication proceeds in any state.
            if (!lockedCondition.is(context.getState())) {
                // This is the guard that checkSessionStatus gets past by clearing the access token
                // before it re-authenticates.
                if (sessionStore.getAccessToken() != null) {
                    throw new PanelSyncStateException("Not in Locked state");
                }
            }

            // Checked before connectivity and the token, so a busy sign-in is reported even when
            // offline.
            if (authInProgress) {
                if (delegate != null) {
                    authMsg.cast(delegate).failure(false, false, "Authentication already in progress");
                }

                return false;
            }

            if (!diagnostics.isConnected()) {
                if (delegate != null) {
                    authMsg.cast(delegate).failure(false, false, "Not connected to internet");
                }

                return false;
            }

            final String authToken = authMsg.getToken();

            // A null token is reported to the delegate and also thrown, unlike the earlier guards,
            // which only return false.
            if (authToken == null) {
                if (delegate != null) {
                    authMsg.cast(delegate).failure(false, false, "Not authenticated");
                }

                throw new AppKitException("Token not specified");
            }

            // The flag is raised before execute, so a message handled while the task is queued
            // already sees it. createAuthTask also reads the site URLs here on the calling thread.
            authInProgress = true;
            restClient.getMainExecutor().execute(createAuthTask(authToken, authMsg.cast(delegate)));

            return false;
        }

        return true;
    }

    @Override
    public void onService() {
        // Restores the stored site URL and token at service start. "rest" becomes available
        // whenever a token is stored. "authenticated" and the session check follow only outside
        // Locked state. With no token but a getLegacyToken() value, the pin upgrade starts.
        final String siteUrl = sessionStore.getSiteUrl();

        if (siteUrl != null) {
            // Restored before the token so that the session check below uses the stored site.
            restClient.setSiteUrl(siteUrl);
        }

        final String accessToken = sessionStore.getAccessToken();

        if (accessToken != null) {
            restClient.setAuthToken(new RestAuthenticationToken(accessToken));
            context.setAvailable("rest");

            if (!LockedState.TYPE.is(context.getState())) {
                context.setAvailable("authenticated");
                // Runs only when a token was restored and the state is not Locked, because a
                // Locked start has no authenticated session to verify.
                checkSessionStatus();
            }
        } else if (sessionStore.getLegacyToken() != null) {
            // A legacy pin with no access token starts the upgrade; when both exist, only the
            // access token is used.
            requestTokenForPin();
        }
    }

    @Override
    public void onStateChange(final AppKitState from, final AppKitState to) {
        // Entering Locked clears every stored token. After that, onService restores nothing,
        // requestTokenForPin returns early, and the onMessage guard lets a new sign-in through.
        if (LockedState.TYPE.is(to)) {
            context.setUnavailable("authenticated");

            sessionStore.setLegacyToken(null);
            sessionStore.setUserToken(null);
            sessionStore.setAccessToken(null);
            sessionStore.setPublicToken((String) null);
        }
    }

    @Override
    public void onTimeout() {
        // requestTokenForPin arms a new timeout each time it runs, so retries repeat every 30
        // minutes until authenticated() cancels them or the legacy pin is cleared.
        requestTokenForPin();
    }

    // Exchanges the stored legacy pin for a user token through TokenRequestMessage, then sends
    // that token as an AuthenticateMessage. This class registers for that message, so it comes
    // back into onMessage.
    @Deprecated
    private void requestTokenForPin() {
        final String pin = sessionStore.getLegacyToken();

        if (pin == null) {
            return;
        }

        // The timer is armed before sending, so if either step fails without cancelling it,
        // onTimeout runs this method again.
        context.setTimeout(System.currentTimeMillis() + authTimeoutMillis, true);

        context.send(new TokenRequestMessage(pin), new TokenRequestMessage.Delegate() {
            @Override
            public void token(final String token) {
                context.send(new AuthenticateMessage(token), new AuthenticateMessage.Delegate() {
                    @Override
                    public void authenticated() {
                        // Only success cancels the retry timer; every failure path below just logs
                        // and leaves it armed.
                        context.cancelTimeout();
                    }

                    @Override
                    public void failure(final boolean server, final boolean expired, final String reason) {
                        if (server) {
                            if (expired) {
                                Log.d(TAG, "User token expired when upgrading authentication pin: " + reason);
                            } else {
                                Log.d(TAG, "User token rejected when upgrading authentication pin: " + reason);
                            }
                        } else {
                            Log.d(TAG, "Failed to authenticate when upgrading authentication pin: " + reason);
                        }
                    }
                });
            }

            @Override
            public void tokenRequested(boolean codeSent) {
                Log.w(TAG, "Token requested");
            }

            @Override
            public void failure(boolean server, String reason) {
                if (server) {
                    Log.w(TAG, "Authentication pin rejected: " + reason);
                } else {
                    Log.d(TAG, "Failed to request user token when upgrading authentication pin: " + reason);
                }
            }
        });
    }

    // Queues a ping on the IO executor and acts on its response code. On 200 it syncs profile
    // fields, on 401 it signs in again with the stored user token, and on 403 it sends
    // ResetMessage. Other codes are ignored, and an IOException is only logged. When offline, the
    // whole check is skipped.
    private void checkSessionStatus() {
        if (diagnostics.isConnected()) {
            // Read on the calling thread before the task is queued; a null value means a 401 only
            // logs.
            final String userAgent = sessionStore.getUserToken();

            restClient.getIoExecutor().execute(() -> {
                try {
                    final PingDTO dto = restClient.getPing();
                    final int status = dto.getResponseCode();

                    // On OK
                    if (status == HTTP_OK) {
                        Log.d(TAG, "Session status ok.");

                        // Update site URL.
                        if (dto.getSiteUrl() != null && !dto.getSiteUrl().isEmpty()) {
                            // Each field below is written only when the ping returns a non-empty
                            // value that differs from the stored one, so blank values never erase
                            // stored data.
                            if (!dto.getSiteUrl().equals(sessionStore.getSiteUrl())) {
                                sessionStore.setSiteUrl(dto.getSiteUrl());
                            }
                        }

                        // Update public token.
                        if (dto.getPublicToken() != null && !dto.getPublicToken().isEmpty()) {
                            if (!dto.getPublicToken().equals(sessionStore.getPublicToken())) {
                                sessionStore.setPublicToken(dto.getPublicToken());
                            }
                        }

                        // Update userUid.
                        if (dto.getUuid() != null && !dto.getUuid().isEmpty()) {
                            if (!dto.getUuid().equals(sessionStore.getUuid())) {
                                sessionStore.setUuid(dto.getUuid());
                            }
                        }

                        // Update email.
                        if (dto.getEmail() != null && !dto.getEmail().isEmpty()) {
                            if (!dto.getEmail().equals(sessionStore.getEmail())) {
                                sessionStore.setEmail(dto.getEmail());
                            }
                        }

                        // Update activation time.
                        if (dto.getActivationTime() != null) {
                            if (!dto.getActivationTime().equals(sessionStore.getActivationTime())) {
                                sessionStore.setActivationTime(dto.getActivationTime());
                            }
                        }

                        // On unauthorized
                    } else if (status == HTTP_UNAUTHORIZED) {
                        Log.d(TAG, "Session status unauthorized.");

                        if (userAgent != null) {
                            Log.d(TAG, "Requesting new access token.");
                            // The server refused the stored access token. Dropping it lets the
                            // AuthenticateMessage past the check for a running session.
                            sessionStore.setAccessToken(null);
                            // Sent without a delegate, so the outcome of this retry is not
                            // reported back here.
                            context.send(new AuthenticateMessage(userAgent));
                        }

                        // On Forbidden
                    } else if (status == HTTP_FORBIDDEN) {
                        Log.d(TAG, "Session status forbidden.");
                        context.send(new ResetMessage());
                    }
                } catch (final IOException e) {
                    Log.w(TAG, "Session status check failed.", e);
                }
            });
        } else {
            Log.d(TAG, "Skip session status check.");
        }
    }

    // Builds the site URL candidates now and returns a task that tries them in order until one
    // returns a session. Whatever happens, the task hands the outcome to context.handle, where the
    // session is stored and configuration is requested, or the failure is reported.
    private Runnable createAuthTask(final String userToken, final AuthenticateMessage.Delegate delegate) {
        // Keeps insertion order and drops duplicates. For example, configured "a" plus base URLs
        // ["b", "a"] gives ["a", "b"].
        final Set<String> siteUrls = new LinkedHashSet<>();

        // Start with the explicit configured site url.
        final String siteUrl = restClient.getSiteUrl();

        if (siteUrl != null) {
            siteUrls.add(siteUrl);
        }

        // getBaseUrls must return an array, not null, because Collections.addAll iterates over it.
        Collections.addAll(siteUrls, restClient.getBaseUrls());

        return () -> {
            SessionDTO session;
            String site;
            final Set<String> checked = new HashSet<>();
            final AtomicBoolean requestFailed = new AtomicBoolean();
            final AtomicBoolean expired = new AtomicBoolean();
            final AtomicReference<SessionDTO> sessionRef = new AtomicReference<>();
            final AtomicReference<String> siteUrlRef = new AtomicReference<>();

            try {
                // The loop ends once every candidate has been checked or on the first session; a
                // SiteList can add candidates and so extend it.
                while (siteUrls.size() > checked.size()) {
                    site = null;

                    // Picks the first unchecked URL in insertion order, so sites a SiteList puts
                    // in front are tried next.
                    for (final String url : siteUrls) {
                        if (!checked.contains(url)) {
                            site = url;
                            break;
                        }
                    }

                    if (site == null) {
                        break;
                    }

                    try {
                        session = restClient.requestSessionToken(userToken, site);
                        sessionRef.set(session);
                        siteUrlRef.set(session.getSiteUrl());
                        break;
                    } catch (final IOException e) {
                        requestFailed.set(true);
                        Log.d(TAG, "Failed to execute access token request.", e);
                    } catch (final ProviderFailureException e) {
                        expired.set(true);
                        Log.d(TAG, "Token expired.", e);
                    } catch (final SiteList e) {
                        final Set<String> sites = new LinkedHashSet<>(siteUrls);
                        siteUrls.clear();
                        siteUrls.addAll(e.getSites());
                        siteUrls.addAll(sites);
                    } catch (final ProviderException e) {
                        Log.d(TAG, "Failed to execute access token request.", e);
                    } finally {
                        // A failed site is marked checked so it is never retried; on success the
                        // loop has already ended.
                        if (siteUrlRef.get() == null) checked.add(site);
                    }
                }
            } finally {
                // The outer finally guarantees this callback runs even if an unchecked exception
                // leaves the loop, so authInProgress is always cleared on the no-session path.
                context.handle(() -> {
                    if (siteUrlRef.get() != null) {
                        // The site URL is persisted only when the session names one; otherwise the
                        // stored URL stays.
                        sessionStore.setSiteUrl(siteUrlRef.get());
                        restClient.setSiteUrl(siteUrlRef.get());
                    }

                    if (sessionRef.get() != null) {
                        sessionStore.setUserToken(sessionRef.get().getUserToken());
                        sessionStore.setAccessToken(sessionRef.get().getAccessToken()); // Access token stored
                        sessionStore.setPublicToken(sessionRef.get().getPublicToken());

                        final String pendingEmail = sessionRef.get().getPendingEmail();
                        final String verifiedEmail = sessionRef.get().getEmail();

                        // A session with neither email leaves both stored email fields as they
                        // are.
                        if (pendingEmail != null) {
                            sessionStore.setPendingEmail(pendingEmail); // Pending email has priority always.
                            sessionStore.setEmail(null);
                        } else if (verifiedEmail != null) {
                            sessionStore.setPendingEmail(null);
                            sessionStore.setEmail(verifiedEmail);
                        }

                        final Date expiryDate = sessionStore.getActivationTime();
                        // The stored time is replaced when none exists or when it is later than
                        // the session's. For example, stored T2 and session T1 < T2 gives after()
                        // = true, so T1 is stored; the value only moves earlier.
                        final boolean newerAccount = expiryDate == null || expiryDate.after(sessionRef.get().getActivationTime());

                        if (newerAccount) {
                            sessionStore.setActivationTime(sessionRef.get().getActivationTime());
                        }

                        // The token is read back from the store that was just written, so REST
                        // calls use the saved value.
                        restClient.setAuthToken(new RestAuthenticationToken(sessionStore.getAccessToken()));
                        context.setAvailable("rest");
                        // authInProgress stays true until one of these callbacks runs, so a
                        // sign-in is still blocked while configuration is fetched.
                        context.send(new ConfigurationMessage(), new ConfigurationMessage.Delegate() {
                            @Override
                            public void configured(Configuration conf) {
                                authInProgress = false;

                                // An unsupported platform stops here: the delegate gets a failure,
                                // and neither the state change nor "authenticated" happens.
                                if (!conf.isPlatformSupported()) {
                                    if (delegate != null) {
                                        delegate.failure(false, false, "Android is not supported for this token");
                                    }

                                    return;
                                }

                                AuthPlugin.this.onAuthenticated(delegate);
                            }

                            @Override
                            public void failure(String reason) {
                                authInProgress = false;

                                // A configuration failure still completes sign-in when the current
                                // configuration does not require one.
                                if (!Configuration.of(context.getConfiguration()).isConfigurationRequired()) {
                                    AuthPlugin.this.onAuthenticated(delegate);
                                } else {
                                    AuthPlugin.this.notifyFailure(reason, delegate);
                                }
                            }
                        });
                    } else {
                        authInProgress = false;

                        if (delegate != null) {
                            // The flags accumulate across sites, and a request failure outranks
                            // expiry. For example, one site failing with an IOException and
                            // another reporting expiry is reported as "Failed to request access
                            // token".
                            if (requestFailed.get()) {
                                delegate.failure(false, false, "Failed to request access token");
                            } else if (expired.get()) {
                                delegate.failure(true, true, "Expired");
                            } else {
                                delegate.failure(true, false, "Unauthorized");
                            }
                        }
                    }
                });
            }
        };
    }

    // Called only from the configuration callbacks. It changes the state, marks "authenticated",
    // and only then tells the delegate.
    private void onAuthenticated(final AuthenticateMessage.Delegate delegate) {
        context.changeState(LockedState.TYPE, new AuthenticatedState());
        context.setAvailable("authenticated");

        if (delegate != null) {
            delegate.authenticated();
        }

        // ReadyMessage is sent only when getLegacyToken() holds a value.
        if (sessionStore.getLegacyToken() != null) {
            context.send(new ReadyMessage());
        }
    }

    // Always reported as a non-server, non-expired failure.
    private void notifyFailure(final String message, final AuthenticateMessage.Delegate delegate) {
        if (delegate != null) {
            delegate.failure(false, false, message);
        }
    }
}
