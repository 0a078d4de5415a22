package com.taldatix.panelsync.plugins;

import static com.taldatix.panelsync.provider.RuntimeStartTest.await;
import static com.taldatix.panelsync.provider.RuntimeStartTest.idle;
import static org.junit.Assert.*;


import com.google.gson.JsonParser;
import com.taldatix.panelsync.Action;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.UserAttribute;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.message.ActionListenerMessage;
import com.taldatix.panelsync.message.DownloadMessage;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.PropertyDeleteMessage;
import com.taldatix.panelsync.message.PropertyMessage;
import com.taldatix.panelsync.message.PropertyWriteMessage;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.message.UserAttributeReadMessage;
import com.taldatix.panelsync.message.UserAttributeWriteMessage;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.provider.RuntimeStartTest;
import com.taldatix.panelsync.provider.SyncSettings;
import com.taldatix.panelsync.rest.RestAuthenticationToken;
import com.taldatix.panelsync.server.PanelServer;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.LockedState;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanodor.appkit.AppKitRuntime;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.spi.PluginLoader;
import org.robolectric.RobolectricTestRunner;

/**
 * Attributes, properties, reports, uploads and downloads reach the stand-in server through the plugins, as
 * the runtime joins them, once a session is open.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPipelineTest {

    private final MediaRewardsApplication app = MediaRewardsApplication.getInstance();
    private File downloads;
    private PanelServer server;
    private PanelServer.Account account;
    private AppKitRuntime runtime;
    private PluginContext context;
    private final List<Action> actions = new ArrayList<>();
    // Held here: the plugins hold the UI's listeners weakly.
    private final ActionListenerMessage.Delegate ui = (action, requestedByUser) -> actions.add(action);

    @Before
    public void signIn() throws Exception {
        downloads = Files.createTempDirectory("downloads").toFile();
        server = new PanelServer(0, downloads);
        RuntimeStartTest.useLoaders(Plugins.class);
        runtime = AppKitRuntime.getRuntime(app);
        idle();
        context = PermissionFeatureTest.Recorder.last.context;
        Map<String, String> configuration = new HashMap<>();
        configuration.put("days_wifi_only", "0");
        configuration.put("days_charging_only", "0");
        configuration.put("user_info.email_required", "false");
        context.setConfiguration(configuration);

        RestProvider rest = context.getProvider(RestProvider.class);
        String userToken = rest.requestTrustedUserToken("NL", "id", "user@mail.example", "en", server.url()).getToken();
        rest.setSiteUrl(server.url());
        rest.setAuthToken(new RestAuthenticationToken(rest.requestSessionToken(userToken, server.url()).getAccessToken()));
        account = server.account("user@mail.example");
        context.setAvailable("rest");
        idle();
    }

    @After
    public void stop() {
        server.close();
    }

    private static List<File> files(File directory) {
        File[] files = directory.listFiles(File::isFile);
        return files == null ? Collections.emptyList() : Arrays.asList(files);
    }

    @Test
    public void userAttributesAreReadAndWritten() throws Exception {
        server.attributes.add(JsonParser.parseString("{key: {id: 1, title: 'Pets', multiple: true},"
                + " values: [{id: 10, title: 'Cat'}, {id: 11, title: 'Dog'}]}").getAsJsonObject());
        List<UserAttribute> read = new ArrayList<>();
        UserAttributeReadMessage.Delegate reader = new UserAttributeReadMessage.Delegate() {
            @Override
            public void read(List<UserAttribute> userAttributes) {
                read.addAll(userAttributes);
            }

            @Override
            public void failure(String message) {
                fail(message);
            }
        };
        runtime.send(new UserAttributeReadMessage(), reader);
        await(() -> !read.isEmpty());
        UserAttribute pets = read.get(0);
        assertEquals("Pets", pets.getKey().getTitle());
        assertNull(pets.getValues().get(1).getSelected());

        List<UserAttribute> wrote = new ArrayList<>();
        runtime.send(new UserAttributeWriteMessage(pets.select(pets.getValues().get(1))),
                new UserAttributeWriteMessage.Delegate() {
            @Override
            public void wrote(List<UserAttribute> userAttributes) {
                wrote.addAll(userAttributes);
            }

            @Override
            public void failure(List<UserAttribute> userAttributes, String message) {
                fail(message);
            }
        });
        await(() -> !wrote.isEmpty());
        assertEquals(Boolean.TRUE, account.selections.get(11L));
        assertEquals(Boolean.FALSE, account.selections.get(10L));
        // UserAttributePlugin saw the write on its way: every attribute has a selection.
        assertEquals(1f, context.getProvider(SyncSettings.class).getUserAttributeCompletion(), 0f);
    }

    @Test
    public void aPropertyQueuedAsAFileIsSyncedAndDeleted() throws Exception {
        runtime.send(new PropertyMessage("info.gender", "f", PropertyMessage.PropertySource.USER));
        await(() -> "f".equals(account.properties.get("info.gender")));
        await(() -> files(new File(app.getFilesDir(), "property/user")).isEmpty());

        List<Set<String>> deleted = new ArrayList<>();
        runtime.send(new PropertyDeleteMessage("info.gender", EnumSet.of(PropertyDeleteMessage.PropertyDeleteSource.USER)),
                new PropertyDeleteMessage.Delegate() {
            @Override
            public void deleted(Set<String> keys) {
                deleted.add(keys);
            }

            @Override
            public void failure(Set<String> keys, String error) {
                fail(error);
            }
        });
        await(() -> !deleted.isEmpty());
        assertFalse(account.properties.containsKey("info.gender"));
    }

    @Test
    public void aReportFileIsUploadedAndMovedOutOfTheQueue() throws Exception {
        runtime.send(new ReportMessage("monitor", Collections.singletonMap("duration", 60), 1234L));
        await(() -> account.reports.size() == 1);
        assertTrue(account.reports.get(0).toString().contains("duration"));
        await(() -> files(new File(app.getFilesDir(), "report")).isEmpty());
    }

    @Test
    public void aStaticUploadReachesTheServerAndIsDeleted() throws Exception {
        File file = new File(app.getFilesDir(), "upload/match/1-2.cas");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("fingerprint".getBytes(StandardCharsets.UTF_8));
        }
        context.setAvailable("user-configuration", "static-upload");
        await(() -> account.files.containsKey("match/1-2.cas"));
        assertEquals("fingerprint", new String(account.files.get("match/1-2.cas"), StandardCharsets.UTF_8));
        await(() -> !file.exists());
    }

    @Test
    public void aConfiguredFileIsUploadedOnceUntilItChanges() throws Exception {
        String name = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".log";
        File log = new File(app.getFilesDir(), "log/" + name);
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "line".getBytes(StandardCharsets.UTF_8));
        Map<String, String> configuration = new HashMap<>(runtime.getConfiguration());
        configuration.put("upload.logs", "log/{date}.log");
        context.setConfiguration(configuration);
        context.setAvailable("dynamic-upload");
        await(() -> account.files.containsKey("logs/" + name));
        assertTrue(log.exists());
    }

    @Test
    public void logFilesOfDaysGoneByAreUploadedAndDeletedOnceSignedIn() throws Exception {
        File log = new File(app.getFilesDir(), "log/20200101.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "line".getBytes(StandardCharsets.UTF_8));
        Map<String, String> configuration = new HashMap<>(runtime.getConfiguration());
        configuration.put("log.wifi_required", "false");
        context.setConfiguration(configuration);
        context.changeState(LockedState.TYPE, new AuthenticatedState());
        context.setAvailable("runtime-configuration");
        await(() -> account.files.containsKey("log/20200101.log"));
        await(() -> !log.exists());
    }

    @Test
    public void contentIsDownloadedAndKeptWhileNotNewer() throws Exception {
        Files.write(new File(downloads, "a.cad").toPath(), "reference".getBytes(StandardCharsets.UTF_8));
        File target = new File(app.getFilesDir(), "database");
        target.mkdirs();
        List<Boolean> cached = new ArrayList<>();
        DownloadMessage.Delegate delegate = new DownloadMessage.Delegate() {
            @Override
            public void downloaded(File file, boolean wasCached) {
                cached.add(wasCached);
            }

            @Override
            public void failure(String reason) {
                fail(reason);
            }
        };
        for (int i = 0; i < 2; i++) {
            runtime.send(new DownloadMessage(new URL(server.url() + "/a.cad"), target), delegate);
            int count = i + 1;
            await(() -> cached.size() == count);
        }
        assertEquals(Arrays.asList(false, true), cached);
        assertEquals("reference", new String(Files.readAllBytes(new File(target, "a.cad").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theUserInfoPromptIsRaisedUntilTheProfileIsComplete() throws Exception {
        runtime.send(new ActionListenerMessage(), ui);
        idle();
        context.setAvailable(Feature.USER_INFO.token());
        SyncSettings settings = context.getProvider(SyncSettings.class);
        await(() -> Boolean.FALSE.equals(settings.getUserInfoComplete()));
        assertEquals(1, actions.size());

        Map<String, String> info = new HashMap<>();
        info.put("info.gender", "f");
        info.put("info.birth_year", "1990");
        info.put("info.first_name", "Ann");
        runtime.send(new PropertyWriteMessage(info, PropertyWriteMessage.PropertyWriteSource.USER),
                new PropertyWriteMessage.Delegate() {
            @Override
            public void wrote(Map<String, String> properties) {
            }

            @Override
            public void failure(Map<String, String> properties, String error) {
                fail(error);
            }
        });
        await(() -> Boolean.TRUE.equals(settings.getUserInfoComplete()));
        runtime.send(new FeatureRequestMessage(Feature.USER_INFO));
        idle();
        assertEquals(1, actions.size());

        // Deleted without a delegate, as the debug screen's reset deletes, and written back so.
        runtime.send(new PropertyDeleteMessage(EnumSet.allOf(PropertyDeleteMessage.PropertyDeleteSource.class)));
        await(() -> Boolean.FALSE.equals(settings.getUserInfoComplete()));
        runtime.send(new PropertyWriteMessage(info, PropertyWriteMessage.PropertyWriteSource.USER));
        await(() -> Boolean.TRUE.equals(settings.getUserInfoComplete()));
    }

    public static class Plugins extends PluginLoader {
        @Override
        public Iterable<Class<? extends Plugin>> getPluginClasses() {
            // In the app's order: UserAttributePlugin sees a write before the writer answers it.
            return Arrays.asList(PermissionFeatureTest.Recorder.class, LoggingPlugin.class, UserInfoPlugin.class,
                    UserAttributePlugin.class, DownloadPlugin.class, UploadSyncPlugin.class,
                    FileUploader.class, UploadPlugin.class, PropertyDeletePlugin.class,
                    PropertyReadPlugin.class, PropertyWritePlugin.class, UserAttributeReadPlugin.class,
                    UserAttributeWritePlugin.class, PropertyFileSyncPlugin.class,
                    PropertyWriterPlugin.class, ReportSyncPlugin.class, ReportFilePlugin.class);
        }
    }
}
