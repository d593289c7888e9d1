/*
 * Stand-in for the remote-config endpoint (not the real service): GET /app-config answers the
 * camelCase object that firebase/RemoteConfigManager.kt maps onto AppRemoteConfigData, read from
 * stubs/data/app-config.json on every request, so an edit to the file shows on the next fetch.
 */
package com.brivetor.stubs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Files;

public final class ConfigServer {

    private final HttpServer server;

    ConfigServer(int port) throws IOException {
        server = StandInServers.listen(port, this::handle);
    }

    public String url() { return StandInServers.url(server); }

    void stop() { StandInServers.close(server); }

    private void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/app-config")) {
            StandInServers.sendJson(ex, 404, StandInServers.error("not_found"));
        } else if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
            StandInServers.sendJson(ex, 405, StandInServers.error("method_not_allowed"));
        } else {
            // Parsed before it is sent, so a broken file shows as a server error, not as bad JSON.
            String text = Files.readString(StandInServers.dataFile("data/app-config.json"));
            StandInServers.sendJson(ex, 200, JsonParser.parseString(text).getAsJsonObject());
        }
    }
}
