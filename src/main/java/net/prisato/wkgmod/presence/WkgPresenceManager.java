/*
 * Keeps the player's presence (status, location type and id, activity, optional server address) in
 * volatile fields and POSTs it as JSON to the live API on one daemon thread. Calls to
 * updatePresenceImmediate, updateActivity and setShareServer capture the token and body on the
 * caller's thread, then queue the send on that thread. A periodic task rebuilds the body from the
 * current fields and resends it. Nothing is sent without a token, and before init only these
 * immediate sends run.
 */
package net.prisato.wkgmod.presence;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.prisato.wkgmod.auth.WkgAccountData;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Präsenz des Spielers (Status, Ort, Aktivität, optional Server) gegen die Live-API. Wird bei
 * jedem Ortswechsel sofort und sonst jede Minute erneut gesendet, solange man angemeldet ist.
 */
public class WkgPresenceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("wkg-mod-presence");
    public static final String DEFAULT_LIVE_API_BASE_URL = "https://live.gaming.example";
    private static final String PRESENCE_PATH = "/api/presence";
    private static final long RESEND_SECONDS = 60;

    /**
     * A single thread runs both the periodic resend and every queued sendAsync, so requests go out
     * one at a time in submission order; daemon so it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "WKG-Presence");
                t.setDaemon(true);
                return t;
            });

    private static volatile String liveApiBaseUrl = DEFAULT_LIVE_API_BASE_URL;
    private static volatile boolean shareServer = true;
    private static volatile String currentServer = null;
    private static volatile String locationType = "main_menu";
    private static volatile String locationId = null;
    private static volatile String activity = "im Hauptmenü";
    private static volatile String status = "online";
    /**
     * Not volatile; it is only read and written inside the synchronized init.
     */
    private static boolean initialized = false;

    /**
     * A second call returns at once, so the resend task is scheduled only once.
     */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        // Initial delay 0, so the first send happens right away if logged in; later runs read the
        // fields at that moment, not at scheduling time.
        scheduler.scheduleAtFixedRate(() -> {
            if (WkgAccountManager.isLoggedIn()) {
                send(token(), body(status));
            }
        }, 0, RESEND_SECONDS, TimeUnit.SECONDS);
    }

    public static String getLiveApiBaseUrl() {
        return liveApiBaseUrl;
    }

    /** {@code null} oder leer behält die Standard-URL; ein abschließender Slash fällt weg. */
    public static void setLiveApiBaseUrl(String url) {
        liveApiBaseUrl = url == null || url.isBlank() ? DEFAULT_LIVE_API_BASE_URL : url.trim().replaceAll("/+$", "");
    }

    public static boolean isShareServer() {
        return shareServer;
    }

    /** Eine Änderung wird, wenn angemeldet, sofort gesendet. */
    public static void setShareServer(boolean share) {
        boolean changed = shareServer != share;
        shareServer = share;
        // Only a real change queues a send; setting the same value again does nothing.
        if (changed) sendAsync();
    }

    /** Adresse des aktuellen Servers, oder {@code null} (Hauptmenü, Singleplayer, LAN). */
    public static void setCurrentServer(String address) {
        // Does not send; the new address goes out with the next immediate update or periodic
        // resend.
        currentServer = address;
    }

    public static String getCurrentLocationType() {
        return locationType;
    }

    public static String getCurrentLocationId() {
        return locationId;
    }

    public static String getCurrentActivity() {
        return activity;
    }

    /** Merkt sich die Präsenz und sendet sie sofort, wenn angemeldet. */
    public static void updatePresenceImmediate(String type, String id, String newActivity, String newStatus) {
        locationType = type;
        locationId = id;
        activity = newActivity;
        // Status is stored too, so the periodic resend keeps repeating this status rather than
        // "online".
        status = newStatus;
        sendAsync();
    }

    /** Gleicher Ort, neue Aktivität und neuer Status. */
    public static void updateActivity(String newActivity, String newStatus) {
        // Keeps the current location type and id, so only activity and status change in the sent
        // body.
        updatePresenceImmediate(locationType, locationId, newActivity, newStatus);
    }

    /** Sendet "offline" mit diesem Token, synchron (beim Logout vor dem Widerruf des Tokens). */
    public static void sendDisconnectSync(String token) {
        // Runs on the caller's thread and leaves the stored status untouched, so the next periodic
        // send after a new login reports the old status again.
        send(token, body("offline"));
    }

    /** Über den einen Presence-Thread, damit schnell aufeinanderfolgende Wechsel in Reihenfolge ankommen. */
    private static void sendAsync() {
        if (!WkgAccountManager.isLoggedIn()) return;
        // Token and body are read now, so a later field change cannot alter this queued request.
        String token = token();
        JsonObject body = body(status);
        scheduler.execute(() -> send(token, body));
    }

    private static String token() {
        WkgAccountData account = WkgAccountManager.getCurrentAccount();
        return account != null ? account.getAccessToken() : null;
    }

    private static JsonObject body(String presenceStatus) {
        JsonObject body = new JsonObject();
        body.addProperty("status", presenceStatus);
        body.addProperty("locationType", locationType);
        body.addProperty("locationId", locationId);
        body.addProperty("activity", activity);
        // Die Serveradresse geht nur raus, solange der Spieler sie mit Freunden teilt.
        String server = currentServer;
        // Both conditions are needed: with sharing on but no server (menu, singleplayer) the key
        // is left out entirely.
        if (shareServer && server != null) {
            body.addProperty("server", server);
        }
        return body;
    }

    private static void send(String token, JsonObject body) {
        // A null token skips the request, which covers a logged-out account or one without a
        // token.
        if (token == null) return;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(liveApiBaseUrl + PRESENCE_PATH))
                    .timeout(Duration.ofSeconds(10))
                    .header("Authorization", "Bearer " + token)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
            // The response body is discarded; only the status code is checked, and non-200 codes
            // and exceptions are just logged at debug level.
            HttpResponse<Void> response = WkgApi.HTTP.send(request, HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() != 200) {
                LOGGER.debug("[WKG-Presence] Präsenz abgelehnt: HTTP {}", response.statusCode());
            }
        } catch (Exception e) {
            LOGGER.debug("[WKG-Presence] Präsenz konnte nicht gesendet werden: {}", e.getMessage());
        }
    }
}
