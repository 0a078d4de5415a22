/*
 * Talks to a site's versioned REST API for an Android client: each public request method builds a
 * RestClient or RestAuthenticatedClient for a URL made from the stored site URL (or one passed
 * in), adds parameters or a JSON body, sends it, and turns the status code into a parsed DTO, a
 * boolean, null or an exception. Authenticated calls need setAuthToken and setSiteUrl to have run,
 * while the request...Token methods use a plain RestClient with the site URL passed in and no
 * stored token. init must run before any executor returned by the get...Executor methods runs a
 * task, because those wrappers hand every task to the BackgroundWorker that init creates. One
 * static Gson decodes every response and one connection provider backs every client.
 */
package com.taldatix.panelsync.provider;

import android.content.Context;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import com.taldatix.panelsync.Geofence;
import com.taldatix.panelsync.TextType;
import com.taldatix.panelsync.rest.AcquisitionTokenDTO;
import com.taldatix.panelsync.rest.GroupDataDTO;
import com.taldatix.panelsync.rest.HttpUrlConnectionProvider;
import com.taldatix.panelsync.rest.InviteDTO;
import com.taldatix.panelsync.rest.MessageDTO;
import com.taldatix.panelsync.rest.PingDTO;
import com.taldatix.panelsync.rest.ReportDTO;
import com.taldatix.panelsync.rest.RestAuthenticatedClient;
import com.taldatix.panelsync.rest.RestAuthenticationToken;
import com.taldatix.panelsync.rest.RestClient;
import com.taldatix.panelsync.rest.ScoreDTO;
import com.taldatix.panelsync.rest.SessionDTO;
import com.taldatix.panelsync.rest.SimpleHttpUrlConnectionProvider;
import com.taldatix.panelsync.rest.SiteDTO;
import com.taldatix.panelsync.rest.SurveyDTO;
import com.taldatix.panelsync.rest.TimeDTO;
import com.taldatix.panelsync.rest.TimelineDTO;
import com.taldatix.panelsync.rest.TimelineEventDTO;
import com.taldatix.panelsync.rest.UserAttributeReadDTO;
import com.taldatix.panelsync.rest.UserAttributeWriteDTO;
import com.taldatix.panelsync.rest.UserTokenDTO;
import com.taldatix.panelsync.util.SafeRunnable;
import com.taldatix.panelsync.work.BackgroundWorker;
import com.taldatix.panelsync.work.PanelWorker;
import com.taldatix.panelsync.work.WorkExecutionStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.quanodor.appkit.provider.ProviderContext;

@SuppressWarnings({"PMD.GodClass", "PMD.TooManyMethods", "unused"})
public class RestProvider implements PropertyProvider, UploadProvider {

    private static final String TAG = "RestProvider";
    // Shared by all instances and all threads; Gson instances hold no per-call state, so one
    // instance can serve concurrent requests.
    private static final Gson gson = new Gson();
    // Main, io, network, upload, message and sync executors below all resolve through this alias
    // chain to this single cached pool. Each alias reads the field declared just above it, so the
    // declarations must keep this order; Java rejects a forward reference in a field initializer.
    private final ExecutorService cachedExecutor = createCachedExecutor();
    private final ExecutorService mainExecutor = cachedExecutor;
    private final ExecutorService ioExecutor = mainExecutor;
    private final ExecutorService networkExecutor = ioExecutor;
    // Each createBoundedExecutor call makes a separate pool. The event, invite, attribute, survey,
    // property, token and report executors therefore each run their own tasks one at a time, in
    // submission order, without blocking one another.
    private final ExecutorService eventExecutor = createBoundedExecutor();
    private final ExecutorService uploadExecutor = networkExecutor;
    private final ExecutorService inviteExecutor = createBoundedExecutor();
    private final ExecutorService attributeExecutor = createBoundedExecutor();
    private final ExecutorService surveyExecutor = createBoundedExecutor();
    private final ExecutorService propertyExecutor = createBoundedExecutor();
    private final ExecutorService tokenExecutor = createBoundedExecutor();
    private final ExecutorService reportExecutor = createBoundedExecutor();
    private final ExecutorService messageExecutor = uploadExecutor;
    private final ExecutorService syncExecutor = messageExecutor;
    // One connection provider is passed to every client this class creates.
    private final HttpUrlConnectionProvider connectionProvider = new SimpleHttpUrlConnectionProvider();
    // Set only by init. getBaseUrls reads it, and so do the token and session requests when they
    // pass isDebug to RestClient.
    private ProviderContext providerContext;
    // Set through setSiteUrl and read at call time by getSiteApiUrl and getSiteUrl. Changing it
    // affects later requests only.
    private String siteUrl;
    // Checked by requireAuthToken at the start of every authenticated request, before any network
    // work happens.
    private RestAuthenticationToken authToken;
    private BackgroundWorker workScheduler;

    // Authenticated methods call this as the first constructor argument. Java evaluates arguments
    // left to right, so a missing token is reported before a missing site URL.
    private RestAuthenticationToken requireAuthToken() {
        if (authToken == null) {
            throw new ProviderException("Authentication token not specified");
        }

        return authToken;
    }

    @SuppressWarnings("PMD.NullAssignment")
    private static ExecutorService createCachedExecutor() {
        return Executors.newCachedThreadPool();
    }

    private static ExecutorService createBoundedExecutor() {
        // With a core size of 0 and an unbounded queue, ThreadPoolExecutor queues each task and
        // starts one worker when none exists. The maximum size of 1 means no second thread is ever
        // added, and the idle worker ends after 60 seconds.
        return new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    // Joins the two parts with a fixed version segment. For example, site URL S and api
    // "invites/left" give "S/api/v2/invites/left".
    private String buildApiUrl(String siteUrl, String api) {
        return String.format("%s/api/v2/%s", siteUrl, api);
    }

    private String getSiteApiUrl(String api) {
        // The field is copied into a local so the null check and the URL build see the same value
        // even if setSiteUrl runs in between.
        String siteUrl = this.siteUrl;

        if (siteUrl == null) {
            throw new ProviderException("Site url not specified");
        }

        return buildApiUrl(siteUrl, api);
    }

    public String[] getBaseUrls() {
        // The environment value "server" (a comma list) takes the place of the hosts below, e.g.
        // to reach a server on this machine.
        String server = providerContext.getEnvironment().get("server");

        // split does not trim, so "a,b" yields {"a","b"} while "a, b" yields {"a"," b"}. The
        // environment value replaces both the test and production lists completely.
        if (server != null) {
            return server.split(",");
        }

        if (providerContext.isTest()) {
            if (providerContext.isDebug()) {
                Log.d(TAG, "Test Mode");
            }

            return new String[]{"https://api-test.service.example"};
        } else {
            if (providerContext.isDebug()) {
                Log.d(TAG, "Production Mode");
            }

            // Uses the default locale's country code, lowercased, to build a regional host. A
            // country of "DE" gives the "api-de" host, which is listed first, with the global host
            // as the second entry.
            String language = Locale.getDefault().getCountry().toLowerCase();
            String countryUrl = String.format("https://api-%s.service.example", language);
            String globalUrl = "https://api.service.example";

            return new String[]{countryUrl, globalUrl};
        }
    }

    public Executor getSyncExecutor() {
        // Like the other executor getters, this returns a fresh wrapper on each call. Sync,
        // message, upload, network, io and main all wrap the same cached pool, so their tasks may
        // run in parallel with one another.
        return wrapExecutor(syncExecutor);
    }

    public Executor getTokenExecutor() {
        // The token executor is its own single-thread pool, so token tasks run strictly one after
        // another.
        return wrapExecutor(tokenExecutor);
    }

    public Map<String, String> getGroupProperties() throws IOException {
        // Each group in the response contributes its property map, and the maps are merged into
        // one.
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("groups/properties"), connectionProvider);
        client.get();

        // Any status other than 200 becomes a ProviderException carrying the response body. Other
        // IOExceptions from get propagate unchanged.
        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("unable to load group information [%s]", client.getResponse()));
        }

        // The LinkedHashMap keeps keys in the order they were first seen across the groups.
        Map<String, String> groupProperties = new LinkedHashMap<>();
        List<GroupDataDTO> groups = gson.fromJson(client.getResponse(), new TypeToken<List<GroupDataDTO>>() {
        }.getType());

        for (GroupDataDTO groupEntry : groups) {
            Map<String, String> properties = groupEntry.getGroupProperties();

            for (Map.Entry<String, String> propertyEntry : properties.entrySet()) {
                // When two groups share a key, the earlier group wins. For example, groups
                // [{a:1},{a:2,b:3}] merge to {a:1,b:3}.
                if (!groupProperties.containsKey(propertyEntry.getKey())) {
                    groupProperties.put(propertyEntry.getKey(), propertyEntry.getValue());
                }
            }
        }

        return groupProperties;
    }

    public Executor getNetworkExecutor() {
        return wrapExecutor(networkExecutor);
    }

    // Sends a POST without a body. On 201 it returns the raw response body as the secret, and on
    // any other status it returns null rather than throwing.
    public String createInviteSecret() throws IOException {
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("invites/secret"), connectionProvider);
        client.post();

        if (client.getResponseCode() == 201) {
            return client.getResponse();
        }

        return null;
    }

    public List<InviteDTO> getInvites() throws IOException {
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("invites"), connectionProvider);

        try {
            client.get();

            if (client.getResponseCode() != 200) {
                throw new ProviderException(String.format("Unable to get invites [%s]", client.getResponse()));
            }

            return gson.fromJson(client.getResponse(), new TypeToken<List<InviteDTO>>() {
            }.getType());
        } catch (FileNotFoundException ignore) {
            return Collections.emptyList();
        }
    }

    public int getInvitesLeft() throws IOException {
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("invites/left"), connectionProvider);

        try {
            client.get();

            if (client.getResponseCode() != 200) {
                throw new ProviderException(String.format("Unable to get invites left [%s]", client.getResponse()));
            }

            // The body must be a bare integer. A body of "3" gives 3, and a body that does not
            // parse, such as "abc", gives 0 through the catch below.
            return Integer.parseInt(client.getResponse());
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    public Executor getPropertyExecutor() {
        return wrapExecutor(propertyExecutor);
    }

    public Executor getIoExecutor() {
        return wrapExecutor(ioExecutor);
    }

    public Executor getInviteExecutor() {
        return wrapExecutor(inviteExecutor);
    }

    public Map<String, String> getProperties() throws IOException {
        // Fetches the whole property map as one JSON object decoded into a Map of String to
        // String. getProperty uses the same endpoint with a key parameter to read a single value.
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("properties"), connectionProvider);
        client.get();

        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("unable to load group information [%s]", client.getResponse()));
        }

        return gson.fromJson(client.getResponse(), new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public Executor getEventExecutor() {
        return wrapExecutor(eventExecutor);
    }

    public Executor getReportExecutor() {
        return wrapExecutor(reportExecutor);
    }

    // A non-200 status throws; a 200 body is decoded as a single ScoreDTO.
    public ScoreDTO getScore() throws IOException {
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("scores"), connectionProvider);
        client.get();

        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("Unable to get scores [%s]", client.getResponse()));
        }

        return gson.fromJson(client.getResponse(), ScoreDTO.class);
    }

    public Map<String, String> getSessionProperties() throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("sessions/properties"), connectionProvider);
        client.get();

        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("unable to load group information [%s]", client.getResponse()));
        }

        return gson.fromJson(client.getResponse(), new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public Map<String, String> getSiteProperties() throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("sites/properties"), connectionProvider);
        client.get();

        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("unable to load group information [%s]", client.getResponse()));
        }

        return gson.fromJson(client.getResponse(), new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public TimeDTO getTime() throws IOException {
        // A non-200 status throws; otherwise the body is decoded into a TimeDTO.
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("time"), connectionProvider);
        client.get();

        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("Unable to get time [%s]", client.getResponse()));
        }

        return gson.fromJson(client.getResponse(), TimeDTO.class);
    }

    public Executor getMessageExecutor() {
        return wrapExecutor(messageExecutor);
    }

    public Executor getSurveyExecutor() {
        return wrapExecutor(surveyExecutor);
    }

    public Executor getUploadExecutor() {
        return wrapExecutor(uploadExecutor);
    }

    public Executor getAttributeExecutor() {
        return wrapExecutor(attributeExecutor);
    }

    public List<UserAttributeReadDTO> getUserAttributes() throws IOException {
        // Decodes a JSON array into read-side attribute objects; writes go through
        // setUserAttributes with the separate write type.
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("users/attributes"), connectionProvider);
        client.get();

        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("unable to load group information [%s]", client.getResponse()));
        }

        return gson.fromJson(client.getResponse(), new TypeToken<List<UserAttributeReadDTO>>() {
        }.getType());
    }

    public Map<String, String> getUserProperties() throws IOException {
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("users/properties"), connectionProvider);
        client.get();

        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("unable to load group information [%s]", client.getResponse()));
        }

        return gson.fromJson(client.getResponse(), new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public void setAuthToken(RestAuthenticationToken authToken) {
        this.authToken = authToken;
    }

    public PingDTO getPing() throws IOException {
        // Unlike the other requests, this one reports any HTTP status to the caller inside the
        // PingDTO instead of throwing on non-200. Only a failure with no status at all throws.
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("ping"), connectionProvider);

        try {
            client.get();

            int responseCode = client.getResponseCode();

            PingDTO pingDTO = null;

            // Only a 200 body is parsed. Gson returns null for an empty body, and in that case, as
            // for every other status, a fresh PingDTO carrying just the code is returned.
            if (responseCode == 200) {
                pingDTO = gson.fromJson(client.getResponse(), PingDTO.class);
            }

            if (pingDTO == null) {
                pingDTO = new PingDTO();
            }

            pingDTO.setResponseCode(responseCode);
            return pingDTO;
        } catch (IOException e) {
            // If a response code is still available, return it; otherwise rethrow the exception.
            int responseCode = client.getResponseCode();

            // A response code of 0 is taken to mean no response arrived. For example, a failure
            // after a 503 still returns a PingDTO with 503.
            if (responseCode != 0) {
                PingDTO pingDTO = new PingDTO();
                pingDTO.setResponseCode(responseCode);
                return pingDTO;
            } else {
                throw e;
            }
        }
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public boolean validateEmail(String token, String email) throws IOException {
        // Posts the token and email as parameters and maps the status to a result.
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), buildApiUrl(siteUrl, "users/email/validate"), connectionProvider);
        client.addParameter("token", token);
        client.addParameter("email", email);
        client.post();
        int code = client.getResponseCode();

        // 200 means the address was validated. 410 throws ProviderFailureException, and 404 or any
        // other code returns false.
        switch (code) {
            case 200:
                return true;
            case 404:
                return false;
            case 410:
                throw new ProviderFailureException();
            default:
                return false;
        }
    }

    public boolean setUserProperties(Map<String, String> properties) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("users/properties"), connectionProvider);
        // Sends the map as one JSON object, for example {"k":"v"}. Only 201 counts as success.
        client.postJSON(gson.toJson(properties));

        return client.getResponseCode() == 201;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    @Override
    public void init(ProviderContext providerContext) {
        this.providerContext = providerContext;

        // Builds the work scheduler that every wrapped executor hands its tasks to, using the
        // system PowerManager and the WAKE_LOCK strategy. Any wrapper that runs a task before this
        // point fails.
        PowerManager pm = (PowerManager) (providerContext.getContext().getSystemService(Context.POWER_SERVICE));
        workScheduler = new PanelWorker(pm, WorkExecutionStrategy.WAKE_LOCK);
    }

    public String getProperty(String property) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("properties"), connectionProvider);
        // Sends the key as a query parameter on the same endpoint that getProperties reads in
        // full.
        client.addParameter("key", property);

        try {
            client.get();

            // A 200 returns the raw body as the value. Any other status, or a
            // FileNotFoundException, gives null; other IOExceptions propagate to the caller.
            if (client.getResponseCode() == 200) {
                return client.getResponse();
            }
        } catch (FileNotFoundException ignored) {
        }

        return null;
    }

    public String getSessionProperty(String property) throws IOException {
        // Same lookup pattern as getProperty, against the session property endpoint.
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("sessions/properties"), connectionProvider);
        client.addParameter("key", property);

        try {
            client.get();

            if (client.getResponseCode() == 200) {
                return client.getResponse();
            }
        } catch (FileNotFoundException ignored) {
        }

        return null;
    }

    public String getUserProperty(String property) throws IOException {
        // Same lookup pattern as getProperty, against the user property endpoint.
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("users/properties"), connectionProvider);
        client.addParameter("key", property);

        try {
            client.get();

            if (client.getResponseCode() == 200) {
                return client.getResponse();
            }
        } catch (FileNotFoundException ignored) {
        }

        return null;
    }

    public boolean deleteAllSessionProperties() throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("sessions/properties"), connectionProvider);
        // A DELETE without a body clears every session property. deleteSessionProperties sends a
        // JSON list of keys to remove only those, and both report success only on 200.
        client.delete();

        return client.getResponseCode() == 200;
    }

    public boolean deleteAllUserProperties() throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("users/properties"), connectionProvider);
        // A DELETE without a body clears every user property; only 200 counts as success.
        client.delete();

        return client.getResponseCode() == 200;
    }

    public List<MessageDTO> getMessages() throws IOException {
        // Delegates with id 0, so the request and its error handling are exactly those of
        // getMessage.
        return getMessage(0);
    }

    public Executor getMainExecutor() {
        return wrapExecutor(mainExecutor);
    }

    public boolean sendEmailVerification(String email, String language) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("users/email"), connectionProvider);
        client.addParameter("email", email);

        // Language is optional and sent only when present. Success requires 201.
        if (language != null) {
            client.addParameter("language", language);
        }

        client.post();

        return client.getResponseCode() == 201;
    }

    public List<TimelineEventDTO> getTimelineHistory(long timelineId) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("timeline/history"), connectionProvider);
        // The timeline id is sent as a decimal string. A non-200 status throws.
        client.addParameter("id", Long.toString(timelineId));
        client.get();

        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("Unable to get events [%s]", client.getResponse()));
        }

        return gson.fromJson(client.getResponse(), new TypeToken<List<TimelineEventDTO>>() {
        }.getType());
    }

    // Wrap executor so its tasks are run through the work scheduler
    private Executor wrapExecutor(Executor executor) {
        // Each call builds a new wrapper around the same underlying executor. The task is wrapped
        // with SafeRunnable and handed to the work scheduler together with executor::execute, so
        // the scheduler decides when the real executor runs it. workScheduler is only set in init,
        // so a wrapper used before init throws NullPointerException.
        return task -> workScheduler.execute(SafeRunnable.wrap(task), executor::execute);
    }

    public UserTokenDTO requestUserToken(String secret, @Nullable String email, @Nullable String language, String siteUrl) throws IOException {
        // Uses a plain RestClient with the siteUrl argument, not the stored field or token, and
        // passes the context's debug flag.
        RestClient client = new RestClient(buildApiUrl(siteUrl, "auth/token"), connectionProvider, providerContext.isDebug());
        client.addParameter("secret", secret);

        if (email != null) {
            client.addParameter("email", email);
        }

        if (language != null) {
            client.addParameter("language", language);
        }

        client.post();

        int code = client.getResponseCode();

        // 200 and 206 are decoded the same way into a UserTokenDTO.
        if (code == 200) {
            return gson.fromJson(client.getResponse(), UserTokenDTO.class);
        } else if (code == 206) {
            return gson.fromJson(client.getResponse(), UserTokenDTO.class);
        } else if (code == 404) {
            SiteDTO siteDTO = gson.fromJson(client.getResponse(), SiteDTO.class);
            throw new SiteList(siteDTO.getAlternativeSiteUrls());
        } else {
            throw new ProviderException(String.format("Unable to get user token [%s]", client.getResponse()));
        }
    }

    public boolean markTimelineSeen(Map<Long, Integer> eventIds) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("timeline/seen"), connectionProvider);
        // Gson writes the map's Long keys as JSON object keys in string form. For example, {5→2}
        // is sent as {"5":2}.
        client.postJSON(gson.toJson(eventIds));

        return client.getResponseCode() == 200;
    }

    public boolean uploadLegacy(String category, File file) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("files"), connectionProvider);
        // The file's name, category and last-modified time in milliseconds go along as parameters,
        // with the content added below as a Base64 parameter.
        client.addParameter("name", file.getName());
        client.addParameter("category", category);
        client.addParameter("timestamp", Long.toString(file.lastModified()));

        try (FileInputStream fis = new FileInputStream(file)) {
            // The whole file is read into memory in one buffer. A length above Integer.MAX_VALUE
            // wraps on the int cast, and a resulting negative size throws
            // NegativeArraySizeException, which the catch below converts.
            byte[] buffer = new byte[(int) file.length()];

            // A single read must fill the buffer; a shorter read throws here and ends as a
            // ProviderException.
            if (fis.read(buffer) != buffer.length) {
                throw new IllegalStateException("Unable to read complete file");
            }

            // Flag 0 is Base64.DEFAULT. Every 3 input bytes become 4 output characters.
            client.addParameter("data", Base64.encodeToString(buffer, 0));
        } catch (Exception ex) {
            throw new ProviderException(ex);
        }

        client.post();

        return client.getResponseCode() == 201;
    }

    public boolean setUserAttributes(List<UserAttributeWriteDTO> userAttribute) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("users/attributes"), connectionProvider);
        // Serializes the list of write DTOs as a JSON array. Only 201 counts as success.
        client.postJSON(gson.toJson(userAttribute));

        return client.getResponseCode() == 201;
    }

    public boolean setSessionProperties(Map<String, String> properties) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("sessions/properties"), connectionProvider);
        client.postJSON(gson.toJson(properties));

        return client.getResponseCode() == 201;
    }

    public UserTokenDTO requestTrustedUserToken(@Nullable String countryCode, @Nullable String trustedIdentifier,
                                                String email, @Nullable String language,
                                                String siteUrl) throws IOException {
        RestClient client = new RestClient(buildApiUrl(siteUrl, "auth/token"), connectionProvider, providerContext.isDebug());
        client.addParameter("email", email);
        // The country code is always added, while the trusted identifier and language are added
        // only when non-null.
        client.addParameter("country-code", countryCode);

        if (trustedIdentifier != null) {
            client.addParameter("trusted-identifier", trustedIdentifier);
        }

        if (language != null) {
            client.addParameter("language", language);
        }

        client.post();

        int code = client.getResponseCode();

        // The status handling is the same as in requestUserToken: 200 or 206 decode a token, 404
        // throws SiteList, and anything else throws ProviderException.
        if (code == 200) {
            return gson.fromJson(client.getResponse(), UserTokenDTO.class);
        } else if (code == 206) {
            return gson.fromJson(client.getResponse(), UserTokenDTO.class);
        } else if (code == 404) {
            SiteDTO siteDTO = gson.fromJson(client.getResponse(), SiteDTO.class);
            throw new SiteList(siteDTO.getAlternativeSiteUrls());
        } else {
            throw new ProviderException(String.format("Unable to get user token [%s]", client.getResponse()));
        }
    }

    public boolean deleteUserProperties(Iterable<String> propertyKeys) throws IOException {
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("users/properties"), connectionProvider);
        // The keys are sent as a JSON array body on a DELETE, for example ["a","b"]. Only 200
        // counts as success.
        client.deleteJSON(gson.toJson(propertyKeys));

        return client.getResponseCode() == 200;
    }

    public boolean markMessagesSeen(List<Long> messageIds) throws IOException {
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("messages/seen"), connectionProvider);
        // The ids are sent as a JSON array, for example [4,7]. Only 200 counts as success.
        client.postJSON(gson.toJson(messageIds));

        return client.getResponseCode() == 200;
    }

    public SurveyDTO getSurvey(long surveyId) throws IOException {
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("survey"), connectionProvider);
        client.addParameter("id", String.valueOf(surveyId));

        try {
            client.get();

            if (client.getResponseCode() != 200) {
                throw new ProviderException(String.format("Unable to get survey [%s]", client.getResponse()));
            }

            // The TypeToken here names the same type as SurveyDTO.class.
            return gson.fromJson(client.getResponse(), new TypeToken<SurveyDTO>() {
            }.getType());
        } catch (FileNotFoundException ignored) {
            // A FileNotFoundException yields null rather than an exception, so callers must handle
            // a missing survey.
            return null;
        }
    }

    public UserTokenDTO requestUserTokenByEmail(String email, String language, String siteUrl) throws IOException {
        RestClient client = new RestClient(buildApiUrl(siteUrl, "auth/token"), connectionProvider, providerContext.isDebug());
        client.addParameter("email", email);

        if (language != null) {
            client.addParameter("language", language);
        }

        client.post();

        int code = client.getResponseCode();
        // Only 206 is accepted here. A 200 falls through to the ProviderException branch, unlike
        // requestUserToken.
        if (code == 206) {
            return gson.fromJson(client.getResponse(), UserTokenDTO.class);
        } else if (code == 404) {
            SiteDTO siteDTO = gson.fromJson(client.getResponse(), SiteDTO.class);
            throw new SiteList(siteDTO.getAlternativeSiteUrls());
        } else {
            throw new ProviderException(String.format("Unable to get user token [%s]", client.getResponse()));
        }
    }

    public AcquisitionTokenDTO requestAcquisitionToken(String token, @Nullable String email, @Nullable String language, @Nullable String reference,
                                                       @Nullable String trackingId, @Nullable String data,
                                                       @Nullable String parameters, String siteUrl) throws IOException {
        RestClient client = new RestClient(buildApiUrl(siteUrl, "auth/acquisition"), connectionProvider, providerContext.isDebug());
        // Only the token is always sent; every other argument is added only when non-null.
        client.addParameter("token", token);

        if (email != null) {
            client.addParameter("email", email);
        }

        if (language != null) {
            client.addParameter("language", language);
        }

        if (reference != null) {
            client.addParameter("reference", reference);
        }

        if (trackingId != null) {
            client.addParameter("tracking-id", trackingId);
        }

        if (data != null) {
            client.addParameter("data", data);
        }

        if (parameters != null) {
            client.addParameter("parameters", parameters);
        }

        client.post();

        int code = client.getResponseCode();

        // Success and site-redirect handling is the same as for the user token requests, but with
        // an AcquisitionTokenDTO result.
        if (code == 200) {
            return gson.fromJson(client.getResponse(), AcquisitionTokenDTO.class);
        } else if (code == 206) {
            return gson.fromJson(client.getResponse(), AcquisitionTokenDTO.class);
        } else if (code == 404) {
            SiteDTO siteDTO = gson.fromJson(client.getResponse(), SiteDTO.class);
            throw new SiteList(siteDTO.getAlternativeSiteUrls());
        } else {
            throw new ProviderException(String.format("Unable to get acquisition token [%s]", client.getResponse()));
        }
    }

    public SessionDTO requestSessionToken(String token, String siteUrl) throws IOException {
        // Exchanges a token for a session at the "auth" endpoint, using the siteUrl argument.
        RestClient client = new RestClient(buildApiUrl(siteUrl, "auth"), connectionProvider, providerContext.isDebug());
        client.addParameter("token", token);

        client.post();

        int code = client.getResponseCode();

        // 200 gives a SessionDTO, 410 throws ProviderFailureException, 404 throws SiteList with
        // the alternative URLs, and other codes throw ProviderException.
        if (code == 200) {
            return gson.fromJson(client.getResponse(), SessionDTO.class);
        } else if (code == 410) {
            throw new ProviderFailureException();
        } else if (code == 404) {
            SiteDTO siteDTO = gson.fromJson(client.getResponse(), SiteDTO.class);
            throw new SiteList(siteDTO.getAlternativeSiteUrls());
        } else {
            throw new ProviderException(String.format("Unable to get user session token [%s]", client.getResponse()));
        }
    }

    public boolean sendInvites(List<String> emails) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("invites"), connectionProvider);
        // The addresses are sent as one JSON array. Only 201 counts as success.
        client.postJSON(gson.toJson(emails));
        return client.getResponseCode() == 201;
    }

    public boolean sendReport(String type, long timestamp, Map<String, String> properties) throws IOException {
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("reports"), connectionProvider);
        // Type, timestamp and properties are wrapped in one ReportDTO and posted as JSON. Only 201
        // counts as success.
        client.postJSON(gson.toJson(new ReportDTO(type, timestamp, properties)));

        return client.getResponseCode() == 201;
    }

    // Unlike uploadLegacy, the file is passed to put instead of being Base64-encoded into a
    // parameter. It returns true only on 201.
    public boolean upload(String category, File file) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("files"), connectionProvider);
        client.addParameter("name", file.getName());
        client.addParameter("category", category);
        client.addParameter("timestamp", Long.toString(file.lastModified()));
        client.put(file);

        return client.getResponseCode() == 201;
    }

    public boolean deleteSessionProperties(Iterable<String> propertyKeys) throws IOException {
        RestClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("sessions/properties"), connectionProvider);
        // Same pattern as deleteUserProperties, for session properties.
        client.deleteJSON(gson.toJson(propertyKeys));

        return client.getResponseCode() == 200;
    }

    public TimelineDTO getTimeline(@Nullable Date sinceTimestamp, boolean force) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("timeline"), connectionProvider);

        if (sinceTimestamp != null) {
            // The date is sent as epoch milliseconds and left out entirely when null.
            client.addParameter("since", Long.toString(sinceTimestamp.getTime()));
        }

        // The flag is always sent, as "true" or "false". A non-200 status throws.
        client.addParameter("force", String.valueOf(force));
        client.get();

        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("Unable to get events [%s]", client.getResponse()));
        }

        return gson.fromJson(client.getResponse(), new TypeToken<TimelineDTO>() {
        }.getType());
    }

    public boolean sendMessage(String message, @Nullable TextType type) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("messages"), connectionProvider);
        client.addParameter("contents", message);

        if (type != null) {
            // The type is sent as the integer from getValue and left out when null. Only 201
            // counts as success.
            client.addParameter("type", Integer.toString(type.getValue()));
        }

        client.post();

        return client.getResponseCode() == 201;
    }

    public List<MessageDTO> getMessage(long id) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("messages"), connectionProvider);
        // The id is always sent; getMessages passes 0.
        client.addParameter("id", String.valueOf(id));

        try {
            client.get();

            if (client.getResponseCode() != 200) {
                throw new ProviderException(String.format("Unable to get messages [%s]", client.getResponse()));
            }

            return gson.fromJson(client.getResponse(), new TypeToken<List<MessageDTO>>() {
            }.getType());
        } catch (FileNotFoundException ignored) {
            return Collections.emptyList();
        }
    }

    public List<Geofence> getGeofences(double latitude, double longitude, @Nullable Float maxDistance, @Nullable Integer limit) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("geofences"), connectionProvider);
        // Coordinates are sent in Java's String.valueOf form. Optional arguments are sent only
        // when non-null, so a maxDistance of 1500f goes as "1500.0".
        client.addParameter("latitude", String.valueOf(latitude));
        client.addParameter("longitude", String.valueOf(longitude));

        if (maxDistance != null) {
            client.addParameter("maxDistance", String.valueOf(maxDistance));
        }

        if (limit != null) {
            client.addParameter("limit", String.valueOf(limit));
        }

        client.get();

        if (client.getResponseCode() != 200) {
            throw new ProviderException(String.format("Unable to get geofences [%s]", client.getResponse()));
        }

        return gson.fromJson(client.getResponse(), new TypeToken<List<Geofence>>() {
        }.getType());
    }

    public boolean submitScore(Date timestamp, int score) throws IOException {
        RestAuthenticatedClient client = new RestAuthenticatedClient(requireAuthToken(), getSiteApiUrl("scores"), connectionProvider);
        // The date is sent as epoch milliseconds and the score as a decimal integer. Only 201
        // counts as success.
        client.addParameter("timestamp", Long.toString(timestamp.getTime()));
        client.addParameter("score", Integer.toString(score));
        client.post();

        return client.getResponseCode() == 201;
    }
}
