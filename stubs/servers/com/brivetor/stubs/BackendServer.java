/*
 * Stand-in for the app's account backend (what data/ApiService.kt calls), not the real service.
 * Accounts, tokens, playlists, libraries, phones and TVs live in memory, seeded from
 * stubs/data/backend.json ("{panel}" in a playlist URL becomes the stand-in panel's address).
 * No purchase exists here, so /devices/register-phone always answers premium:false, and the
 * /license/* endpoints always refuse (403). Google sign-in isn't rebuilt: an id token can't be
 * verified here, so /auth/google accepts only a token that an account in the seed names.
 */
package com.brivetor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class BackendServer {

    /**
     * These quotas are only reported in the register-phone reply. Neither register-phone nor TV
     * pairing refuses a device past them, so the "used" counts can go above the quota.
     */
    static final int QUOTA_PHONES = 2;
    static final int QUOTA_TVS = 2;
    static final String[] LIBRARY_LISTS = {"favorites", "watchLater", "history"};

    static final class Account {
        String email, password, googleIdToken;
        final List<JsonObject> playlists = new ArrayList<>();
        final Map<String, JsonObject> libraries = new HashMap<>();
        final Map<String, JsonObject> phones = new LinkedHashMap<>();
    }

    static final class Tv {
        String id, mac, duid, name, type, code, nonce, deviceToken, fcmToken;
        long codeExpiresAt;
        Account account;
        JsonObject playlist;
        final List<JsonObject> commands = new ArrayList<>();
    }

    record Reply(int code, JsonElement body) {}

    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * Tokens here carry no expiry time. An access token stays valid until a password change on its
     * account removes it, and a refresh token can be reused any number of times.
     */
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, Tv> tvsByMac = new LinkedHashMap<>();
    private final Random random = new Random();
    private final HttpServer server;

    BackendServer(int port, String panelUrl) throws IOException {
        JsonObject seed = StandInServers.readJsonFile("data/backend.json");
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account acc = new Account();
            acc.email = a.get("email").getAsString();
            acc.password = a.get("password").getAsString();
            acc.googleIdToken = str(a, "googleIdToken");
            if (a.has("playlists")) {
                for (JsonElement p : a.getAsJsonArray("playlists")) {
                    JsonObject pl = p.getAsJsonObject().deepCopy();
                    pl.addProperty("url", pl.get("url").getAsString().replace("{panel}", panelUrl));
                    acc.playlists.add(pl);
                }
            }
            accounts.put(acc.email, acc);
        }
        server = StandInServers.listen(port, this::handle);
    }

    public String url() { return StandInServers.url(server); }

    void stop() { StandInServers.close(server); }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        JsonObject in = method.equals("GET") ? new JsonObject() : StandInServers.readJson(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        Reply r;
        synchronized (this) {
            r = route(method, path, in, bearer);
        }
        StandInServers.sendJson(ex, r.code, r.body);
    }

    private Reply route(String method, String path, JsonObject in, String bearer) {
        if (path.startsWith("/license/")) return fail(403, "license_refused");
        Account acc = bearer == null ? null : accessTokens.get(bearer);
        switch (method + " " + path) {
            case "POST /auth/register": return register(in);
            case "POST /auth/login": {
                Account a = accounts.get(email(in));
                if (a == null || !a.password.equals(str(in, "password"))) return fail(401, "invalid_credentials");
                return ok(issue(a, null));
            }
            case "POST /auth/google": {
                String token = str(in, "idToken");
                for (Account a : accounts.values()) {
                    if (a.googleIdToken != null && a.googleIdToken.equals(token)) return ok(issue(a, null));
                }
                return fail(401, "invalid_credentials");
            }
            case "POST /auth/refresh": {
                String refresh = str(in, "refreshToken");
                Account a = refresh == null ? null : refreshTokens.get(refresh);
                return a == null ? fail(401, "invalid_refresh_token") : ok(issue(a, refresh));
            }
            case "POST /auth/forgot": {
                if (email(in).isEmpty()) return fail(400, "email_required");
                // No mail leaves this machine: the request is only checked against the accounts.
                return accounts.containsKey(email(in)) ? ok(okBody()) : fail(404, "account_not_found");
            }
            default: break;
        }
        // Device calls a TV makes by itself carry no account token.
        switch (method + " " + path) {
            case "POST /devices/tv-init": return tvInit(in);
            case "POST /devices/tv-status": return tvStatus(in);
            case "POST /devices/tv-manual-login": return tvManualLogin(in);
            case "POST /devices/pair-tv-code-demo":
                if (bearer != null && acc == null) return fail(401, "unauthorized");
                return pairTv(in, acc);
            case "POST /devices/fcm-token":
                if (bearer != null && acc == null) return fail(401, "unauthorized");
                return fcmToken(in, acc);
            default: break;
        }
        if (acc == null) return fail(401, "unauthorized");
        switch (method + " " + path) {
            case "POST /auth/change-password": {
                if (!acc.password.equals(str(in, "currentPassword"))) return fail(401, "Current password is incorrect");
                String next = str(in, "newPassword");
                if (next == null || next.length() < 6) return fail(400, "password_too_short");
                acc.password = next;
                // A new password ends every session of the account; the caller gets fresh tokens.
                accessTokens.values().removeIf(a -> a == acc);
                refreshTokens.values().removeIf(a -> a == acc);
                return ok(issue(acc, null));
            }
            case "GET /subscription/playlists": {
                JsonObject out = new JsonObject();
                JsonArray list = new JsonArray();
                acc.playlists.forEach(list::add);
                out.add("playlists", list);
                return ok(out);
            }
            case "POST /subscription/playlists": {
                if (blank(str(in, "type")) || blank(str(in, "url"))) return fail(400, "type_and_url_required");
                acc.playlists.removeIf(p -> playlistKey(p).equals(playlistKey(in)));
                acc.playlists.add(in);
                return ok(okBody());
            }
            case "DELETE /subscription/playlists":
                return acc.playlists.removeIf(p -> playlistKey(p).equals(playlistKey(in)))
                        ? ok(okBody()) : fail(404, "playlist_not_found");
            case "POST /library/account-sync": return librarySync(acc, in);
            case "POST /devices/register-phone": {
                String androidId = str(in, "androidId");
                if (blank(androidId)) return new Reply(400, registration(acc));
                JsonObject phone = new JsonObject();
                phone.addProperty("androidId", androidId);
                phone.addProperty("deviceModel", str(in, "deviceModel"));
                acc.phones.put(androidId, phone);
                return ok(registration(acc));
            }
            case "GET /devices/tvs": {
                JsonArray list = new JsonArray();
                for (Tv tv : tvsByMac.values()) {
                    if (tv.account != acc) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", tv.id);
                    o.addProperty("friendlyName", tv.name);
                    o.addProperty("deviceType", tv.type);
                    list.add(o);
                }
                JsonObject out = new JsonObject();
                out.add("tvs", list);
                return ok(out);
            }
            case "POST /devices/send-to-tv": {
                String tvId = str(in, "tvId");
                for (Tv tv : tvsByMac.values()) {
                    if (tv.account == acc && tv.id.equals(tvId)) {
                        // Kept for the TV to collect from tv-status; there is no push service here to wake it.
                        tv.commands.add(in);
                        return ok(okBody());
                    }
                }
                return fail(404, "tv_not_found");
            }
            default: return fail(404, "not_found");
        }
    }

    private Reply register(JsonObject in) {
        String email = email(in);
        String password = str(in, "password");
        if (!email.contains("@")) return fail(400, "invalid_email");
        if (password == null || password.length() < 6) return fail(400, "password_too_short");
        if (accounts.containsKey(email)) return fail(409, "email_already_registered");
        Account acc = new Account();
        acc.email = email;
        acc.password = password;
        accounts.put(email, acc);
        return ok(issue(acc, null));
    }

    /** A new access token; the refresh token is kept when given, else a new one is made. */
    private JsonObject issue(Account acc, String refresh) {
        String access = token();
        accessTokens.put(access, acc);
        if (refresh == null) {
            refresh = token();
            refreshTokens.put(refresh, acc);
        }
        JsonObject out = new JsonObject();
        out.addProperty("accessToken", access);
        out.addProperty("refreshToken", refresh);
        return out;
    }

    private JsonObject registration(Account acc) {
        JsonObject out = new JsonObject();
        out.addProperty("premium", false);
        out.addProperty("tier", "free");
        out.add("quota", counts(QUOTA_PHONES, QUOTA_TVS));
        long tvs = tvsByMac.values().stream().filter(t -> t.account == acc).count();
        out.add("used", counts(acc.phones.size(), (int) tvs));
        out.addProperty("playLinked", false);
        return out;
    }

    private static JsonObject counts(int phones, int tvs) {
        JsonObject o = new JsonObject();
        o.addProperty("phones", phones);
        o.addProperty("tvs", tvs);
        return o;
    }

    // ── library: one per account and playlist ──

    private Reply librarySync(Account acc, JsonObject in) {
        String url = str(in, "playlistUrl");
        if (blank(url) || !in.has("data") || !in.get("data").isJsonObject()) return fail(400, "playlist_and_data_required");
        // Two libraries share a key when they differ only in trailing slashes or letter case. A
        // call without playlistUser is keyed with the text "null", so it shares a library with a
        // user literally named "null".
        String key = url.replaceAll("/+$", "").toLowerCase(Locale.ROOT) + "|" + String.valueOf(str(in, "playlistUser")).toLowerCase(Locale.ROOT);
        JsonObject stored = acc.libraries.getOrDefault(key, new JsonObject());
        JsonObject merged = mergeLibrary(stored, in.getAsJsonObject("data"));
        acc.libraries.put(key, merged);
        JsonObject out = new JsonObject();
        out.add("data", merged);
        return ok(out);
    }

    /**
     * Lists are the union of both sides, newest first, less the entries a tombstone ("removed")
     * at or after their timestamp deletes; progress and follows keep the newer side per id,
     * watched flags are a union and tombstones keep the latest time per id.
     */
    static JsonObject mergeLibrary(JsonObject a, JsonObject b) {
        JsonObject out = new JsonObject();
        JsonObject removed = new JsonObject();
        for (String list : LIBRARY_LISTS) {
            JsonObject r = new JsonObject();
            for (JsonObject side : new JsonObject[] {a, b}) {
                JsonObject sr = obj(obj(side, "removed"), list);
                for (String id : sr.keySet()) {
                    long t = sr.get(id).getAsLong();
                    if (!r.has(id) || r.get(id).getAsLong() < t) r.addProperty(id, t);
                }
            }
            removed.add(list, r);
            Map<String, JsonObject> byId = new LinkedHashMap<>();
            for (JsonObject side : new JsonObject[] {a, b}) {
                if (!side.has(list) || !side.get(list).isJsonArray()) continue;
                for (JsonElement e : side.getAsJsonArray(list)) {
                    JsonObject item = e.getAsJsonObject();
                    String id = str(item, "id");
                    if (id == null) continue;
                    JsonObject old = byId.get(id);
                    if (old == null || time(old, "timestamp") <= time(item, "timestamp")) byId.put(id, item);
                }
            }
            JsonArray items = new JsonArray();
            byId.values().stream()
                    .filter(item -> !r.has(str(item, "id")) || r.get(str(item, "id")).getAsLong() < time(item, "timestamp"))
                    .sorted(Comparator.comparingLong((JsonObject item) -> time(item, "timestamp")).reversed())
                    .limit(list.equals("history") ? 40 : Long.MAX_VALUE)
                    .forEach(items::add);
            out.add(list, items);
        }
        out.add("progress", newerById(obj(a, "progress"), obj(b, "progress")));
        JsonObject watched = new JsonObject();
        for (JsonObject side : new JsonObject[] {a, b}) {
            for (String id : obj(side, "watched").keySet()) watched.addProperty(id, true);
        }
        out.add("watched", watched);
        out.add("removed", removed);
        out.add("follows", newerById(obj(a, "follows"), obj(b, "follows")));
        return out;
    }

    private static JsonObject newerById(JsonObject a, JsonObject b) {
        JsonObject out = a.deepCopy();
        for (String id : b.keySet()) {
            JsonObject mine = obj(out, id);
            JsonObject theirs = obj(b, id);
            if (!out.has(id) || time(mine, "updatedAt") <= time(theirs, "updatedAt")) out.add(id, theirs);
        }
        return out;
    }

    // ── TVs ──

    private Reply tvInit(JsonObject in) {
        String mac = str(in, "macAddress");
        if (blank(mac)) return fail(400, "mac_required");
        Tv tv = tvFor(mac);
        tv.duid = str(in, "duid");
        tv.name = str(in, "deviceName");
        tv.type = str(in, "deviceType");
        String code;
        do {
            code = String.format("%06d", random.nextInt(1_000_000));
        } while (codeOwner(code) != null);
        tv.code = code;
        tv.nonce = UUID.randomUUID().toString();
        // A pairing code lives 600 s. An expired code is not cleared, so it still blocks that
        // number in the uniqueness loop above until the same TV asks for a new one.
        tv.codeExpiresAt = System.currentTimeMillis() + 600_000L;
        JsonObject out = new JsonObject();
        out.addProperty("code", tv.code);
        out.addProperty("pairingNonce", tv.nonce);
        out.addProperty("expiresIn", 600);
        if (tv.deviceToken != null) {
            JsonObject existing = tvPlaylists(tv);
            existing.addProperty("found", true);
            existing.addProperty("deviceName", tv.name);
            existing.addProperty("deviceToken", tv.deviceToken);
            out.add("existingDevice", existing);
        }
        return ok(out);
    }

    private Tv tvFor(String mac) {
        return tvsByMac.computeIfAbsent(mac, m -> {
            Tv t = new Tv();
            t.id = "tv-" + (tvsByMac.size() + 1);
            t.mac = m;
            return t;
        });
    }

    private Tv codeOwner(String code) {
        for (Tv t : tvsByMac.values()) {
            if (code.equals(t.code)) return t;
        }
        return null;
    }

    private Reply tvStatus(JsonObject in) {
        Tv tv = tvsByMac.get(str(in, "macAddress"));
        String nonce = str(in, "pairingNonce");
        JsonObject out;
        if (tv == null || tv.deviceToken == null || (nonce != null && tv.nonce != null && !nonce.equals(tv.nonce))) {
            out = new JsonObject();
            out.addProperty("paired", false);
        } else {
            out = tvPlaylists(tv);
            out.addProperty("paired", true);
            out.addProperty("deviceToken", tv.deviceToken);
            // The oldest command sent to this TV (send-to-tv), handed over once.
            if (!tv.commands.isEmpty()) out.add("command", tv.commands.remove(0));
        }
        return ok(out);
    }

    private Reply pairTv(JsonObject in, Account acc) {
        Tv tv = codeOwner(String.valueOf(str(in, "code")));
        if (tv == null || tv.codeExpiresAt < System.currentTimeMillis()) return fail(404, "invalid_code");
        tv.code = null;
        if (acc != null) tv.account = acc;
        if (tv.deviceToken == null) tv.deviceToken = token();
        if (!blank(str(in, "playlistType")) && !blank(str(in, "playlistUrl"))) {
            tv.playlist = playlist(str(in, "playlistType"), str(in, "playlistUrl"), str(in, "playlistUser"), str(in, "playlistPass"));
        }
        return ok(okBody());
    }

    private Reply tvManualLogin(JsonObject in) {
        String mac = str(in, "macAddress");
        if (blank(mac) || blank(str(in, "playlistType")) || blank(str(in, "playlistUrl"))) return fail(400, "mac_and_playlist_required");
        Tv tv = tvFor(mac);
        tv.duid = str(in, "duid");
        tv.name = str(in, "deviceName");
        tv.type = str(in, "deviceType");
        if (tv.deviceToken == null) tv.deviceToken = token();
        tv.playlist = playlist(str(in, "playlistType"), str(in, "playlistUrl"), str(in, "playlistUser"), str(in, "playlistPass"));
        JsonObject out = tvPlaylists(tv);
        out.addProperty("success", true);
        out.addProperty("deviceToken", tv.deviceToken);
        return ok(out);
    }

    /** {playlist, playlists}: the TV's own playlist first, then its account's. */
    private JsonObject tvPlaylists(Tv tv) {
        JsonArray list = new JsonArray();
        if (tv.playlist != null) list.add(tv.playlist);
        if (tv.account != null) {
            for (JsonObject p : tv.account.playlists) {
                if (tv.playlist == null || !playlistKey(p).equals(playlistKey(tv.playlist))) list.add(p);
            }
        }
        JsonObject out = new JsonObject();
        if (!list.isEmpty()) out.add("playlist", list.get(0));
        out.add("playlists", list);
        return out;
    }

    private Reply fcmToken(JsonObject in, Account acc) {
        String fcm = str(in, "fcmToken");
        if (blank(fcm)) return fail(400, "fcm_token_required");
        if (acc != null) {
            String androidId = str(in, "androidId");
            // A phone that sends no androidId is kept under the empty-string key. It then counts
            // as a used phone in register-phone replies.
            JsonObject phone = acc.phones.computeIfAbsent(androidId == null ? "" : androidId, k -> new JsonObject());
            phone.addProperty("fcmToken", fcm);
            return ok(okBody());
        }
        Tv tv = tvsByMac.get(str(in, "macAddress"));
        if (tv == null || tv.deviceToken == null || !tv.deviceToken.equals(str(in, "deviceToken"))) return fail(401, "unauthorized");
        tv.fcmToken = fcm;
        return ok(okBody());
    }

    // ── small helpers ──

    private static JsonObject playlist(String type, String url, String user, String pass) {
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty("url", url);
        if (user != null) p.addProperty("username", user);
        if (pass != null) p.addProperty("password", pass);
        return p;
    }

    /** The identity the app gives a playlist (PlaylistManager.keyOf): type, url, username. */
    private static String playlistKey(JsonObject p) {
        return str(p, "type") + "|" + String.valueOf(str(p, "url")).replaceAll("/+$", "").toLowerCase(Locale.ROOT)
                + "|" + (str(p, "username") == null ? "" : str(p, "username").toLowerCase(Locale.ROOT));
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String email(JsonObject in) {
        String e = str(in, "email");
        return e == null ? "" : e.trim().toLowerCase(Locale.ROOT);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static long time(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? 0L : e.getAsLong();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static JsonObject okBody() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    private static Reply ok(JsonObject body) { return new Reply(200, body); }

    private static Reply fail(int code, String message) { return new Reply(code, StandInServers.error(message)); }
}
