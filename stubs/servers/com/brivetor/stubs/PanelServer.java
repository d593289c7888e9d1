/*
 * Stand-in for an Xtream Codes panel (what data/XtreamClient.kt, M3UParser and XmltvParser read),
 * not a real panel. Its users, categories, channels, movies, series, episodes and EPG all come from
 * stubs/data/panel.json; a user with a "bouquet" sees only those category ids. It serves
 * player_api.php, get.php (M3U), xmltv.php (XMLTV) and the stream paths, which play the small files
 * in stubs/media/ (sample.ts for live and catch-up, sample.mp4 for movies and episodes). Each
 * channel's programmes repeat from three hours before the current hour, so the EPG is always now.
 */
package com.brivetor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class PanelServer {

    record Programme(String id, long start, long stop, String title, String desc) {}

    private final JsonObject data;
    private final HttpServer server;

    PanelServer(int port) throws IOException {
        data = StandInServers.readJsonFile("data/panel.json");
        server = StandInServers.listen(port, this::handle);
    }

    public String url() { return StandInServers.url(server); }

    void stop() { StandInServers.close(server); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandInServers.query(ex);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        switch (path) {
            case "/player_api.php" -> playerApi(ex, q);
            case "/get.php" -> {
                JsonObject user = user(q.get("username"), q.get("password"));
                if (user == null) StandInServers.send(ex, 401, "text/plain", "invalid credentials".getBytes(StandardCharsets.UTF_8));
                else StandInServers.send(ex, 200, "audio/x-mpegurl; charset=utf-8", m3u(user, base, q).getBytes(StandardCharsets.UTF_8));
            }
            case "/xmltv.php" -> {
                JsonObject user = user(q.get("username"), q.get("password"));
                if (user == null) StandInServers.send(ex, 401, "text/plain", "invalid credentials".getBytes(StandardCharsets.UTF_8));
                else StandInServers.send(ex, 200, "application/xml; charset=utf-8", xmltv(user).getBytes(StandardCharsets.UTF_8));
            }
            default -> stream(ex, path);
        }
    }

    // ── player_api.php ──

    private void playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject user = user(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        if (user == null) {
            JsonObject denied = new JsonObject();
            JsonObject info = new JsonObject();
            info.addProperty("auth", 0);
            denied.add("user_info", info);
            StandInServers.sendJson(ex, action.isEmpty() ? 200 : 401, denied);
            return;
        }
        JsonElement out = switch (action) {
            case "" -> accountInfo(user, ex);
            case "get_live_categories" -> categories(user, "live");
            case "get_vod_categories" -> categories(user, "vod");
            case "get_series_categories" -> categories(user, "series");
            case "get_live_streams" -> list(user, "live", q.get("category_id"), "live");
            case "get_vod_streams" -> list(user, "movies", q.get("category_id"), "movie");
            case "get_series" -> list(user, "series", q.get("category_id"), null);
            case "get_vod_info" -> vodInfo(user, q.get("vod_id"));
            case "get_series_info" -> seriesInfo(user, q.get("series_id"));
            case "get_simple_data_table" -> epgTable(user, q.get("stream_id"), 0, true);
            case "get_short_epg" -> epgTable(user, q.get("stream_id"), parseInt(q.get("limit"), 4), false);
            default -> null;
        };
        if (out == null) StandInServers.sendJson(ex, 404, StandInServers.error("not_found"));
        else StandInServers.sendJson(ex, 200, out);
    }

    private JsonObject accountInfo(JsonObject user, HttpExchange ex) {
        JsonObject info = new JsonObject();
        info.addProperty("username", user.get("username").getAsString());
        info.addProperty("password", user.get("password").getAsString());
        info.addProperty("message", "");
        info.addProperty("auth", 1);
        info.addProperty("status", user.get("status").getAsString());
        info.addProperty("exp_date", user.get("exp_date").getAsString());
        // is_trial and active_cons are always "0" in this stub, whereas a real panel reports
        // whether the account is a trial and how many connections it has open.
        info.addProperty("is_trial", "0");
        info.addProperty("active_cons", "0");
        info.addProperty("max_connections", user.get("max_connections").getAsString());
        JsonArray formats = new JsonArray();
        formats.add("m3u8");
        formats.add("ts");
        // The output formats are the same fixed pair for every account here, while a real panel
        // lists the formats allowed for that account.
        info.add("allowed_output_formats", formats);
        JsonObject srv = new JsonObject();
        int port = server.getAddress().getPort();
        srv.addProperty("url", StandInServers.host());
        srv.addProperty("port", String.valueOf(port));
        // Only plain http is described in this stub; a real panel's server_info also gives its
        // https and rtmp ports.
        srv.addProperty("server_protocol", "http");
        srv.addProperty("timezone", timeZone().getID());
        long now = System.currentTimeMillis();
        srv.addProperty("timestamp_now", now / 1000);
        srv.addProperty("time_now", format(now / 1000, "yyyy-MM-dd HH:mm:ss", timeZone()));
        JsonObject out = new JsonObject();
        out.add("user_info", info);
        out.add("server_info", srv);
        return out;
    }

    private JsonArray categories(JsonObject user, String kind) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonObject("categories").getAsJsonArray(kind)) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            if (!allowed(user, c)) continue;
            c.addProperty("parent_id", 0);
            out.add(c);
        }
        return out;
    }

    /** Live, movie or series rows as the panel lists them: the data entry less its details. */
    private JsonArray list(JsonObject user, String kind, String categoryId, String streamType) {
        JsonArray out = new JsonArray();
        int num = 0;
        for (JsonObject item : items(user, kind)) {
            if (categoryId != null && !categoryId.equals(item.get("category_id").getAsString())) continue;
            JsonObject row = item.deepCopy();
            row.remove("info");
            row.remove("seasons");
            row.addProperty("num", ++num);
            if (streamType != null) row.addProperty("stream_type", streamType);
            // backdrop_path is always an empty array here, unlike a real panel, which lists the
            // series' backdrop images.
            if (kind.equals("series")) row.add("backdrop_path", new JsonArray());
            out.add(row);
        }
        return out;
    }

    private JsonObject vodInfo(JsonObject user, String vodId) {
        JsonObject movie = find(items(user, "movies"), "stream_id", vodId);
        if (movie == null) return null;
        JsonObject info = movie.getAsJsonObject("info").deepCopy();
        info.addProperty("name", movie.get("name").getAsString());
        info.addProperty("rating", movie.get("rating").getAsString());
        info.addProperty("cover_big", movie.get("stream_icon").getAsString());
        info.addProperty("movie_image", movie.get("stream_icon").getAsString());
        JsonObject md = new JsonObject();
        for (String k : new String[] {"stream_id", "name", "category_id", "container_extension"}) md.add(k, movie.get(k));
        JsonObject out = new JsonObject();
        out.add("info", info);
        out.add("movie_data", md);
        return out;
    }

    private JsonObject seriesInfo(JsonObject user, String seriesId) {
        JsonObject series = find(items(user, "series"), "series_id", seriesId);
        if (series == null) return null;
        JsonObject info = series.deepCopy();
        info.remove("seasons");
        info.add("backdrop_path", new JsonArray());
        JsonArray seasons = new JsonArray();
        JsonObject episodes = new JsonObject();
        for (JsonElement se : series.getAsJsonArray("seasons")) {
            JsonObject s = se.getAsJsonObject();
            int n = s.get("season_number").getAsInt();
            JsonArray eps = new JsonArray();
            for (JsonElement ee : s.getAsJsonArray("episodes")) {
                JsonObject ep = ee.getAsJsonObject().deepCopy();
                JsonObject epInfo = new JsonObject();
                // Episode info holds only duration and a cover taken from the series in this stub,
                // whereas a real panel also gives per-episode details such as plot and rating.
                epInfo.add("duration", ep.remove("duration"));
                epInfo.addProperty("movie_image", series.get("cover").getAsString());
                ep.add("info", epInfo);
                ep.addProperty("season", n);
                eps.add(ep);
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("season_number", n);
            meta.addProperty("name", s.get("name").getAsString());
            meta.addProperty("episode_count", eps.size());
            seasons.add(meta);
            episodes.add(String.valueOf(n), eps);
        }
        JsonObject out = new JsonObject();
        out.add("seasons", seasons);
        out.add("info", info);
        out.add("episodes", episodes);
        return out;
    }

    /**
     * EPG rows with base64 title and description. get_simple_data_table without a stream_id gives
     * every channel the user sees (the client's limit=0), past and coming; get_short_epg gives the
     * current and next `limit` programmes of one channel.
     */
    private JsonObject epgTable(JsonObject user, String streamId, int limit, boolean full) {
        long now = System.currentTimeMillis() / 1000;
        JsonArray rows = new JsonArray();
        for (JsonObject ch : items(user, "live")) {
            if (streamId != null && !streamId.equals(ch.get("stream_id").getAsString())) continue;
            int taken = 0;
            for (Programme p : schedule(ch)) {
                if (!full && (p.stop <= now || taken >= limit)) continue;
                taken++;
                JsonObject row = new JsonObject();
                row.addProperty("id", p.id);
                row.addProperty("epg_id", ch.get("epg_channel_id").getAsString());
                row.addProperty("stream_id", ch.get("stream_id").getAsString());
                row.addProperty("channel_id", ch.get("epg_channel_id").getAsString());
                row.addProperty("title", b64(p.title));
                row.addProperty("lang", "en");
                row.addProperty("start", format(p.start, "yyyy-MM-dd HH:mm:ss", timeZone()));
                row.addProperty("end", format(p.stop, "yyyy-MM-dd HH:mm:ss", timeZone()));
                row.addProperty("description", b64(p.desc));
                row.addProperty("start_timestamp", String.valueOf(p.start));
                row.addProperty("stop_timestamp", String.valueOf(p.stop));
                row.addProperty("now_playing", p.start <= now && now < p.stop ? 1 : 0);
                row.addProperty("has_archive", inArchive(ch, p, now) ? 1 : 0);
                rows.add(row);
            }
        }
        JsonObject out = new JsonObject();
        out.add("epg_listings", rows);
        return out;
    }

    /** A finished programme is in catch-up when the channel records and it ended within the window. */
    private static boolean inArchive(JsonObject ch, Programme p, long now) {
        return ch.get("tv_archive").getAsInt() == 1 && p.stop <= now
                && now - p.start <= ch.get("tv_archive_duration").getAsLong() * 86_400L;
    }

    /** The channel's programme list repeated from 3 h before the current hour to 12 h after now. */
    private List<Programme> schedule(JsonObject ch) {
        List<Programme> out = new ArrayList<>();
        JsonElement list = data.getAsJsonObject("epg").get(ch.get("epg_channel_id").getAsString());
        if (list == null || list.getAsJsonArray().isEmpty()) return out;
        long now = System.currentTimeMillis() / 1000;
        long t = now - now % 3600 - 3 * 3600;
        for (int i = 0; t < now + 12 * 3600; i++) {
            JsonObject p = list.getAsJsonArray().get(i % list.getAsJsonArray().size()).getAsJsonObject();
            long stop = t + p.get("minutes").getAsLong() * 60;
            out.add(new Programme(ch.get("stream_id").getAsString() + t, t, stop,
                    p.get("title").getAsString(), p.get("desc").getAsString()));
            t = stop;
        }
        return out;
    }

    // ── get.php and xmltv.php ──

    /** type=m3u_plus (default) carries tvg attributes and groups; output=m3u8 gives HLS live URLs. */
    private String m3u(JsonObject user, String base, Map<String, String> q) {
        boolean plus = !"m3u".equals(q.get("type"));
        String liveExt = "m3u8".equals(q.get("output")) || "hls".equals(q.get("output")) ? ".m3u8" : ".ts";
        String creds = user.get("username").getAsString() + "/" + user.get("password").getAsString();
        StringBuilder sb = new StringBuilder("#EXTM3U");
        if (plus) sb.append(" url-tvg=\"").append(base).append("/xmltv.php?username=").append(user.get("username").getAsString())
                .append("&password=").append(user.get("password").getAsString()).append('"');
        sb.append('\n');
        for (JsonObject ch : items(user, "live")) {
            entry(sb, plus, ch.get("epg_channel_id").getAsString(), ch.get("name").getAsString(), ch.get("stream_icon").getAsString(),
                    categoryName("live", ch), base + "/live/" + creds + "/" + ch.get("stream_id").getAsString() + liveExt);
        }
        for (JsonObject m : items(user, "movies")) {
            entry(sb, plus, "", m.get("name").getAsString(), m.get("stream_icon").getAsString(), categoryName("vod", m),
                    base + "/movie/" + creds + "/" + m.get("stream_id").getAsString() + "." + m.get("container_extension").getAsString());
        }
        for (JsonObject s : items(user, "series")) {
            for (JsonElement se : s.getAsJsonArray("seasons")) {
                int n = se.getAsJsonObject().get("season_number").getAsInt();
                for (JsonElement ee : se.getAsJsonObject().getAsJsonArray("episodes")) {
                    JsonObject ep = ee.getAsJsonObject();
                    String name = String.format(Locale.ROOT, "%s S%02d E%02d", s.get("name").getAsString(), n, ep.get("episode_num").getAsInt());
                    entry(sb, plus, "", name, s.get("cover").getAsString(), categoryName("series", s),
                            base + "/series/" + creds + "/" + ep.get("id").getAsString() + "." + ep.get("container_extension").getAsString());
                }
            }
        }
        return sb.toString();
    }

    private static void entry(StringBuilder sb, boolean plus, String tvgId, String name, String logo, String group, String url) {
        sb.append("#EXTINF:-1");
        if (plus) {
            sb.append(" tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(logo)
                    .append("\" group-title=\"").append(group).append('"');
        }
        sb.append(',').append(name).append('\n').append(url).append('\n');
    }

    private String xmltv(JsonObject user) {
        String fmt = "yyyyMMddHHmmss Z";
        TimeZone utc = TimeZone.getTimeZone("UTC");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in panel\">\n");
        List<JsonObject> channels = items(user, "live");
        for (JsonObject ch : channels) {
            sb.append("  <channel id=\"").append(xml(ch.get("epg_channel_id").getAsString())).append("\"><display-name>")
                    .append(xml(ch.get("name").getAsString())).append("</display-name></channel>\n");
        }
        for (JsonObject ch : channels) {
            for (Programme p : schedule(ch)) {
                sb.append("  <programme start=\"").append(format(p.start, fmt, utc)).append("\" stop=\"").append(format(p.stop, fmt, utc))
                        .append("\" channel=\"").append(xml(ch.get("epg_channel_id").getAsString())).append("\"><title>")
                        .append(xml(p.title)).append("</title><desc>").append(xml(p.desc)).append("</desc></programme>\n");
            }
        }
        return sb.append("</tv>\n").toString();
    }

    // ── streams: /live|movie|series/u/p/id.ext and /timeshift/u/p/mins/date/id.ts ──

    private void stream(HttpExchange ex, String path) throws IOException {
        String[] seg = path.split("/");
        JsonObject user = seg.length >= 5 ? user(seg[2], seg[3]) : null;
        if (seg.length < 5 || !List.of("live", "movie", "series", "timeshift").contains(seg[1])) {
            StandInServers.sendJson(ex, 404, StandInServers.error("not_found"));
            return;
        }
        // Status, exp_date and max_connections are never checked before a stream is served, so an
        // expired or disabled account plays and connections are unlimited, unlike a real panel,
        // which refuses such accounts and caps concurrent streams.
        if (user == null) {
            StandInServers.sendJson(ex, 401, StandInServers.error("invalid_credentials"));
            return;
        }
        String file = seg[seg.length - 1];
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "" : file.substring(dot + 1);
        JsonObject found = switch (seg[1]) {
            case "live" -> seg.length == 5 ? find(items(user, "live"), "stream_id", id) : null;
            case "timeshift" -> {
                // The minutes and start-date segments of a timeshift path are only counted, never
                // read, so any start time plays the same file; a real panel plays that channel's
                // recording from the requested start for the requested length.
                JsonObject ch = seg.length == 7 ? find(items(user, "live"), "stream_id", id) : null;
                yield ch != null && ch.get("tv_archive").getAsInt() == 1 ? ch : null;
            }
            case "movie" -> seg.length == 5 ? find(items(user, "movies"), "stream_id", id) : null;
            default -> seg.length == 5 ? episode(user, id) : null;
        };
        if (found == null) {
            StandInServers.sendJson(ex, 404, StandInServers.error("stream_not_found"));
        } else if (seg[1].equals("live") && ext.equals("m3u8")) {
            // One segment, the same channel's .ts, named relative to this playlist.
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:3.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n";
            // This playlist has one segment and ends with EXT-X-ENDLIST, so players treat it as
            // finished, whereas a real panel's live HLS playlist rolls forward with new segments
            // and has no end tag.
            StandInServers.send(ex, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
        } else if (seg[1].equals("live") || seg[1].equals("timeshift")) {
            // Every channel plays the same sample file here, and catch-up plays it too, unlike a
            // real panel, which relays each channel's own feed or recording.
            StandInServers.sendFile(ex, StandInServers.dataFile("media/sample.ts"), "video/mp2t");
        } else {
            StandInServers.sendFile(ex, StandInServers.dataFile("media/sample.mp4"), "video/mp4");
        }
    }

    private JsonObject episode(JsonObject user, String episodeId) {
        for (JsonObject s : items(user, "series")) {
            for (JsonElement se : s.getAsJsonArray("seasons")) {
                JsonObject ep = find(jsonObjects(se.getAsJsonObject().getAsJsonArray("episodes")), "id", episodeId);
                if (ep != null) return ep;
            }
        }
        return null;
    }

    // ── data access ──

    private JsonObject user(String name, String password) {
        if (name == null || password == null) return null;
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("username").getAsString().equals(name) && u.get("password").getAsString().equals(password)) return u;
        }
        return null;
    }

    private static boolean allowed(JsonObject user, JsonObject item) {
        return !user.has("bouquet") || user.getAsJsonArray("bouquet").contains(item.get("category_id"));
    }

    /** The entries of one kind ("live", "movies", "series") that the user's bouquet holds. */
    private List<JsonObject> items(JsonObject user, String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : jsonObjects(data.getAsJsonArray(kind))) {
            if (allowed(user, o)) out.add(o);
        }
        return out;
    }

    private String categoryName(String kind, JsonObject item) {
        JsonObject c = find(jsonObjects(data.getAsJsonObject("categories").getAsJsonArray(kind)), "category_id",
                item.get("category_id").getAsString());
        return c == null ? "" : c.get("category_name").getAsString();
    }

    private static List<JsonObject> jsonObjects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        if (value == null) return null;
        for (JsonObject o : list) {
            if (value.equals(o.get(key).getAsString())) return o;
        }
        return null;
    }

    private TimeZone timeZone() {
        return TimeZone.getTimeZone(data.getAsJsonObject("server").get("timezone").getAsString());
    }

    private static String format(long epochSec, String pattern, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        return f.format(new Date(epochSec * 1000));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int parseInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
