/*
 * STAND-IN for the data platform, which this machine cannot have; it is not the real server. It
 * serves, on a port of this machine, the calls the plugin's HTTP clients make: session login and
 * refresh, plugin registration, fragment upload, deletion by backlink or prefix, the meta stream,
 * termination and the access-right import. Fragments are kept in memory per plugin id with the
 * time they arrived. Each request is printed as one line: method, path, status and backlinks.
 *
 * Options (all --key=value): port (0 picks a free one), tenant, username, password,
 * max-fragment-bytes (413 above it), session-max-requests (a session expires after that many
 * requests, 0 never), default-language, available-languages (comma separated),
 * reset-cache-each-run, do-not-sync-each-run.
 */
package de.weldatro.bd4biz.stubs.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PlatformStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, String> settings;
    private final HttpServer server;
    /** Session id to the number of requests it has served. */
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** Plugin id to the stored fragments by backlink, each with its loadtime. */
    private final Map<String, Map<String, ObjectNode>> entities = new ConcurrentHashMap<>();
    private final List<Integer> terminations = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonNode> acrImports = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        PlatformStub stub = start(args);
        System.out.println("Platform stand-in listening on http://localhost:" + stub.port());
    }

    public static PlatformStub start(String... args) throws IOException {
        Map<String, String> settings = new HashMap<>(Map.of(
                "port", "8090", "tenant", "default", "username", "plugin", "password", "plugin",
                "max-fragment-bytes", "10485760", "session-max-requests", "0", "available-languages", "",
                "reset-cache-each-run", "false", "do-not-sync-each-run", "false"));
        for (String arg : args) {
            String[] pair = arg.replaceFirst("^--", "").split("=", 2);
            settings.put(pair[0], pair.length > 1 ? pair[1] : "true");
        }
        return new PlatformStub(settings);
    }

    private PlatformStub(Map<String, String> settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.get("port"))), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stored fragments of a plugin id by backlink; each carries the loadtime it was stored with. */
    public Map<String, ObjectNode> entities(String pid) {
        return entities.getOrDefault(pid, Map.of());
    }

    public List<Integer> terminations() {
        return terminations;
    }

    public List<JsonNode> acrImports() {
        return acrImports;
    }

    /** The printed request lines, in arrival order. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String pid = queryParameter(exchange, "pid");
        byte[] body = exchange.getRequestBody().readAllBytes();
        List<String> backlinks = new ArrayList<>();
        int status;
        String answer = null;
        try {
            if (method.equals("POST") && path.equals("/api/sso/login")) {
                JsonNode login = MAPPER.readTree(body);
                if (settings.get("tenant").equals(login.path("tenant").asText())
                        && settings.get("username").equals(login.path("username").asText())
                        && settings.get("password").equals(login.path("password").asText())) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, 0);
                    exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                    status = 200;
                } else {
                    status = 401;
                }
            } else if (method.equals("GET") && path.equals("/api/sso/refresh")) {
                status = validSession(exchange) != null ? 200 : 401;
            } else if (method.equals("POST") && path.equals("/api/entities/fragment")) {
                status = internalHeaders(exchange) ? storeFragment(pid, body, backlinks) : 401;
            } else if (!authorised(exchange)) {
                status = 401;
            } else if (method.equals("POST") && path.startsWith("/api/entities/register/")) {
                JsonNode registration = MAPPER.readTree(body);
                ObjectNode model = MAPPER.createObjectNode()
                        .put("pid", path.substring("/api/entities/register/".length()))
                        .put("userId", settings.get("username"))
                        .put("tenant", settings.get("tenant"))
                        .put("datasourceLabel", registration.path("datasource").asText())
                        .put("pluginType", registration.path("pluginType").asText())
                        .put("pluginVersion", registration.path("pluginVersion").asText(null))
                        .put("defaultLanguage", settings.get("default-language"))
                        .put("resetCacheEachRun", Boolean.parseBoolean(settings.get("reset-cache-each-run")))
                        .put("doNotSyncEachRun", Boolean.parseBoolean(settings.get("do-not-sync-each-run")));
                Arrays.stream(settings.get("available-languages").split(",")).filter(l -> !l.isBlank())
                        .forEach(model.putArray("availableLanguages")::add);
                answer = MAPPER.writeValueAsString(model);
                status = 200;
            } else if (method.equals("POST") && path.equals("/upload/api/entities/fragment")) {
                status = storeFragment(pid, body, backlinks);
            } else if (method.equals("POST") && path.equals("/api/entities/delete_by_backlink")) {
                MAPPER.readTree(body).forEach(b -> backlinks.add(b.asText()));
                entities(pid).keySet().removeAll(backlinks);
                status = 202;
            } else if (method.equals("POST") && path.equals("/api/entities/delete_by_backlink_starts_with")) {
                MAPPER.readTree(body).forEach(b -> backlinks.add(b.asText()));
                entities(pid).keySet().removeIf(stored -> backlinks.stream().anyMatch(stored::startsWith));
                status = 202;
            } else if (method.equals("GET") && path.matches("/api/entities/meta/[^/]+/stream")) {
                Map<String, ObjectNode> stored = entities(path.split("/")[4]);
                StringBuilder stream = new StringBuilder();
                stored.forEach((backlink, fragment) -> stream.append(MAPPER.createObjectNode()
                        .put("backlink", backlink).put("loadtime", fragment.get("loadtime").asLong())));
                answer = stream.toString();
                status = stored.isEmpty() ? 403 : 200;
            } else if (method.equals("POST") && path.startsWith("/api/entities/terminate/")) {
                terminations.add(MAPPER.readTree(body).path("status").asInt());
                status = 202;
            } else if (method.equals("POST") && path.equals("/api/admin/entities/import_acr")) {
                acrImports.add(MAPPER.readTree(body));
                status = 201;
            } else {
                status = 404;
            }
        } catch (IOException | RuntimeException e) {
            status = 400;
            answer = e.getMessage();
        }
        String line = method + " " + path + " -> " + status + (backlinks.isEmpty() ? "" : " " + backlinks);
        requests.add(line);
        System.out.println(line);
        respond(exchange, status, answer);
    }

    /** Stores a fragment under its backlink: 413 above the size limit, 400 for a body that is no fragment. */
    private int storeFragment(String pid, byte[] body, List<String> backlinks) throws IOException {
        if (body.length > Long.parseLong(settings.get("max-fragment-bytes"))) {
            return 413;
        }
        JsonNode fragment = MAPPER.readTree(body);
        if (fragment == null || !fragment.isObject() || fragment.path("backlink").asText("").isEmpty()
                || fragment.path("title").asText("").isEmpty()) {
            return 400;
        }
        ObjectNode stored = ((ObjectNode) fragment).put("loadtime", System.currentTimeMillis());
        backlinks.add(stored.get("backlink").asText());
        entities.computeIfAbsent(pid, p -> new ConcurrentHashMap<>()).put(backlinks.get(0), stored);
        return 202;
    }

    private boolean authorised(HttpExchange exchange) {
        String session = validSession(exchange);
        if (session != null) {
            sessions.merge(session, 1, Integer::sum);
            return true;
        }
        return internalHeaders(exchange);
    }

    /** The caller's session id while it is known and has not served session-max-requests requests. */
    private String validSession(HttpExchange exchange) {
        int maxRequests = Integer.parseInt(settings.get("session-max-requests"));
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                Integer served = pair.length == 2 && pair[0].equals("SESSION") ? sessions.get(pair[1]) : null;
                if (served != null && (maxRequests <= 0 || served < maxRequests)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** The internal cloud calls name the tenant and user in headers instead of holding a session. */
    private boolean internalHeaders(HttpExchange exchange) {
        return settings.get("tenant").equals(exchange.getRequestHeaders().getFirst("Tenant"))
                && settings.get("username").equals(exchange.getRequestHeaders().getFirst("Requester-User"));
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        Map<String, String> parameters = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                parameters.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return parameters.getOrDefault(name, "");
    }

    private static void respond(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
