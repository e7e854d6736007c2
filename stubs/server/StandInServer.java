/*
 * Stand-in for the library's server, which can't be had here. It runs on the JDK's built-in HTTP
 * server and takes the library's POSTs on the paths that Prefs names; each body is a URL-encoded
 * form whose field "data" holds the JSON. It keeps every event (its path, parsed JSON and
 * User-Agent), prints one line for each, and answers 200 with a JSON object. Its pn_register reply
 * never says panelStatus 1, so the library's panel-expiry check stays in force. A form without a
 * JSON object in "data" gets 400, any other path 404, and while failNext counts down, every
 * request gets 500 and is not kept.
 *
 * Alone: java -cp target/classes:<android-all jar, for org.json> server.StandInServer <port>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInServer {

    static final List<String> PATHS = Arrays.asList("pn_register", "pn_deregister", "pn_login", "pn_logout",
            "pn_deliver", "pn_open", "app_activity", "profilePush", "pn_reply");

    public static class Event {
        public final String path, userAgent;
        public final JSONObject body;

        Event(String path, JSONObject body, String userAgent) {
            this.path = path;
            this.body = body;
            this.userAgent = userAgent;
        }
    }

    private final HttpServer http;
    private final List<Event> events = new ArrayList<>();
    private int failures;

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL to hand the library in the system property "netcore.server.url". */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JSONObject> bodies(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        for (Event event : events) {
            if (event.path.equals(path)) bodies.add(event.body);
        }
        return bodies;
    }

    public synchronized void clear() {
        events.clear();
    }

    /** The next count requests fail with 500, as a server in trouble answers. */
    public synchronized void failNext(int count) {
        failures = count;
    }

    private synchronized boolean failing() {
        if (failures == 0) return false;
        failures--;
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!PATHS.contains(path) || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "{\"error\":\"unknown path\"}");
            return;
        }
        if (failing()) {
            reply(exchange, 500, "{\"error\":\"try again later\"}");
            return;
        }
        JSONObject json = null;
        try {
            for (String field : body.split("&")) {
                if (field.startsWith("data=")) json = new JSONObject(URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8));
            }
            if (json == null) throw new JSONException("no data field");
        } catch (JSONException | IllegalArgumentException e) {
            reply(exchange, 400, "{\"error\":\"form has no JSON object in data\"}");
            return;
        }
        int count;
        synchronized (this) {
            events.add(new Event(path, json, exchange.getRequestHeaders().getFirst("User-Agent")));
            count = events.size();
        }
        System.out.println("server: " + path + " " + json);
        // No reply, pn_register's included, says panelStatus 1.
        reply(exchange, 200, "{\"status\":\"received\",\"event\":" + count + "}");
    }

    private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("server: listening at " + server.url());
    }
}
