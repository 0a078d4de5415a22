/*
 * Handles token request messages by trying a list of server sites in turn until one answers, then
 * reports a token, a pending request or a failure to the message's delegate. onMessage checks that
 * no request is running and that the device is online, builds the ordered site list, sets
 * requestInProgress and hands the work to the REST provider's executor. The worker picks one of
 * three request kinds from the message type, and a site list thrown back by the provider puts
 * those sites ahead of the rest. Results come back through context.handle, which clears
 * requestInProgress, stores the answering site URL and the email, and calls the delegate.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.message.TokenRequestMessage;
import com.taldatix.panelsync.provider.AccountProvider;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.ProviderException;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.provider.SiteList;
import com.taldatix.panelsync.rest.TokenDTO;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

@MessageRegistration(TokenRequestMessage.class)
public final class TokenRequestPlugin implements Plugin, LifecycleListener, MessageListener {

    // Instance Fields

    private boolean requestInProgress;

    private PluginContext context;

    private AccountProvider accountProvider;

    private RestProvider serverProvider;

    private Diagnostics diagnostics;

    // Private Methods

    private TokenDTO requestAcquisitionToken(TokenRequestMessage message,
            String lang, String baseUrl) throws IOException {
        return serverProvider.requestAcquisitionToken(message.getToken(), message.getEmail(), lang,
                message.getReference(), message.getTrackingId(), message.getData(), message.getParameters(), baseUrl);
    }

    private TokenDTO requestSignUpToken(TokenRequestMessage message, String lang, String baseUrl) throws IOException {
        return serverProvider.requestTrustedUserToken(message.getCountryCode(), message.getTrustedIdentifier(),
                message.getEmail(), lang, baseUrl);
    }

    private TokenDTO requestUserToken(TokenRequestMessage message, String lang, String baseUrl) throws IOException {
        return serverProvider.requestUserToken(message.getSecret(), message.getEmail(), lang, baseUrl);
    }

    // Overrides

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void onCreate() {
        accountProvider = this.context.getProvider(AccountProvider.class);
        serverProvider = this.context.getProvider(RestProvider.class);
        diagnostics = this.context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, final T delegate) {
        TokenRequestMessage tokenRequestMessage = TokenRequestMessage.TYPE.as(message);

        if (tokenRequestMessage != null) {
            // A second request while one is running fails with the first argument false and
            // returns false; the delegate is told only if one is attached.
            if (requestInProgress) {
                if (delegate != null) {
                    tokenRequestMessage.cast(delegate).failure(false, "Request already in progress");
                }

                return false;
            } else if (!diagnostics.isConnected()) {
                if (delegate != null) {
                    tokenRequestMessage.cast(delegate).failure(false, "Not connected to internet");
                }

                return false;
            }

            // The stored site URL goes first, then the configured base URLs. The linked set keeps
            // that order and drops a base URL equal to the stored one.
            Set<String> sites = new LinkedHashSet<>();

            String siteUrl = serverProvider.getSiteUrl();

            if (siteUrl != null) {
                sites.add(siteUrl);
            }

            Collections.addAll(sites, serverProvider.getBaseUrls());
            String lang = Locale.getDefault().getLanguage();

            // Set on the calling thread before the worker starts, so a message arriving in the
            // meantime already sees it.
            requestInProgress = true;

            serverProvider.getMainExecutor().execute(() -> {
                // The atomics are mutable holders that the lambda can write while the variables
                // themselves stay effectively final. checked holds the sites already tried.
                Set<String> checked = new HashSet<>();
                AtomicBoolean error = new AtomicBoolean();
                AtomicReference<String> resultToken = new AtomicReference<>();
                AtomicBoolean requested = new AtomicBoolean();
                AtomicBoolean codeRequested = new AtomicBoolean();
                AtomicReference<String> baseUrlRef = new AtomicReference<>();

                try {
                    // Try each site not yet checked until one of them answers
                    while (sites.size() > checked.size()) {
                        String baseUrl = null;

                        // Takes the first unchecked site in the set's current order; that order
                        // changes when a site list reorders the set.
                        for (String site : sites) {
                            if (!checked.contains(site)) {
                                baseUrl = site;
                                break;
                            }
                        }

                        if (baseUrl == null) {
                            break;
                        }

                        try {
                            TokenDTO result;

                            if (tokenRequestMessage.isUserTokenRequest()) {
                                result = requestUserToken(tokenRequestMessage, lang, baseUrl);
                            } else if (tokenRequestMessage.isAcquisitionTokenRequest()) {
                                result = requestAcquisitionToken(tokenRequestMessage, lang, baseUrl);
                            } else if (tokenRequestMessage.isSignUpTokenRequest()) {
                                result = requestSignUpToken(tokenRequestMessage, lang, baseUrl);
                            } else {
                                // A message of none of the three kinds ends the worker with error
                                // set, so the delegate receives "Failed to login".
                                error.set(true);

                                Log.d("PanelSync", "Invalid token request message.");

                                return;
                            }

                            String token = result.getToken();

                            // A token means sign-in finished. No token means the server accepted
                            // the request, and hasCode tells the delegate whether a code was
                            // requested.
                            if (token != null) {
                                resultToken.set(token);
                            } else {
                                codeRequested.set(result.hasCode());
                                requested.set(true);
                            }

                            // Any answer ends the loop, even one that carries no site URL.
                            baseUrlRef.set(result.getSiteUrl());
                            return;
                        } catch (IOException e) {
                            // A network error marks the attempt as failed and moves on to the next
                            // site. The flag stays set even if a later site returns a provider
                            // error.
                            error.set(true);

                            Log.d("PanelSync", "Failed to execute token request", e);
                        } catch (SiteList list) {
                            // Put the sites from the exception ahead of the known ones
                            Set<String> remove = new HashSet<>(sites);

                            // A site in both lists takes its place from the exception's list. The
                            // site that threw is still marked checked in finally, so it is not
                            // asked again.
                            sites.clear();
                            sites.addAll(list.getSites());
                            sites.addAll(remove);
                        } catch (ProviderException e) {
                            // A provider error leaves the error flag unset. If every site ends
                            // this way, the delegate is told the credentials were invalid.
                            Log.d("PanelSync", "Failed to execute token request", e);
                        } finally {
                            // Each site that yields no site URL is marked checked, so the loop
                            // ends once every site in the set has been tried.
                            if (baseUrlRef.get() == null) {
                                checked.add(baseUrl);
                            }
                        }
                    }
                } finally {
                    // Runs on every exit from the worker, including exceptions, so
                    // requestInProgress is cleared and the delegate gets exactly one outcome.
                    this.context.handle(() -> {
                        requestInProgress = false;

                        // The answering site is stored in both providers even when no delegate is
                        // attached.
                        if (baseUrlRef.get() != null) {
                            accountProvider.setSiteUrl(baseUrlRef.get());
                            serverProvider.setSiteUrl(baseUrlRef.get());
                        }

                        if (delegate != null) {
                            // Outcomes are checked in order: token, then pending request, then
                            // network or invalid-message error, then invalid credentials. A
                            // network failure on one site followed by a token from the next still
                            // reports the token, and the email is stored only when a token
                            // arrives.
                            if (resultToken.get() != null) {
                                if (tokenRequestMessage.getEmail() != null) {
                                    accountProvider.setEmail(tokenRequestMessage.getEmail());
                                }

                                tokenRequestMessage.cast(delegate).token(resultToken.get());
                            } else if (requested.get()) {
                                tokenRequestMessage.cast(delegate).tokenRequested(codeRequested.get());
                            } else if (error.get()) {
                                tokenRequestMessage.cast(delegate).failure(false, "Failed to login");
                            } else {
                                tokenRequestMessage.cast(delegate).failure(true, "Invalid credentials");
                            }
                        }
                    });
                }
            });
        }

        // Returns true for every message except a rejected token request.
        return true;
    }


    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}
