/*
 * Handles a TokenResendRequestMessage by asking the REST provider to send a user token to the
 * given email. On the REST main executor it tries the saved site URL first, then the base URLs.
 * The requestInProgress flag is set on the message thread and cleared inside context.handle, and
 * it rejects overlapping requests. A SiteList exception puts the returned sites ahead of the
 * remaining candidates. A site URL in a successful reply is stored in both the account and REST
 * providers. The outcome reaches the message's delegate as tokenRequested or as one of three
 * failure cases.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import androidx.annotation.NonNull;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.message.TokenResendRequestMessage;
import com.taldatix.panelsync.provider.AccountProvider;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.ProviderException;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.provider.SiteList;
import com.taldatix.panelsync.rest.UserTokenDTO;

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

@MessageRegistration(TokenResendRequestMessage.class)
public final class TokenResendPlugin implements Plugin, LifecycleListener, MessageListener {
    private PluginContext context;
    private AccountProvider accountProvider;
    private RestProvider restProvider;
    private Diagnostics diagnostics;
    /**
     * Allows one background request at a time. It is set before the executor task starts and
     * cleared only in the context.handle callback.
     */
    private boolean requestInProgress;

    @Override
    public void onCreate() {
        accountProvider = context.getProvider(AccountProvider.class);
        restProvider = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        TokenResendRequestMessage resendRequestMessage = TokenResendRequestMessage.TYPE.as(message);
        if (resendRequestMessage != null) {
            if (requestInProgress) {
                if (delegate != null) {
                    resendRequestMessage.cast(delegate)
                        .failure(false, "Request already in progress");
                }
                // Rejected messages return false; accepted ones return true.
                return false;
            }

            if (!diagnostics.isConnected()) {
                if (delegate != null) {
                    resendRequestMessage.cast(delegate)
                        .failure(false, "Not connected to internet");
                }
                return false;
            }

            // Ordered and free of duplicates, with the site URL first: site "a" with base URLs
            // ["b", "a"] gives [a, b].
            Set<String> baseUrls = new LinkedHashSet<>();
            String siteUrl = restProvider.getSiteUrl();
            if (siteUrl != null) {
                baseUrls.add(siteUrl);
            }
            Collections.addAll(baseUrls, restProvider.getBaseUrls());
            // Language taken on the calling thread and passed with each request.
            String lang = Locale.getDefault().getLanguage();
            requestInProgress = true;
            restProvider.getMainExecutor().execute(() -> {
                // Results are kept in atomic holders so the lambdas can write them and the
                // context.handle callback can read them afterwards.
                Set<String> fetchedUrls = new HashSet<>();
                AtomicBoolean failed = new AtomicBoolean();
                AtomicBoolean success = new AtomicBoolean();
                AtomicBoolean codeSent = new AtomicBoolean();
                AtomicReference<String> siteReference = new AtomicReference<>();
                try {
                    // Ends on the first success or once every URL is tried. Sites added by a
                    // SiteList extend the loop.
                    while (baseUrls.size() > fetchedUrls.size()) {
                        // Fetch next base URL.
                        String nextBaseUrl = null;
                        // Picks the first untried URL in set order; after a SiteList rebuild, the
                        // returned sites come first.
                        for (String baseUrl : baseUrls) {
                            if (!fetchedUrls.contains(baseUrl)) {
                                nextBaseUrl = baseUrl;
                                break;
                            }
                        }

                        if (nextBaseUrl == null) {
                            break;
                        }

                        try {
                            UserTokenDTO dto = restProvider
                                .requestUserTokenByEmail(resendRequestMessage.getEmail(), lang, nextBaseUrl);
                            success.set(true);
                            // Records whether the reply says a code was sent; this is passed to
                            // tokenRequested.
                            codeSent.set(dto.hasCode());
                            siteReference.set(dto.getSiteUrl());
                            break;
                        } catch (IOException e) {
                            // Remember the communication error and try the next site.
                            failed.set(true);
                            Log.d("PanelSync", "Failed to execute token resend request", e);
                        } catch (SiteList e) {
                            // If the site is multisite, add additional sites to the base urls.
                            // Put the returned sites first in the list.
                            Set<String> others = new HashSet<>(baseUrls);
                            baseUrls.clear();
                            baseUrls.addAll(e.getSites());
                            baseUrls.addAll(others);
                        } catch (ProviderException e) {
                            // Not counted as a failure. If every URL ends here, the delegate
                            // receives the "Email not found" result.
                            Log.d("PanelSync", "Failed to execute token resend request", e);
                        } finally {
                            if (siteReference.get() == null) {
                                // Mark this site as tried unless it returned a site URL.
                                fetchedUrls.add(nextBaseUrl);
                            }
                        }
                    }
                } finally {
                    // Report the result through the plugin context.
                    context.handle(() -> {
                        // Cleared in the callback, so a new request is accepted only after this
                        // result is delivered.
                        requestInProgress = false;

                        // Stored even when there is no delegate to notify.
                        if (siteReference.get() != null) {
                            accountProvider.setSiteUrl(siteReference.get());
                            restProvider.setSiteUrl(siteReference.get());
                        }

                        if (delegate != null) {
                            // Precedence: any success wins; otherwise any IOException gives
                            // failure(false, …); otherwise failure(true, "Email not found").
                            if (success.get()) {
                                accountProvider.setEmail(resendRequestMessage.getEmail());
                                resendRequestMessage.cast(delegate).tokenRequested(codeSent.get());
                            } else if (failed.get()) {
                                resendRequestMessage.cast(delegate)
                                    .failure(false, "Failed to request email");
                            } else {
                                resendRequestMessage.cast(delegate)
                                    .failure(true, "Email not found");
                            }
                        }
                    });
                }
            });
        }
        return true;
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public @NonNull String[] getRequirements() {
        return new String[0];
    }
}
