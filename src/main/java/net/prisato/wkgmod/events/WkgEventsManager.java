/*
 * Keeps the event list of the current project server and reminds the player of joined events
 * shortly before they start. onProjectServer sets the project and calls refresh, which fetches the
 * list on WkgApi.EXECUTOR and publishes it through volatile static fields that the getters read. A
 * background tick every 30 seconds reloads when the data is older than five minutes. It also posts
 * a chat line and a toast for joined events starting within ten minutes. setJoined posts a join or
 * leave and then reloads, so the list reflects the server's new participation state.
 */
package net.prisato.wkgmod.events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;

/**
 * Events des verbundenen Projekts (/api/mod/projects/{id}/events), samt eigener
 * Erinnerung bis zu 10 Min vor jedem angemeldeten Event.
 */
public final class WkgEventsManager {
    /**
     * Immutable event as built by toEvent: text fields are null when the JSON omits them or sends
     * null, numbers default to 0 and flags to false. maxParticipants is the only nullable number,
     * and startsAt is compared against now() in milliseconds.
     */
    public record Event(String id, String title, String summary, String description, String category,
                        long startsAt, String location, String organizer, boolean official,
                        boolean pending, String bannerUrl, int participants, Integer maxParticipants,
                        boolean joined, List<Integer> prizes, int prizeTotal) {
    }

    /**
     * Age of the loaded list after which tick starts another refresh.
     */
    private static final long REFRESH_MS = 5 * 60_000L;
    /**
     * Reminder window before startsAt; the check in tick is inclusive, so an event exactly ten
     * minutes away already qualifies.
     */
    private static final long REMIND_BEFORE_MS = 10 * 60_000L;
    /**
     * Shared toast instance passed to class_370.method_1990 for every reminder.
     */
    private static final class_370.class_9037 EVENT_TOAST = new class_370.class_9037(6000L);

    /**
     * State is written by the executor thread and read by tick and the client thread, hence
     * volatile; the list is replaced as a whole, never mutated in place.
     */
    private static volatile String projectId;
    private static volatile List<Event> events = List.of();
    private static volatile boolean canCreate;
    private static volatile String error;
    private static volatile boolean loading;
    /**
     * Local wall-clock time of the last answer from the server, or 0 when nothing is loaded;
     * isLoaded and the five-minute check in tick both depend on it.
     */
    private static volatile long loadedAt;
    /** Serverzeit minus lokale Uhr – Countdowns zeigen die Zeit des Servers. */
    private static volatile long clockOffset;
    /**
     * Event ids that already got a reminder; ids are only added, so each event is announced at
     * most once while the game runs, even across refreshes.
     */
    private static final Set<String> reminded = ConcurrentHashMap.newKeySet();

    /**
     * Daemon thread so the timer never keeps the JVM alive at shutdown.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "WKG-Events");
        t.setDaemon(true);
        return t;
    });

    static {
        // With a fixed delay, the next tick starts 30 seconds after the previous one finished, so
        // ticks never overlap.
        TIMER.scheduleWithFixedDelay(WkgEventsManager::tick, 30, 30, TimeUnit.SECONDS);
    }

    private WkgEventsManager() {
    }

    /** Server-Anmeldung: Projekt wechseln (oder weg) und gleich frisch laden. */
    public static void onProjectServer(String id) {
        // A missing or blank id clears list and error and returns without loading, so isLoaded
        // reports false afterwards.
        if (id == null || id.isBlank()) {
            projectId = null;
            events = List.of();
            error = null;
            loadedAt = 0;
            return;
        }
        // A different project drops the old list at once so its events are not shown while the new
        // request runs; the same id keeps the list and only reloads it.
        if (!id.equals(projectId)) {
            projectId = id;
            events = List.of();
            loadedAt = 0;
        }
        refresh(null);
    }

    public static String getProjectId() {
        return projectId;
    }

    public static List<Event> getEvents() {
        return events;
    }

    public static boolean canCreate() {
        return canCreate;
    }

    public static String getError() {
        return error;
    }

    public static boolean isLoading() {
        return loading;
    }

    public static boolean isLoaded() {
        return loadedAt > 0;
    }

    /** Aktuelle Serverzeit in Millisekunden. */
    public static long now() {
        // Example: local clock 1_000_000 and clockOffset 500 give 1_000_500.
        return System.currentTimeMillis() + clockOffset;
    }

    /**
     * Without a project or login this returns at once and never calls done; otherwise done is
     * queued after every attempt, whether it succeeded, failed or was discarded.
     */
    public static void refresh(Runnable done) {
        // Read once so a project switch during the request can be detected afterwards.
        String id = projectId;
        if (id == null || !WkgAccountManager.isLoggedIn()) return;
        // Set before submitting so tick does not start a second load while this one is still
        // queued.
        loading = true;
        WkgApi.EXECUTOR.submit(() -> {
            try {
                HttpResponse<String> res = WkgApi.HTTP.send(
                        WkgApi.request(WkgApi.website(path(id))).GET().build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                JsonObject body = parse(res.body());
                // Returning here still runs the finally block, which clears loading and queues
                // done.
                if (!id.equals(projectId)) return; // Projekt wurde zwischendurch gewechselt
                if (res.statusCode() == 200 && body != null && body.has("data")) {
                    JsonObject data = body.getAsJsonObject("data");
                    List<Event> list = new ArrayList<>();
                    for (JsonElement el : data.getAsJsonArray("events")) {
                        list.add(toEvent(el.getAsJsonObject()));
                    }
                    // Published as a new read-only list, so code iterating the previous list is
                    // unaffected.
                    events = Collections.unmodifiableList(list);
                    canCreate = data.has("canCreate") && data.get("canCreate").getAsBoolean();
                    if (data.has("serverTime")) {
                        // Example: serverTime 1_000_500 against a local 1_000_000 stores 500,
                        // which now() adds to every later reading.
                        clockOffset = data.get("serverTime").getAsLong() - System.currentTimeMillis();
                    }
                    error = null;
                } else {
                    // A server-side failure empties the list but still stamps loadedAt below, so
                    // tick waits the full five minutes before asking again.
                    error = body != null && body.has("error")
                            ? body.get("error").getAsString() : "Events konnten nicht geladen werden.";
                    events = List.of();
                }
                loadedAt = System.currentTimeMillis();
            } catch (Exception e) {
                error = "Keine Verbindung zu Prisato Gaming.";
            } finally {
                loading = false;
                if (done != null) {
                    // done is always handed to the client thread via execute, never run on this
                    // worker thread.
                    class_310.method_1551().execute(done);
                }
            }
        });
    }

    /** Teilnahme umschalten; bei Erfolg wird neu geladen. */
    public static void setJoined(String eventId, boolean join, Runnable onSuccess,
                                 Consumer<String> onError) {
        // Without a project neither callback is called.
        String id = projectId;
        if (id == null) return;
        WkgApi.EXECUTOR.submit(() -> {
            try {
                JsonObject req = new JsonObject();
                req.addProperty("eventId", eventId);
                req.addProperty("join", join);
                HttpResponse<String> res = WkgApi.HTTP.send(
                        WkgApi.request(WkgApi.website(path(id)))
                                .header("Content-Type", "application/json")
                                .POST(HttpRequest.BodyPublishers.ofString(req.toString()))
                                .build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                JsonObject body = parse(res.body());
                // onSuccess is chained to the reload, so it runs on the client thread only after
                // the list shows the change; if the user is logged out by then, refresh returns
                // early and onSuccess never runs.
                if (res.statusCode() == 200) {
                    refresh(onSuccess);
                } else {
                    String msg = body != null && body.has("error")
                            ? body.get("error").getAsString() : "Fehlgeschlagen.";
                    // Both error paths queue onError on the client thread, the same thread
                    // onSuccess runs on.
                    class_310.method_1551().execute(() -> onError.accept(msg));
                }
            } catch (Exception e) {
                class_310.method_1551().execute(() ->
                        onError.accept("Keine Verbindung zu Prisato Gaming."));
            }
        });
    }

    /* ===== Hintergrund: Laden + Erinnerung ===== */

    private static void tick() {
        if (projectId == null || !WkgAccountManager.isLoggedIn()) return;
        // A loadedAt of 0 is always older than five minutes, so the first tick after a project
        // switch reloads unless a load is already running.
        if (!loading && System.currentTimeMillis() - loadedAt > REFRESH_MS) {
            refresh(null);
        }
        // The loop uses the list already held; a refresh started just above finishes later on the
        // executor.
        long now = now();
        for (Event e : events) {
            long until = e.startsAt() - now;
            // reminded.add is evaluated last, so an id is only recorded once the other conditions
            // hold. An event whose startsAt defaulted to 0 lies in the past and never reminds.
            if (e.joined() && until > 0 && until <= REMIND_BEFORE_MS && reminded.add(e.id())) {
                // Minutes round up: 61_000 ms gives (61_000 + 59_999) / 60_000 = 2, and 600_000 ms
                // gives 10; max keeps the shown value at 1 or more.
                long minutes = Math.max(1, (until + 59_999) / 60_000);
                class_310 client = class_310.method_1551();
                // Chat and toast are touched on the client thread, so the work is queued there.
                client.execute(() -> {
                    // The chat line needs a player, but the toast below is shown either way.
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470("§8[§dWKG-Event§8] §f" + e.title()
                                + " §7startet in §e" + minutes + " Min."
                                + (e.location() != null && !e.location().isBlank()
                                        ? " §7– " + e.location() : "")), false);
                    }
                    class_370.method_1990(client.method_1566(), EVENT_TOAST,
                            class_2561.method_43470("§dEvent in " + minutes + " Min."),
                            class_2561.method_43470(e.title()));
                });
            }
        }
    }

    private static String path(String id) {
        // URLEncoder uses form encoding and turns spaces into '+'; replacing it with %20 keeps
        // them valid in a path, e.g. "a b" becomes "a%20b". A literal '+' in the id is already %2B
        // and stays untouched.
        return "/api/mod/projects/" + URLEncoder.encode(id, StandardCharsets.UTF_8)
                .replace("+", "%20") + "/events";
    }

    private static Event toEvent(JsonObject o) {
        List<Integer> prizes = new ArrayList<>();
        // Prizes stay empty when the key is missing or not an array; a non-numeric element throws,
        // and the whole refresh ends in its catch.
        if (o.has("prizes") && o.get("prizes").isJsonArray()) {
            for (JsonElement p : o.getAsJsonArray("prizes")) {
                prizes.add(p.getAsInt());
            }
        }
        // maxParticipants maps both an absent key and JSON null to null; startsAt, participants
        // and prizeTotal fall back to 0.
        return new Event(
                str(o, "id"), str(o, "title"), str(o, "summary"), str(o, "description"),
                str(o, "category"),
                o.has("startsAt") ? o.get("startsAt").getAsLong() : 0,
                str(o, "location"), str(o, "organizer"),
                bool(o, "official"), bool(o, "pending"), str(o, "bannerUrl"),
                o.has("participants") ? o.get("participants").getAsInt() : 0,
                o.has("maxParticipants") && !o.get("maxParticipants").isJsonNull()
                        ? o.get("maxParticipants").getAsInt() : null,
                bool(o, "joined"),
                prizes,
                o.has("prizeTotal") ? o.get("prizeTotal").getAsInt() : 0);
    }

    private static String str(JsonObject o, String key) {
        // Null for a missing key or JSON null instead of failing on JsonNull.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        // False for a missing key or JSON null; otherwise Gson's boolean conversion of the value.
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    /**
     * Null for invalid JSON or a non-object body, so callers only need a null check before reading
     * fields.
     */
    private static JsonObject parse(String body) {
        try {
            JsonElement el = JsonParser.parseString(body);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
