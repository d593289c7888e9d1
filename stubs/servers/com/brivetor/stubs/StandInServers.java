/*
 * Stand-in servers (not the real services): starts the account backend (BackendServer), the Xtream
 * panel (PanelServer) and the remote-config endpoint (ConfigServer) on the address in the system
 * property stubs.host (default 127.0.0.1; every address they hand out names it), for tests (in
 * process, start/stop) and for local runs (main). Ports come from the system properties
 * stubs.backend.port, stubs.panel.port and stubs.config.port (0 picks a free port); the data files
 * are read from the folder in stubs.dir (default "stubs", the project's folder when run by Maven).
 * The app is pointed at them with the settings rada.backend.url and rada.config.url (pointApp).
 */
package com.brivetor.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServers {

    public final BackendServer backend;
    public final PanelServer panel;
    public final ConfigServer config;

    private StandInServers(BackendServer backend, PanelServer panel, ConfigServer config) {
        this.backend = backend;
        this.panel = panel;
        this.config = config;
    }

    /** Starts all three on the ports set by the stubs.*.port properties (defaults 8701-8703). */
    public static StandInServers start() throws IOException {
        return start(Integer.getInteger("stubs.backend.port", 8701),
                Integer.getInteger("stubs.panel.port", 8702),
                Integer.getInteger("stubs.config.port", 8703));
    }

    public static StandInServers start(int backendPort, int panelPort, int configPort) throws IOException {
        PanelServer panel = new PanelServer(panelPort);
        // The backend's seeded playlists name the panel, so the panel starts first.
        BackendServer backend = new BackendServer(backendPort, panel.url());
        ConfigServer config = new ConfigServer(configPort);
        return new StandInServers(backend, panel, config);
    }

    public String backendUrl() { return backend.url(); }
    public String panelUrl() { return panel.url(); }
    public String configUrl() { return config.url() + "/app-config"; }

    /** Sets the app's run-time settings so ApiService and RemoteConfigManager call these servers. */
    public void pointApp() {
        System.setProperty("rada.backend.url", backendUrl());
        System.setProperty("rada.config.url", configUrl());
    }

    /** Stops the servers; settings that pointApp made for them are cleared too. */
    public void stop() {
        if (backendUrl().equals(System.getProperty("rada.backend.url"))) System.clearProperty("rada.backend.url");
        if (configUrl().equals(System.getProperty("rada.config.url"))) System.clearProperty("rada.config.url");
        backend.stop();
        panel.stop();
        config.stop();
    }

    public static void main(String[] args) throws Exception {
        StandInServers s = start();
        System.out.println("account backend  " + s.backendUrl());
        System.out.println("xtream panel     " + s.panelUrl());
        System.out.println("remote config    " + s.configUrl());
        System.out.println("app settings: -Drada.backend.url=" + s.backendUrl() + " -Drada.config.url=" + s.configUrl());
        Thread.currentThread().join();
    }

    // ── helpers shared by the three servers ──

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The address the stand-ins bind and hand out: the setting stubs.host, by default 127.0.0.1. */
    static String host() {
        return System.getProperty("stubs.host", "127.0.0.1");
    }

    /** An HttpServer on host() whose requests run on daemon threads, so a test JVM can exit. */
    static HttpServer listen(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host()), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-" + port);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                sendJson(ex, 500, error(String.valueOf(e)));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    static void close(HttpServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    static String url(HttpServer server) {
        return "http://" + host() + ":" + server.getAddress().getPort();
    }

    static Path dataFile(String name) {
        return Path.of(System.getProperty("stubs.dir", "stubs"), name);
    }

    static JsonObject readJsonFile(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dataFile(name))).getAsJsonObject();
    }

    /** The request body as a JSON object; an empty or non-object body gives an empty object. */
    static JsonObject readJson(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    static void sendJson(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : (bytes.length == 0 ? -1 : bytes.length));
        if (!head) ex.getResponseBody().write(bytes);
    }

    /** Serves a file, honouring one "Range: bytes=a-b" as players and resolveStreamUrl send it. */
    static void sendFile(HttpExchange ex, Path file, String contentType) throws IOException {
        byte[] all = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, contentType, all);
            return;
        }
        String[] ab = range.substring(6).split("-", 2);
        long from = ab[0].isEmpty() ? Math.max(0, all.length - Long.parseLong(ab[1])) : Long.parseLong(ab[0]);
        long to = ab[0].isEmpty() || ab.length < 2 || ab[1].isEmpty() ? all.length - 1 : Math.min(Long.parseLong(ab[1]), all.length - 1);
        if (from >= all.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(ex, 416, contentType, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        byte[] part = java.util.Arrays.copyOfRange(all, (int) from, (int) to + 1);
        send(ex, 206, contentType, part);
    }
}
