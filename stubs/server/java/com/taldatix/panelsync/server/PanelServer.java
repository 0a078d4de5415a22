package com.taldatix.panelsync.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * STAND-IN for the panel's REST server (outside code that cannot be had here). A small working server on the JDK's
 * com.sun.net.httpserver, bound to loopback, that serves every call of the app's RestProvider under
 * {@code <site>/api/v2/}, keeps in memory what it is sent and answers from that, with the codes and JSON that the
 * client parses (dates as ISO strings). Tokens are random; authenticated calls present the access token in X-TOKEN.
 * No mail is sent: each mailed code or token is kept in {@link #mail} and printed. A site is any path prefix before
 * /api/v2/; an account lives at the site where it was made, and sign-in calls at another site answer 404 with that
 * site. Any other GET serves the files under the download directory, with Last-Modified.
 * The operator's side (site and group properties, surveys, attributes, geofences, timeline events, messages to a
 * user, campaign tokens) is set through the public fields and methods. Start: {@code main(port [download dir])}.
 */
public final class PanelServer implements HttpHandler {

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One panel member: what the app and the operator have sent for it. */
    public static final class Account {
        public final String site;
        public final String uuid = UUID.randomUUID().toString();
        public final String publicToken = random();
        /** A legacy pin, which the app trades for a user token like a mailed code. */
        public String pin;
        public String email, pendingEmail, code, userToken, emailToken;
        public long codeTime, userTokenTime, emailTokenTime;
        public Instant activationTime;
        public boolean closed;
        public int invitesLeft;
        public JsonObject acquisition;
        public final Set<String> groups = new LinkedHashSet<>();
        public final Map<String, String> properties = new LinkedHashMap<>();
        public final Map<Long, Integer> scores = new LinkedHashMap<>();
        public final Map<Long, Boolean> selections = new HashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final List<JsonObject> invites = new ArrayList<>(), messages = new ArrayList<>(),
                events = new ArrayList<>(), reports = new ArrayList<>();

        Account(String site, String email) {
            this.site = site;
            this.email = email;
        }
    }

    public final Map<String, String> siteProperties = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> groups = new LinkedHashMap<>();
    public final Map<Integer, String> surveys = new HashMap<>();
    /** [{"key":{"id","title","multiple"},"values":[{"id","title"}]}]; the user's selections are added on read. */
    public final List<JsonObject> attributes = new ArrayList<>();
    /** [{"uuid","reference","latitude","longitude","radius"}]. */
    public final List<JsonObject> geofences = new ArrayList<>();
    /** Acquisition tokens: campaign tokens (operator, no inviter) and invite secrets (their inviter). */
    public final Map<String, Account> acquisitionTokens = new HashMap<>();
    /** The last code or token mailed to each address. */
    public final Map<String, String> mail = new HashMap<>();
    public final List<Account> accounts = new ArrayList<>();
    public long tokenLifetimeMillis = TimeUnit.DAYS.toMillis(30);
    public int invitesPerAccount = 5;

    /** Access tokens of the sessions (the operator may end them). */
    public final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Map<String, String>> sessionProperties = new HashMap<>();
    private final File downloads;
    private final HttpServer http;
    private long lastId;

    public PanelServer(int port, File downloads) throws IOException {
        this.downloads = downloads;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        PanelServer server = new PanelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "downloads"));
        System.out.println("Panel server stand-in at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void close() {
        http.stop(0);
    }

    public synchronized Account account(String email) {
        return find(a -> email.equals(a.email));
    }

    /** The operator posts a message to a user (inbound = sent to the user, as the app reads it). */
    public synchronized JsonObject message(Account account, boolean inbound, String contents, int type) {
        JsonObject message = json("messageId", ++lastId, "inbound", inbound, "newFlag", inbound,
                "timestamp", iso(System.currentTimeMillis()), "contents", contents, "type", type);
        account.messages.add(message);
        return message;
    }

    /** The operator adds a timeline event, or a new version of the event whose "id" it names. */
    public synchronized JsonObject event(Account account, JsonObject fields) {
        JsonObject event = fields.deepCopy();
        long id = fields.has("id") ? fields.get("id").getAsLong() : ++lastId;
        int version = (int) account.events.stream().filter(e -> e.get("id").getAsLong() == id).count() + 1;
        String now = iso(System.currentTimeMillis());
        event.addProperty("id", id);
        event.addProperty("version", version);
        event.addProperty("newFlag", true);
        event.addProperty("timestamp", now);
        if (!event.has("eventTimestamp")) event.addProperty("eventTimestamp", now);
        if (!event.has("timeResolution")) event.addProperty("timeResolution", "Minutes");
        account.events.add(event);
        return event;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int api = path.indexOf("/api/v2/");
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), p);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), p);
            }
            if (api < 0) {
                download(exchange, path);
            } else {
                String site = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, api);
                Object[] reply = call(exchange.getRequestMethod() + " " + path.substring(api + 8), site, p, body,
                        exchange.getRequestHeaders().getFirst("X-TOKEN"));
                send(exchange, (Integer) reply[0], reply[1] instanceof String ? (String) reply[1] : GSON.toJson(reply[1]));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 400, "");
        } finally {
            exchange.close();
        }
    }

    private Object[] call(String route, String site, Map<String, String> p, byte[] bytes, String token) {
        String body = new String(bytes, StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        switch (route) {
            case "POST auth/token": {
                String secret = p.get("secret");
                if (secret != null) {
                    Account a = find(x -> secret.equals(x.code) || secret.equals(x.pin));
                    if (a == null) return reply(401, "");
                    if (!a.site.equals(site)) return moved(a);
                    if (secret.equals(a.code)) {
                        if (now - a.codeTime >= tokenLifetimeMillis) return reply(410, "");
                        a.code = null;
                    }
                    return reply(200, json("siteUrl", a.site, "userToken", issueUserToken(a), "code", false));
                }
                Account a = p.get("email") == null ? null : account(p.get("email"));
                if (!p.containsKey("country-code")) {
                    if (a == null) return reply(404, json("alternativeSiteUrls", List.of()));
                } else if (a == null) {
                    a = newAccount(site, p.get("email"), null);
                }
                if (!a.site.equals(site)) return moved(a);
                if (p.get("trusted-identifier") != null) {
                    return reply(200, json("siteUrl", a.site, "userToken", issueUserToken(a), "code", false));
                }
                a.code = String.format("%06d", RANDOM.nextInt(1_000_000));
                a.codeTime = now;
                mail(a.email, a.code);
                return reply(206, json("siteUrl", a.site, "code", true));
            }
            case "POST auth/acquisition": {
                if (!acquisitionTokens.containsKey(p.get("token"))) return reply(401, "");
                Account a = p.get("email") == null ? null : account(p.get("email"));
                if (a == null) a = newAccount(site, p.get("email"), acquisitionTokens.get(p.get("token")));
                if (!a.site.equals(site)) return moved(a);
                a.acquisition = json("token", p.get("token"), "reference", p.get("reference"),
                        "tracking-id", p.get("tracking-id"), "data", p.get("data"), "parameters", p.get("parameters"));
                return reply(200, json("siteUrl", a.site, "acquisitionToken", issueUserToken(a), "code", false));
            }
            case "POST auth": {
                Account a = find(x -> p.get("token") != null && p.get("token").equals(x.userToken));
                if (a == null) return reply(401, "");
                if (!a.site.equals(site)) return moved(a);
                if (now - a.userTokenTime >= tokenLifetimeMillis) return reply(410, "");
                if (a.closed) return reply(403, "");
                String accessToken = random();
                sessions.put(accessToken, a);
                sessionProperties.put(accessToken, new LinkedHashMap<>());
                if (a.activationTime == null) a.activationTime = Instant.ofEpochMilli(now);
                return reply(200, json("siteUrl", a.site, "accessToken", accessToken, "userToken", a.userToken,
                        "publicToken", a.publicToken, "pendingEmail", a.pendingEmail, "email", a.email,
                        "activationTime", a.activationTime.toString()));
            }
            default:
        }
        Account a = token == null ? null : sessions.get(token);
        if (a == null) return reply(401, "");
        if (a.closed) return reply(403, "");
        String key = p.get("key");
        switch (route) {
            case "GET ping":
                return reply(200, json("siteUrl", a.site, "publicToken", a.publicToken, "uuid", a.uuid,
                        "email", a.email, "activationTime", a.activationTime.toString()));
            case "POST users/email":
                a.pendingEmail = p.get("email");
                a.emailToken = random();
                a.emailTokenTime = now;
                mail(a.pendingEmail, a.emailToken);
                return reply(201, "");
            case "POST users/email/validate":
                if (a.emailToken == null || !a.emailToken.equals(p.get("token")) || !p.get("email").equals(a.pendingEmail)) {
                    return reply(404, "");
                }
                if (now - a.emailTokenTime >= tokenLifetimeMillis) return reply(410, "");
                a.email = a.pendingEmail;
                a.pendingEmail = a.emailToken = null;
                return reply(200, "");
            case "GET invites/left":
                return reply(200, Integer.toString(a.invitesLeft));
            case "GET invites":
                return reply(200, a.invites);
            case "POST invites": {
                JsonArray emails = JsonParser.parseString(body).getAsJsonArray();
                if (emails.size() > a.invitesLeft) return reply(403, "");
                for (JsonElement email : emails) {
                    a.invites.add(json("email", email.getAsString(), "open", true, "timestamp", iso(now)));
                    String secret = random();
                    acquisitionTokens.put(secret, a);
                    mail(email.getAsString(), secret);
                }
                a.invitesLeft -= emails.size();
                return reply(201, "");
            }
            case "POST invites/secret": {
                String secret = random();
                acquisitionTokens.put(secret, a);
                return reply(201, secret);
            }
            case "GET scores": {
                if (a.scores.isEmpty()) return reply(404, "");
                int score = total(a);
                long lower = accounts.stream().filter(x -> total(x) < score).count();
                return reply(200, json("score", score, "rank", (float) lower / accounts.size(),
                        "timestamp", iso(a.scores.keySet().stream().max(Long::compare).get())));
            }
            case "POST scores":
                a.scores.put(Long.parseLong(p.get("timestamp")), Integer.parseInt(p.get("score")));
                return reply(201, "");
            case "GET survey": {
                int id = Integer.parseInt(p.get("id"));
                return surveys.containsKey(id) ? reply(200, json("id", id, "script", surveys.get(id))) : reply(404, "");
            }
            case "GET messages": {
                long since = Long.parseLong(p.getOrDefault("id", "0"));
                return reply(200, a.messages.stream().filter(m -> m.get("messageId").getAsLong() > since).toArray());
            }
            case "POST messages":
                message(a, false, p.get("contents"), Integer.parseInt(p.getOrDefault("type", "1")));
                return reply(201, "");
            case "POST messages/seen": {
                Set<Long> ids = new LinkedHashSet<>();
                JsonParser.parseString(body).getAsJsonArray().forEach(id -> ids.add(id.getAsLong()));
                a.messages.stream().filter(m -> ids.contains(m.get("messageId").getAsLong()))
                        .forEach(m -> m.addProperty("newFlag", false));
                return reply(200, "");
            }
            case "GET timeline": {
                long since = Long.parseLong(p.getOrDefault("since", "-1"));
                Map<Long, JsonObject> latest = new LinkedHashMap<>();
                a.events.forEach(e -> latest.put(e.get("id").getAsLong(), e));
                return reply(200, json("timestamp", iso(now), "events", latest.values().stream()
                        .filter(e -> Instant.parse(e.get("timestamp").getAsString()).toEpochMilli() >= since)
                        .toArray()));
            }
            case "GET timeline/history": {
                long id = Long.parseLong(p.get("id"));
                return reply(200, a.events.stream().filter(e -> e.get("id").getAsLong() == id).toArray());
            }
            case "POST timeline/seen": {
                JsonObject seen = JsonParser.parseString(body).getAsJsonObject();
                a.events.stream().filter(e -> seen.has(e.get("id").getAsString())
                                && seen.get(e.get("id").getAsString()).getAsInt() == e.get("version").getAsInt())
                        .forEach(e -> e.addProperty("newFlag", false));
                return reply(200, "");
            }
            case "GET sites/properties":
                return reply(200, siteProperties);
            case "GET groups/properties": {
                List<JsonObject> list = new ArrayList<>();
                a.groups.forEach(g -> list.add(json("name", g, "properties", groups.getOrDefault(g, Map.of()))));
                return reply(200, list);
            }
            case "GET properties": {
                Map<String, String> merged = new LinkedHashMap<>(siteProperties);
                a.groups.forEach(g -> merged.putAll(groups.getOrDefault(g, Map.of())));
                merged.putAll(a.properties);
                return properties(merged, key);
            }
            case "GET sessions/properties":
                return properties(sessionProperties.get(token), key);
            case "GET users/properties":
                return properties(a.properties, key);
            case "POST sessions/properties":
            case "POST users/properties":
                (route.startsWith("POST s") ? sessionProperties.get(token) : a.properties)
                        .putAll(GSON.fromJson(body, Map.class));
                return reply(201, "");
            case "DELETE sessions/properties":
            case "DELETE users/properties": {
                Map<String, String> properties = route.startsWith("DELETE s") ? sessionProperties.get(token) : a.properties;
                if (body.isEmpty()) {
                    properties.clear();
                } else {
                    JsonParser.parseString(body).getAsJsonArray().forEach(k -> properties.remove(k.getAsString()));
                }
                return reply(200, "");
            }
            case "GET users/attributes": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject attribute : attributes) {
                    JsonObject copy = attribute.deepCopy();
                    copy.getAsJsonArray("values").forEach(v -> v.getAsJsonObject().add("selected",
                            GSON.toJsonTree(a.selections.get(v.getAsJsonObject().get("id").getAsLong()))));
                    list.add(copy);
                }
                return reply(200, list);
            }
            case "POST users/attributes":
                for (JsonElement attribute : JsonParser.parseString(body).getAsJsonArray()) {
                    attribute.getAsJsonObject().getAsJsonArray("values").forEach(v -> a.selections.put(
                            v.getAsJsonObject().get("id").getAsLong(), GSON.fromJson(v.getAsJsonObject().get("selected"), Boolean.class)));
                }
                return reply(201, "");
            case "POST reports":
                a.reports.add(JsonParser.parseString(body).getAsJsonObject());
                return reply(201, "");
            case "PUT files":
                a.files.put(p.get("category") + "/" + p.get("name"), bytes);
                return reply(201, "");
            case "POST files":
                a.files.put(p.get("category") + "/" + p.get("name"), Base64.getMimeDecoder().decode(p.get("data")));
                return reply(201, "");
            case "GET time":
                return reply(200, json("now", iso(now)));
            case "GET geofences": {
                double latitude = Double.parseDouble(p.get("latitude")), longitude = Double.parseDouble(p.get("longitude"));
                double max = Double.parseDouble(p.getOrDefault("maxDistance", "Infinity"));
                return reply(200, geofences.stream()
                        .filter(g -> distance(g, latitude, longitude) <= max)
                        .sorted(Comparator.comparingDouble(g -> distance(g, latitude, longitude)))
                        .limit(Long.parseLong(p.getOrDefault("limit", "" + Long.MAX_VALUE))).toArray());
            }
            default:
                return reply(404, "");
        }
    }

    /** Makes an account at the site; invites to its email count as accepted, else the inviter's as taken up. */
    public synchronized Account newAccount(String site, String email, Account inviter) {
        Account account = new Account(site, email);
        account.invitesLeft = invitesPerAccount;
        accounts.add(account);
        long accepted = 0;
        for (Account other : accounts) {
            for (JsonObject invite : other.invites) {
                if (email != null && invite.get("open").getAsBoolean() && email.equals(invite.get("email").getAsString())) {
                    invite.addProperty("open", false);
                    invite.addProperty("acceptTimestamp", iso(System.currentTimeMillis()));
                    accepted++;
                }
            }
        }
        if (inviter != null && accepted == 0) {
            String now = iso(System.currentTimeMillis());
            inviter.invites.add(json("open", false, "timestamp", now, "acceptTimestamp", now));
        }
        return account;
    }

    private String issueUserToken(Account account) {
        account.userToken = random();
        account.userTokenTime = System.currentTimeMillis();
        return account.userToken;
    }

    private void mail(String address, String text) {
        mail.put(address, text);
        System.out.println("Panel server stand-in: mail to " + address + ": " + text);
    }

    private Account find(Predicate<Account> predicate) {
        return accounts.stream().filter(predicate).findFirst().orElse(null);
    }

    private void download(HttpExchange exchange, String path) throws IOException {
        File file = new File(downloads, path);
        if (!"GET".equals(exchange.getRequestMethod()) || path.contains("..") || !file.isFile()) {
            send(exchange, 404, "");
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Object[] properties(Map<String, String> properties, String key) {
        if (key == null) return reply(200, properties);
        return properties.containsKey(key) ? reply(200, properties.get(key)) : reply(404, "");
    }

    private static Object[] moved(Account account) {
        return reply(404, json("alternativeSiteUrls", List.of(account.site)));
    }

    private static int total(Account account) {
        return account.scores.values().stream().mapToInt(Integer::intValue).sum();
    }

    private static double distance(JsonObject geofence, double latitude, double longitude) {
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(geofence.get("latitude").getAsDouble());
        double dLon = Math.toRadians(geofence.get("longitude").getAsDouble() - longitude);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object[] reply(int code, Object body) {
        return new Object[]{code, body};
    }

    private static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    private static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }
}
