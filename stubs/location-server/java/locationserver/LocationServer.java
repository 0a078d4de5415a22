package locationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the location part's servers (global config, remote config, rules download and
 * notifications), which can't be had. It runs on loopback and keeps what it is given:
 * <ul>
 * <li>PUT any path stores the body; GET returns it, or 404 (so a project without a stored
 * /globalconfig/{projectId} is refused, as the real service refuses an unknown project id).</li>
 * <li>POST /rules answers with /rules/{apiKey} of the request's credentials, or 403.</li>
 * <li>POST /notifications/{lifecycle,trigger,tempo} keeps the body and answers 201; a tempo
 * update for a destination without a stored /destinations/{id} gets 404.</li>
 * </ul>
 * Every POST body is kept by path, see {@link #received(String)}.
 */
public final class LocationServer implements AutoCloseable {
    private static final Pattern API_KEY = Pattern.compile("\"apiKey\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern DESTINATION = Pattern.compile("\"destinationId\"\\s*:\\s*\"([^\"]*)\"");

    private final Map<String, String> store = new ConcurrentHashMap<>();
    private final Map<String, List<String>> posts = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocationServer() throws IOException {
        this(0);
    }

    /** A server on a given port (0: any free one). */
    public LocationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** By hand: java LocationServer.java [port]; projects are then PUT over HTTP. */
    public static void main(String[] args) throws IOException {
        LocationServer server = new LocationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Location servers at " + server.url(""));
    }

    /** The full URL of a path on this server, e.g. url("config/"). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void put(String path, String body) {
        store.put(normalise(path), body);
    }

    public List<String> received(String path) {
        return new ArrayList<>(posts.getOrDefault(normalise(path), List.of()));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String normalise(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = normalise(exchange.getRequestURI().getPath());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (exchange.getRequestMethod()) {
            case "PUT":
                store.put(path, body);
                respond(exchange, 204, null);
                break;
            case "GET":
                respond(exchange, store.containsKey(path) ? 200 : 404, store.get(path));
                break;
            case "POST":
                posts.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(body);
                if (path.equals("rules")) {
                    String rules = store.get("rules/" + find(API_KEY, body));
                    respond(exchange, rules != null ? 200 : 403, rules);
                } else if (path.equals("notifications/tempo") && body.contains("\"tempoUpdate\"")
                        && !store.containsKey("destinations/" + find(DESTINATION, body))) {
                    respond(exchange, 404, null);
                } else {
                    respond(exchange, path.startsWith("notifications/") ? 201 : 404, null);
                }
                break;
            default:
                respond(exchange, 405, null);
        }
    }

    private static String find(Pattern pattern, String body) {
        Matcher matcher = pattern.matcher(body);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
