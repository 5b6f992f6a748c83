package net.prisato.wkgmod.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import net.prisato.wkgmod.WkgMod;
import net.prisato.wkgmod.auth.WkgAccountData;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;
import net.prisato.wkgmod.presence.WkgPresenceManager;

/**
 * Persistente Echtzeit-WebSocket-Verbindung zum Chat
 * ({@code /api/chat/ws}).
 *
 * <p>Lebt nur, solange jemand eingeloggt ist: Der Access-Token hängt im
 * Upgrade-Header, also wird eine bestehende Verbindung getrennt, sobald
 * sich der Token ändert oder verschwindet – {@link #tick()} prüft das.
 *
 * <p>Schlägt der Aufbau fehl, wird mit wachsender Pause ({@link #BACKOFF_MS})
 * erneut versucht. {@link #isReady()} meldet nur die Transport-Bereitschaft.
 */
final class WkgChatSocket {

    /** Wartezeit zwischen Verbindungsversuchen in Millisekunden (1s, 2s, 5s, 10s, 30s, 60s). */
    private static final long[] BACKOFF_MS = {1_000, 2_000, 5_000, 10_000, 30_000, 60_000};

    private final Consumer<JsonObject> onMessage;
    private final Runnable onDown;

    /** Aktuelle Verbindung; {@code null} solange keine steht. */
    private WebSocket socket;
    /** {@code true}, sobald der Server den {@code ready}-Frame geschickt hat. */
    private volatile boolean ready = false;

    /** Verbindungsgeneration: eine späte Antwort eines alten Versuchs darf keine neue Verbindung übernehmen. */
    private int generation = 0;
    /** Versuch läuft gerade – verhindert parallele Aufbauten. */
    private boolean connecting = false;
    /** Token, mit dem die aktuelle Verbindung steht; ein Wechsel zwingt zum Neuaufbau. */
    private String token;
    /** Vor diesem Zeitpunkt gibt es keinen neuen Versuch (Rückstaupause). */
    private long nextAttemptAt = 0;
    /** Aufeinanderfolgende Fehlversuche seit der letzten Stabilität. */
    private int failures = 0;

    /**
     * Verkettet alle Sende-Vorgänge. Ein {@link WebSocket} weist ein zweites
     * {@code sendText} ab, solange das erste noch nicht fertig ist
     * (IllegalStateException). {@code sendChain} serialisiert sie in Aufrufreihenfolge.
     */
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    /**
     * @param onMessage Wird mit jedem vom Server gepushten Frame gerufen.
     * @param onDown    Wird gerufen, sobald eine bereite Verbindung weg ist.
     */
    WkgChatSocket(Consumer<JsonObject> onMessage, Runnable onDown) {
        this.onMessage = onMessage;
        this.onDown = onDown;
    }

    /** {@code true} während die Verbindung den {@code ready}-Frame des Servers hat. */
    boolean isReady() {
        return ready;
    }

    /** Aufbau anstoßen, sobald eingeloggt und der Rückstauversuch fällig ist; veraltete Verbindungen abräumen. */
    synchronized void tick() {
        WkgAccountData account = WkgAccountManager.getCurrentAccount();
        String currentToken = (WkgAccountManager.isLoggedIn() && account != null) ? account.getAccessToken() : null;

        if (currentToken == null) {
            if (socket != null || connecting) close();
            return;
        }
        // Token gewechselt → der im Header mitgeschickte ist veraltet, neu aufbauen.
        if ((socket != null || connecting) && !currentToken.equals(token)) {
            // close() also clears the backoff, so the new connection is started in this same tick.
            close();
        }
        if (socket != null || connecting || System.currentTimeMillis() < nextAttemptAt) return;

        // Each attempt has its own generation. close() and lost() bump it, so any later completion
        // or listener event of this attempt is ignored.
        int gen = ++generation;
        connecting = true;
        token = currentToken;

        // https:// → wss://, http:// → ws://
        URI uri = URI.create(WkgPresenceManager.getLiveApiBaseUrl().replaceFirst("^http", "ws") + "/api/chat/ws");

        WkgApi.HTTP.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + currentToken)
                .header("User-Agent", "wkg-mod")
                .buildAsync(uri, new Listener(gen))
                .whenComplete((ws, error) -> {
                    synchronized (this) {
                        if (gen != generation) {
                            // Der Versuch wurde zwischenzeitlich abgelöst (Logout oder neuer Token).
                            if (ws != null) ws.abort();
                            return;
                        }
                        connecting = false;
                        if (error != null) {
                            failed(error);
                            return;
                        }
                        // The socket is stored, but send() still refuses until the server's ready
                        // frame sets ready.
                        socket = ws;
                        // Eine frische Verbindung darf nicht auf das Schicksal des alten
                        // Senders warten.
                        sendChain = CompletableFuture.completedFuture(null);
                    }
                });
    }

    /** Verbindung sofort trennen und allen Rückstau vergessen. */
    synchronized void close() {
        generation++; // ein noch fliegender Versuch darf sich nicht in lost() einhängen
        WebSocket ws = socket;
        socket = null;
        connecting = false;
        ready = false;
        token = null;
        // A deliberate close starts over without backoff, so the next tick may connect at once.
        failures = 0;
        nextAttemptAt = 0;
        if (ws != null) ws.abort();
    }

    /**
     * Schickt einen Op-Frame.
     *
     * @return {@code true} wenn die Verbindung stand; {@code false} dann bitte
     *         HTTP nehmen.
     */
    synchronized boolean send(JsonObject op) {
        WebSocket ws = socket;
        if (ws == null || !ready) return false;
        // Captured so that a failing send from a replaced connection cannot tear down a newer one.
        int gen = generation;
        String text = op.toString();
        // Ein fehlgeschlagener Vorgänger darf die Kette nicht dauerhaft vergiften.
        sendChain = sendChain.handle((r, e) -> null)
                .thenCompose(x -> ws.sendText(text, true))
                .exceptionally(e -> {
                    lost(gen, e);
                    return null;
                });
        // true only means the frame was queued behind earlier sends, not that it was delivered.
        return true;
    }

    /** Merkt einen erfolglosen Aufbau; der Rückstauversuch wird hochgezählt. */
    private void failed(Throwable error) {
        // Must run with the monitor held. Both callers are inside synchronized blocks.
        Throwable cause = error.getCause() != null ? error.getCause() : error;
        // failures indexes BACKOFF_MS and sticks at the last entry: the third failure waits 5 s,
        // the sixth and later 60 s. A rejected handshake waits at least 60 s even the first time.
        long wait = BACKOFF_MS[Math.min(failures, BACKOFF_MS.length - 1)];
        // Abgelehnter Upgrade: mindestens eine Minute warten.
        if (cause instanceof WebSocketHandshakeException) wait = Math.max(wait, 60_000);
        failures++;
        nextAttemptAt = System.currentTimeMillis() + wait;
        // Logged once per failure streak. failures returns to 0 on a ready frame or close().
        if (failures == 1) {
            WkgMod.LOGGER.info("[WKG-Chat] Echtzeit-Chat nicht erreichbar ({}), nutze Polling.", cause.toString());
        }
    }

    /** Verbindung ist (oder war) weg; meldet das onDown, sofern sie wirklich bereit war. */
    private void lost(int gen, Throwable error) {
        boolean wasReady;
        synchronized (this) {
            // Only the first close or error of the current generation counts. The bump below turns
            // repeats from the same connection into no-ops.
            if (gen != generation) return;
            generation++; // weitere Meldungen derselben Verbindung sind damit veraltet
            WebSocket ws = socket;
            socket = null;
            connecting = false;
            wasReady = ready;
            ready = false;
            if (ws != null) ws.abort();
            failed(error);
        }
        // Runs outside the monitor, and only for a connection that had sent ready.
        if (wasReady) onDown.run();
    }

    /**
     * Empfangsseite einer Verbindung. Traegt ihre Verbindungsgeneration, damit
     * Meldungen einer bereits abgeloesten Verbindung folgenlos bleiben.
     */
    private final class Listener implements WebSocket.Listener {
        private final int gen;
        /** Puffer, solange eine Textnachricht in Frames ankommt. */
        private final StringBuilder buffer = new StringBuilder();

        /**
         * @param gen Verbindungsgeneration dieses Listeners.
         */
        Listener(int gen) {
            this.gen = gen;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Fragments accumulate until last. A body that is not a JSON object is dropped.
            buffer.append(data);
            if (last) {
                JsonObject frame = parse(buffer.toString());
                buffer.setLength(0);
                if (frame != null) {
                    synchronized (WkgChatSocket.this) {
                        if (gen != generation) {
                            // Überholt: nicht behalten, nur noch aufräumen.
                            ws.abort();
                            return null;
                        }
                        if (frame.has("t") && "ready".equals(frame.get("t").getAsString())) {
                            // Adopting ws here as well means readiness does not depend on the
                            // buildAsync completion handler having run first.
                            socket = ws;
                            ready = true;
                            failures = 0;
                        }
                    }
                    // Called outside the monitor for every parsed object, including the ready
                    // frame.
                    onMessage.accept(frame);
                }
            }
            // Each call asks for one more message, and the default onOpen requests the first. The
            // superseded path above returns before this, so that connection gets nothing more.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            lost(gen, new IllegalStateException("geschlossen: " + statusCode + " " + reason));
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            lost(gen, error);
        }
    }

    private static JsonObject parse(String body) {
        try {
            JsonElement el = JsonParser.parseString(body);
            // Malformed JSON or a non-object body yields null, which onText ignores.
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
