package com.taldatix.panelsync.plugins;

import static com.taldatix.panelsync.provider.RuntimeStartTest.await;
import static com.taldatix.panelsync.provider.RuntimeStartTest.dropRuntime;
import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;


import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.message.AuthenticateMessage;
import com.taldatix.panelsync.message.EmailChangeRequestMessage;
import com.taldatix.panelsync.message.EmailChangeValidateMessage;
import com.taldatix.panelsync.message.ReadyMessage;
import com.taldatix.panelsync.message.StatusMessage;
import com.taldatix.panelsync.message.TokenRequestMessage;
import com.taldatix.panelsync.message.TokenResendRequestMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.provider.RuntimeStartTest;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.server.PanelServer;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanodor.appkit.AppKit;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.provider.Provider;
import org.quanodor.appkit.spi.PluginLoader;
import org.quanodor.appkit.spi.ProviderLoader;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing in through the runtime, the real providers and sign-in plugins, against the stand-in of
 * the panel's server on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private PanelServer server;
    private AppKitRuntime runtime;
    private final List<Object[]> replies = new ArrayList<>();

    @Before
    public void startServerAndApp() throws Exception {
        server = new PanelServer(0, new File("target/downloads"));
        AppKit.setEnvironment(Collections.singletonMap("server", server.url()));
        RuntimeStartTest.dropManifestLoaders();
        dropRuntime();
        AppKit.registerLoaders(Providers.class, Plugins.class);
        runtime = start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        dropRuntime();
    }

    private AppKitRuntime start() {
        AppKitRuntime started = AppKitRuntime.getRuntime(MediaRewardsApplication.getInstance());
        idle();
        return started;
    }

    private AppKitRuntime restart() throws Exception {
        RuntimeStartTest.dropManifestLoaders();
        dropRuntime();
        AppKit.registerLoaders(Providers.class, Plugins.class);
        return start();
    }

    /**
     * Sends the message and waits for its delegate's answer: the method's name, then its arguments.
     */
    @SuppressWarnings("unchecked")
    private <T extends AppKitMessageDelegate> List<Object> ask(AppKitMessage<T> message) throws InterruptedException {
        replies.clear();
        Class<T> type = message.getDelegateClass();
        runtime.send(message, (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            List<Object> reply = new ArrayList<>(Collections.singletonList(method.getName()));
            reply.addAll(args == null ? Collections.emptyList() : Arrays.asList(args));
            replies.add(reply.toArray());
            return null;
        }));
        await(() -> !replies.isEmpty());
        return Arrays.asList(replies.get(0));
    }

    private Status status() {
        Status[] status = new Status[1];
        runtime.sendSynchronous(new StatusMessage(), new StatusMessage.Delegate() {
            @Override
            public void status(Status answer) {
                status[0] = answer;
            }

            @Override
            public void failure(String reason) {
            }
        });
        return status[0];
    }

    /**
     * Signs up, trades the mailed code for a user token and logs in with it.
     */
    private String signIn() throws InterruptedException {
        assertEquals(Arrays.asList("tokenRequested", true), ask(new TokenRequestMessage("ann@panel.test", "US", true)));
        List<Object> token = ask(new TokenRequestMessage(server.mail.get("ann@panel.test")));
        assertEquals("token", token.get(0));
        assertEquals(Collections.singletonList("authenticated"), ask(new AuthenticateMessage((String) token.get(1))));
        return (String) token.get(1);
    }

    @Test
    public void signsInWithATokenThatTheServerIssuedAndIsReadyAfterwards() throws Exception {
        server.siteProperties.put("motd.keys", "welcome");
        assertTrue(LockedState.TYPE.is(runtime.getState()));
        Time unsynced = Time.instance();

        signIn();
        assertTrue(AuthenticatedState.TYPE.is(runtime.getState()));
        assertEquals("welcome", runtime.getConfiguration().get("motd.keys"));
        assertEquals("ann@panel.test", status().getEmail());
        assertEquals(server.account("ann@panel.test").publicToken, status().getPublicToken());
        await(() -> Time.instance() != unsynced);

        runtime.send(new ReadyMessage());
        idle();
        assertTrue(InactiveState.TYPE.is(runtime.getState()));
    }

    @Test
    public void aWrongTokenIsRefusedAndTheStateStaysLocked() throws Exception {
        assertEquals(Arrays.asList("failure", true, false, "Unauthorized"), ask(new AuthenticateMessage("0123456789abcdef")));
        assertTrue(LockedState.TYPE.is(runtime.getState()));
    }

    @Test
    public void anExpiredTokenIsReportedAsExpired() throws Exception {
        ask(new TokenRequestMessage("ann@panel.test", "US", true));
        String token = (String) ask(new TokenRequestMessage(server.mail.get("ann@panel.test"))).get(1);
        server.tokenLifetimeMillis = 0;

        assertEquals(Arrays.asList("failure", true, true, "Expired"), ask(new AuthenticateMessage(token)));
        assertTrue(LockedState.TYPE.is(runtime.getState()));
    }

    @Test
    public void aClosedAccountIsResetToLockedAtTheNextStart() throws Exception {
        signIn();
        server.account("ann@panel.test").closed = true;

        AppKitRuntime again = restart();
        await(() -> LockedState.TYPE.is(again.getState()));
        runtime = again;
        assertNull(status());
    }

    @Test
    public void anEmailChangeIsValidatedWithTheMailedCodeOnly() throws Exception {
        signIn();
        assertEquals(Collections.singletonList("emailChangeRequested"), ask(new EmailChangeRequestMessage("ann@mail.test")));
        assertEquals(Collections.singletonList("emailChanged"), ask(new EmailChangeValidateMessage(server.mail.get("ann@mail.test"))));
        assertEquals("ann@mail.test", status().getEmail());
        assertEquals("ann@mail.test", server.account("ann@mail.test").email);

        ask(new EmailChangeRequestMessage("ann@other.test"));
        assertEquals(Arrays.asList("failure", true, false, "Failed to process email change"), ask(new EmailChangeValidateMessage("wrong")));
    }

    @Test
    public void theSessionIsRestoredAfterARestart() throws Exception {
        signIn();
        runtime.send(new ReadyMessage());
        idle();
        server.account("ann@panel.test").email = "ann@new.test";

        runtime = restart();
        assertTrue(InactiveState.TYPE.is(runtime.getState()));
        // The session check at start brings what changed on the server.
        await(() -> "ann@new.test".equals(status().getEmail()));

        // A session that the server has ended is replaced with the stored user token.
        server.sessions.clear();
        runtime = restart();
        await(() -> server.sessions.size() == 1);
        assertTrue(InactiveState.TYPE.is(runtime.getState()));
    }

    @Test
    public void aCodeIsMailedAgainOnlyToAKnownEmail() throws Exception {
        ask(new TokenRequestMessage("ann@panel.test", "US", true));
        server.mail.clear();

        assertEquals(Arrays.asList("tokenRequested", true), ask(new TokenResendRequestMessage("ann@panel.test")));
        assertEquals("token", ask(new TokenRequestMessage(server.mail.get("ann@panel.test"))).get(0));
        assertEquals(Arrays.asList("failure", true, "Email not found"), ask(new TokenResendRequestMessage("bob@panel.test")));
    }

    @Test
    public void anAcquisitionTokenSignsUpAndIn() throws Exception {
        server.acquisitionTokens.put("spring", null);
        List<Object> token = ask(new TokenRequestMessage("spring", "cy@panel.test", "radio", null, null, null));
        assertEquals("radio", server.account("cy@panel.test").acquisition.get("reference").getAsString());
        assertEquals(Collections.singletonList("authenticated"), ask(new AuthenticateMessage((String) token.get(1))));

        assertEquals(Arrays.asList("failure", true, "Invalid credentials"),
                ask(new TokenRequestMessage("autumn", null, null, null, null, null)));
    }

    @Test
    public void aLegacyPinIsUpgradedAtTheSiteThatTheServerNames() throws Exception {
        String site = server.url() + "/b";
        server.newAccount(site, "dan@panel.test", null).pin = "4711";
        // As an older version of the app left its store.
        MediaRewardsApplication.getInstance().getSharedPreferences("PanelSyncPreferenceFile", 0).edit()
                .putString("legacyToken", "4711").commit();

        runtime = restart();
        await(() -> InactiveState.TYPE.is(runtime.getState()));
        assertEquals(site, server.sessions.values().iterator().next().site);
        assertEquals("4711", status().getPin());
    }

    public static class Providers extends ProviderLoader {
        @Override
        public Iterable<Class<? extends Provider>> getProviderClasses() {
            return Arrays.asList(PreferencesProvider.class, DiagnosticsProvider.class,
                    StorageDirectoryProvider.class, RestProvider.class);
        }
    }

    public static class Plugins extends PluginLoader {
        @Override
        public Iterable<Class<? extends Plugin>> getPluginClasses() {
            // In the order of the app's plugin loader.
            return Arrays.asList(ReadyPlugin.class, AuthPlugin.class, ConfigurationPlugin.class, TokenRequestPlugin.class,
                    TokenResendPlugin.class, ResetPlugin.class, EmailChangePlugin.class, PropertyReadPlugin.class,
                    StatusPlugin.class, TimeSyncPlugin.class);
        }
    }
}
