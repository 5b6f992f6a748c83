/*
 * Fetches the project list and single project details from the website API on the shared worker
 * threads and caches them for the UI. Both caches are immutable values swapped in by reference, so
 * readers see either the old or the new state without locking. refresh and loadDetail parse the
 * "data" object through the common get helper, which handles login, HTTP status and error text
 * before handing over. A 401 clears the session and both caches via reset; other failures leave
 * them as they were.
 */
package net.prisato.wkgmod.projects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Projektliste und Projekt-Details gegen die Website-API. Hält den neuesten Snapshot der Liste
 * und das zuletzt geladene Detail je Projekt für die UI.
 */
public class WkgProjectsManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("wkg-mod-projects");
    private static final String PROJECTS_PATH = "/api/mod/projects";

    /** Zeile der Projektliste. */
    public record Project(
            String id,
            String name,
            String description,
            String iconUrl,
            String serverAddress,
            long memberCount,
            String ownerName,
            boolean isOwner,
            boolean isMember
    ) {
    }

    /** Spielerstatistik im Projekt; fehlt beim Backend, wenn es keine gibt. */
    public record Stats(long playtimeSeconds, long level, long kills, long deaths) {
    }

    /** Projektseite mit Regelwerk (Markdown) und Statistik. */
    public record Detail(
            String name,
            String iconUrl,
            String description,
            boolean isMember,
            boolean isOwner,
            String ownerName,
            long memberCount,
            Stats stats,
            String rules,
            String pagePath
    ) {
    }

    /**
     * fetchedAt is epoch milliseconds from System.currentTimeMillis; EMPTY uses 0, which marks a
     * list that was never fetched.
     */
    public record Snapshot(List<Project> projects, long fetchedAt) {
        public static final Snapshot EMPTY = new Snapshot(List.of(), 0);
    }

    /**
     * Volatile for lock-free reads by the UI. Both are only ever replaced whole, never changed in
     * place.
     */
    private static volatile Snapshot snapshot = Snapshot.EMPTY;
    private static volatile Map<String, Detail> details = Map.of();

    public static Snapshot getSnapshot() {
        return snapshot;
    }

    /** Das zuletzt geladene Detail zu dieser ID, oder {@code null}. */
    public static Detail getDetail(String id) {
        // Only details loaded through loadDetail are present; reset or a 401 empties the map
        // again.
        return id != null ? details.get(id) : null;
    }

    public static void reset() {
        snapshot = Snapshot.EMPTY;
        details = Map.of();
    }

    /** Anzahl der Projekte, in denen der Spieler Mitglied (oder Besitzer) ist. */
    public static int memberCount() {
        // A project where the player is owner but not flagged member still counts once, since the
        // filter is an OR.
        return (int) snapshot.projects().stream().filter(p -> p.isMember() || p.isOwner()).count();
    }

    /** Das Projekt mit dieser Serveradresse (Groß-/Kleinschreibung und Leerzeichen egal), oder {@code null}. */
    public static Project byServer(String address) {
        // Returns the first project whose trimmed address matches case-insensitively, e.g. "
        // Play.Host.example " matches "play.host.example"; a null or blank address never matches.
        if (address == null || address.isBlank()) return null;
        for (Project p : snapshot.projects()) {
            if (p.serverAddress() != null && p.serverAddress().trim().equalsIgnoreCase(address.trim())) {
                return p;
            }
        }
        return null;
    }

    /** Liest die Projektliste. */
    public static void refresh(Consumer<Snapshot> onSuccess, Consumer<String> onError) {
        // When logged out, onError runs at once on the caller's thread. All other callbacks run on
        // the executor thread.
        get(PROJECTS_PATH, onError, data -> {
            List<Project> projects = new ArrayList<>();
            for (JsonElement el : array(data, "projects")) {
                JsonObject o = el.getAsJsonObject();
                // The JSON keys are "owner" and "member"; missing or null fields become null
                // strings, 0 or false through the helpers below.
                projects.add(new Project(str(o, "id"), str(o, "name"), str(o, "description"), str(o, "iconUrl"),
                        str(o, "serverAddress"), num(o, "memberCount"), str(o, "ownerName"),
                        bool(o, "owner"), bool(o, "member")));
            }
            Snapshot next = new Snapshot(Collections.unmodifiableList(projects), System.currentTimeMillis());
            // The field is replaced before the callback, so getSnapshot already returns the new
            // list inside onSuccess.
            snapshot = next;
            onSuccess.accept(next);
        });
    }

    /** Lädt das Detail eines Projekts; danach liefert {@link #getDetail} es. */
    public static void loadDetail(String id, Consumer<Detail> onSuccess, Consumer<String> onError) {
        get(PROJECTS_PATH + "/" + URLEncoder.encode(id, StandardCharsets.UTF_8), onError, data -> {
            // Stats stays null when the key is absent, null or not an object, matching the
            // record's rule that it may be missing.
            JsonObject stats = data.has("stats") && data.get("stats").isJsonObject() ? data.getAsJsonObject("stats") : null;
            Detail detail = new Detail(str(data, "name"), str(data, "iconUrl"), str(data, "description"),
                    bool(data, "member"), bool(data, "owner"), str(data, "ownerName"), num(data, "memberCount"),
                    stats != null ? new Stats(num(stats, "playtimeSeconds"), num(stats, "level"), num(stats, "kills"), num(stats, "deaths")) : null,
                    str(data, "rules"), str(data, "pagePath"));
            // Copy-on-write: a new map with the added entry replaces the old one, keyed by the id
            // passed in, not by anything in the response.
            Map<String, Detail> next = new HashMap<>(details);
            next.put(id, detail);
            details = Collections.unmodifiableMap(next);
            onSuccess.accept(detail);
        });
    }

    private static void get(String path, Consumer<String> onError, Consumer<JsonObject> onData) {
        // Logged out, onError runs synchronously on the caller's thread and no request is made.
        if (!WkgAccountManager.isLoggedIn()) {
            onError.accept("Nicht angemeldet.");
            return;
        }
        WkgApi.EXECUTOR.submit(() -> {
            try {
                HttpRequest request = WkgApi.request(WkgApi.website(path)).GET().build();
                HttpResponse<String> response = WkgApi.HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Parsed before the status check; a body that is not valid JSON or not an object
                // becomes null.
                JsonObject body = parseObject(response.body());
                // A 401 ends the local session and drops the cached projects.
                if (response.statusCode() == 401) {
                    WkgAccountManager.clearLocalSession();
                    reset();
                    onError.accept("Sitzung abgelaufen \u2013 bitte erneut anmelden.");
                    return;
                }
                // On any other failure the previous snapshot and details stay in place.
                if (response.statusCode() != 200 || body == null || !body.has("data") || !body.get("data").isJsonObject()) {
                    // The error text comes from the body's "error" field if present, otherwise a
                    // generic message.
                    onError.accept(errorMessage(body));
                    return;
                }
                // onData runs inside the try, so a parse error in it, or an exception thrown by
                // the caller's onSuccess, ends up in the catch and is reported as the connection
                // message.
                onData.accept(body.getAsJsonObject("data"));
            } catch (Exception e) {
                LOGGER.debug("[WKG-Project] Laden fehlgeschlagen: {}", e.getMessage());
                onError.accept("Keine Verbindung zu Prisato Gaming. Bitte versuch es später nochmal.");
            }
        });
    }

    private static JsonArray array(JsonObject obj, String key) {
        return obj.has(key) && obj.get(key).isJsonArray() ? obj.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    private static long num(JsonObject obj, String key) {
        // A missing or null value gives 0; a non-numeric value throws, which get turns into
        // onError.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsLong() : 0;
    }

    private static boolean bool(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() && obj.get(key).getAsBoolean();
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement el = JsonParser.parseString(body);
            // A valid JSON array or primitive, e.g. "[]", also yields null, the same as
            // unparseable text.
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String errorMessage(JsonObject body) {
        if (body != null && body.has("error") && !body.get("error").isJsonNull()) {
            return body.get("error").getAsString();
        }
        return "Das hat nicht geklappt. Bitte versuch es später nochmal.";
    }
}
