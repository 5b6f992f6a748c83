/*
 * Holds the latest friend list with incoming and outgoing requests and keeps it current against
 * one website endpoint. refresh GETs the endpoint on WkgApi.EXECUTOR and turns the JSON into a
 * Snapshot. It compares that with the previous poll in notifyChanges to toast friends coming
 * online and new requests, then publishes it. init starts a background poll that calls refresh
 * once a minute while logged in. sendRequest, accept, decline and remove POST an action to the
 * same endpoint without reloading, and a 401 from either call clears the local session and the
 * comparison baseline.
 */
package net.prisato.wkgmod.friends;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Freundesliste + Freundschaftsanfragen gegen die Website-API. Hält den
 * neuesten Snapshot für die UI und pollt im Hintergrund, damit Statuswechsel
 * und neue Anfragen gemeldet werden.
 */
public class WkgFriendsManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("wkg-mod-friends");
    private static final String FRIENDS_PATH = "/api/mod/friends";
    private static final long BACKGROUND_POLL_SECONDS = 60;
    /**
     * Shared toast instance passed to class_370.method_27024 for every friend notification.
     */
    private static final class_370.class_9037 FRIEND_TOAST = new class_370.class_9037(4000L);

    /**
     * Zeile der Freundesliste. Fehlt {@code status}, gilt der Freund als
     * {@code offline}.
     */
    public record Friend(
            String userId,
            String username,
            String minecraftName,
            String status,
            String activity,
            long onlineSince,
            String server,
            String activeNameTagId,
            String activeTagId
    ) {
        /**
         * Prefers the Minecraft name and falls back to the account username when it is null or
         * blank; the result is null if both are missing.
         */
        public String displayName() {
            return minecraftName != null && !minecraftName.isBlank() ? minecraftName : username;
        }

        /** Online und AFK zählen als erreichbar. */
        public boolean isOnline() {
            // Any other status, including the default offline, counts as unreachable.
            return "online".equals(status) || "afk".equals(status);
        }
    }

    /** Gegenseite einer eingehenden oder ausgehenden Anfrage. */
    public record Person(String userId, String username, String minecraftName) {
        public String displayName() {
            return minecraftName != null && !minecraftName.isBlank() ? minecraftName : username;
        }
    }

    /** Kompletter Zustand der Freundesliste. */
    public record Snapshot(
            List<Friend> friends,
            List<Person> incoming,
            List<Person> outgoing,
            long fetchedAt
    ) {
        /**
         * Starting value with fetchedAt 0, held before the first load and after reset.
         */
        public static final Snapshot EMPTY = new Snapshot(List.of(), List.of(), List.of(), 0);

        public long onlineCount() {
            // Recounted on every call from the friends list.
            return friends.stream().filter(Friend::isOnline).count();
        }
    }

    /**
     * Daemon thread so polling never keeps the JVM alive.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "WKG-Friends-Poll");
                t.setDaemon(true);
                return t;
            });

    /**
     * Replaced as a whole on each successful load; volatile so getSnapshot on another thread sees
     * the newest instance.
     */
    private static volatile Snapshot snapshot = Snapshot.EMPTY;
    private static volatile boolean notificationsEnabled = true;
    /**
     * Online state per userId from the previous load, or null when there is no baseline; it and
     * lastIncomingCount are only touched inside synchronized methods.
     */
    private static Map<String, Boolean> lastOnline = null;
    /**
     * -1 means no baseline, so the first load cannot report its requests as new.
     */
    private static int lastIncomingCount = -1;
    private static boolean initialized = false;

    public static synchronized void init() {
        // Repeated calls return here, so at most one poll schedule is created.
        if (initialized) return;
        initialized = true;
        // First poll after 20 seconds, then 60 seconds after each run ends. The callbacks are
        // empty: toasts come from notifyChanges and the result is read through getSnapshot.
        scheduler.scheduleWithFixedDelay(() -> {
            if (WkgAccountManager.isLoggedIn()) {
                refresh(s -> {
                }, e -> {
                });
            }
        }, 20, BACKGROUND_POLL_SECONDS, TimeUnit.SECONDS);
    }

    public static Snapshot getSnapshot() {
        return snapshot;
    }

    public static void setNotificationsEnabled(boolean enabled) {
        notificationsEnabled = enabled;
    }

    public static boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * Verwirft den Snapshot.
     */
    public static synchronized void reset() {
        snapshot = Snapshot.EMPTY;
        lastOnline = null;
        lastIncomingCount = -1;
    }

    /**
     * Liest die Freundesliste.
     */
    public static void refresh(Consumer<Snapshot> onSuccess, Consumer<String> onError) {
        // When logged out, onError runs immediately on the caller's thread; every other callback
        // runs on the executor thread, not the client thread.
        if (!WkgAccountManager.isLoggedIn()) {
            onError.accept("Nicht angemeldet.");
            return;
        }
        WkgApi.EXECUTOR.submit(() -> {
            try {
                HttpRequest request = WkgApi.request(WkgApi.website(FRIENDS_PATH)).GET().build();
                HttpResponse<String> response = WkgApi.HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                JsonObject body = parseObject(response.body());
                // Checked before the general status test so an expired session clears credentials
                // and baseline instead of giving a generic error.
                if (response.statusCode() == 401) {
                    WkgAccountManager.clearLocalSession();
                    reset();
                    onError.accept("Sitzung abgelaufen \u2013 bitte erneut anmelden.");
                    return;
                }
                if (response.statusCode() != 200 || body == null || !body.has("data")) {
                    onError.accept(errorMessage(body, response.statusCode()));
                    return;
                }
                JsonObject data = body.getAsJsonObject("data");
                List<Friend> friends = new ArrayList<>();
                for (JsonElement el : array(data, "friends")) {
                    JsonObject o = el.getAsJsonObject();
                    // A missing or null status becomes offline, and onlineSince defaults to 0.
                    friends.add(new Friend(
                            str(o, "userId"),
                            str(o, "username"),
                            str(o, "minecraftName"),
                            str(o, "status") != null ? str(o, "status") : "offline",
                            str(o, "activity"),
                            o.has("onlineSince") && !o.get("onlineSince").isJsonNull()
                                    ? o.get("onlineSince").getAsLong() : 0L,
                            str(o, "server"),
                            str(o, "activeNameTagId"),
                            str(o, "activeTagId")
                    ));
                }
                Snapshot next = new Snapshot(
                        Collections.unmodifiableList(friends),
                        persons(array(data, "incoming")),
                        persons(array(data, "outgoing")),
                        System.currentTimeMillis()
                );
                // Changes are compared against the old baseline before the new snapshot is
                // published, and onSuccess runs last so getSnapshot already returns next inside
                // it.
                notifyChanges(next);
                snapshot = next;
                onSuccess.accept(next);
            } catch (Exception e) {
                LOGGER.debug("[WKG-Friends] Laden fehlgeschlagen: {}", e.getMessage());
                onError.accept("Keine Verbindung zu Prisato Gaming. Bitte versuch es später nochmal.");
            }
        });
    }

    /**
     * Anfrage an einen Spielernamen.
     */
    public static void sendRequest(String name, Consumer<String> onSuccess, Consumer<String> onError) {
        // Requests go by player name, while accept, decline and remove address a known userId.
        JsonObject payload = new JsonObject();
        payload.addProperty("action", "request");
        payload.addProperty("name", name);
        post(payload, onSuccess, onError);
    }

    public static void accept(String userId, Consumer<String> onSuccess, Consumer<String> onError) {
        post(action("accept", userId), onSuccess, onError);
    }

    public static void decline(String userId, Consumer<String> onSuccess, Consumer<String> onError) {
        post(action("decline", userId), onSuccess, onError);
    }

    public static void remove(String userId, Consumer<String> onSuccess, Consumer<String> onError) {
        post(action("remove", userId), onSuccess, onError);
    }

    private static JsonObject action(String action, String userId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("action", action);
        payload.addProperty("userId", userId);
        return payload;
    }

    /**
     * No action reloads the list; the new state only appears after the next refresh or background
     * poll.
     */
    private static void post(JsonObject payload, Consumer<String> onSuccess, Consumer<String> onError) {
        // As in refresh, the logged-out error is reported synchronously and all other outcomes
        // from the executor thread.
        if (!WkgAccountManager.isLoggedIn()) {
            onError.accept("Nicht angemeldet.");
            return;
        }
        WkgApi.EXECUTOR.submit(() -> {
            try {
                HttpRequest request = WkgApi.request(WkgApi.website(FRIENDS_PATH))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = WkgApi.HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                JsonObject body = parseObject(response.body());
                if (response.statusCode() == 401) {
                    WkgAccountManager.clearLocalSession();
                    reset();
                    onError.accept("Sitzung abgelaufen \u2013 bitte erneut anmelden.");
                } else if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    onSuccess.accept(body != null && body.has("message") && !body.get("message").isJsonNull()
                            ? body.get("message").getAsString() : "Erledigt.");
                } else {
                    onError.accept(errorMessage(body, response.statusCode()));
                }
            } catch (Exception e) {
                onError.accept("Keine Verbindung zu Prisato Gaming. Bitte versuch es später nochmal.");
            }
        });
    }

    /**
     * Vergleicht mit dem alten Snapshot: wer ist online gekommen, wer hat eine
     * neue Anfrage geschickt. Kein Toast beim ersten Laden.
     */
    private static synchronized void notifyChanges(Snapshot next) {
        // The new map is always stored below, even with notifications off, so enabling them later
        // does not replay older changes.
        Map<String, Boolean> online = new HashMap<>();
        for (Friend f : next.friends()) {
            online.put(f.userId(), f.isOnline());
        }
        // No toasts on the first load after start or reset, when lastOnline is still null.
        if (lastOnline != null && notificationsEnabled) {
            for (Friend f : next.friends()) {
                // A friend online now and not online before toasts; a friend missing from the old
                // map yields null and also toasts, e.g. a newly added friend who is online.
                if (f.isOnline() && !Boolean.TRUE.equals(lastOnline.get(f.userId()))) {
                    toast("§a" + f.displayName() + " §fist jetzt online",
                            f.activity() != null ? f.activity() : "");
                }
            }
            // Only growth triggers: 2 requests before and 3 now toasts once, but one accepted
            // while another arrives keeps 2 and stays silent. The last array element is taken as
            // the newest.
            if (lastIncomingCount >= 0 && next.incoming().size() > lastIncomingCount) {
                Person newest = next.incoming().get(next.incoming().size() - 1);
                toast("§eNeue Freundschaftsanfrage", "von " + newest.displayName());
            }
        }
        lastOnline = online;
        lastIncomingCount = next.incoming().size();
    }

    private static void toast(String title, String description) {
        class_310 client = class_310.method_1551();
        // No toast can be queued without a client instance.
        if (client == null) return;
        // The toast is added on the client thread, so the call is queued there.
        client.execute(() -> class_370.method_27024(client.method_1566(), FRIEND_TOAST,
                class_2561.method_43470(title), class_2561.method_43470(description)));
    }

    /**
     * Each element must be a JSON object; anything else throws and refresh reports a connection
     * error.
     */
    private static List<Person> persons(JsonArray arr) {
        List<Person> list = new ArrayList<>();
        for (JsonElement el : arr) {
            JsonObject o = el.getAsJsonObject();
            list.add(new Person(str(o, "userId"), str(o, "username"), str(o, "minecraftName")));
        }
        return Collections.unmodifiableList(list);
    }

    private static JsonArray array(JsonObject obj, String key) {
        // A missing or non-array key yields an empty array, so loops over it do nothing.
        return obj.has(key) && obj.get(key).isJsonArray() ? obj.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject obj, String key) {
        // Null for a missing key or JSON null instead of failing on JsonNull.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    /**
     * Null for invalid JSON or a non-object body; the 401 handling in callers does not depend on
     * the body.
     */
    private static JsonObject parseObject(String body) {
        try {
            JsonElement el = JsonParser.parseString(body);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String errorMessage(JsonObject body, int status) {
        // Prefers the server's error text and otherwise falls back to a generic message.
        if (body != null && body.has("error") && !body.get("error").isJsonNull()) {
            return body.get("error").getAsString();
        }
        return "Das hat nicht geklappt. Bitte versuch es später nochmal.";
    }
}
