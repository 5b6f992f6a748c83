/*
 * Keeps the signed-in account, stores it as a JSON file, and runs a browser login using the OAuth
 * authorization code flow with PKCE. startOAuthFlow starts a one-shot local HTTP server and sends
 * the browser to the authorize URL. CallbackHandler checks the returned state, answers the
 * browser, stops the server and passes the code to exchangeCodeForToken, which builds and saves
 * the account. The account is shared through the volatile currentAccount, while localServer and
 * loginTimeout change only under the class lock. Network work runs on WkgApi.EXECUTOR, so the
 * consumers are called from that pool or the timeout thread.
 */
package net.prisato.wkgmod.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_156;
import net.prisato.wkgmod.net.WkgApi;
import net.prisato.wkgmod.presence.WkgPresenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WkgAccountManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("wkg-mod-oauth");

    // Speicherpfad für den Account-State
    private static final Path ACCOUNT_FILE = Paths.get("config", "wkg-account.json");

    /**
     * Pretty printing only affects the layout of the written account file; reading accepts any
     * JSON layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // SecureRandom für PKCE-Verifier und OAuth-State
    private static final SecureRandom RANDOM = new SecureRandom();

    // Timeout für den Browser-Login (Minuten)
    private static final long LOGIN_TIMEOUT_MINUTES = 5;

    /**
     * Relative paths, appended to the base URL from WkgApi.getWebsiteBaseUrl or WkgApi.website.
     */
    public static final String OAUTH_AUTHORIZE_PATH = "/oauth/authorize";
    public static final String OAUTH_TOKEN_PATH = "/api/oauth/token";

    public static final String PROFILE_PATH = "/api/mod/me";
    public static final String LOGOUT_PATH = "/api/mod/logout";
    public static final String PROJECT_JOIN_PATH = "/api/project/join";

    /**
     * A single daemon thread that only fires login timeouts; because it is a daemon, it does not
     * keep the JVM alive on exit.
     */
    private static final ScheduledExecutorService TIMEOUT_SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "WKG-OAuth-Timeout");
                t.setDaemon(true);
                return t;
            });

    /**
     * Read and written from the calling thread, executor tasks and the callback handler. Readers
     * copy it into a local first, so a concurrent logout cannot turn it null between the check and
     * the use.
     */
    private static volatile WkgAccountData currentAccount = null;

    // Der einmalige lokale Server für den Callback
    private static HttpServer localServer = null;

    /**
     * Pending abort for the running login; it is set and cleared under the class lock together
     * with localServer.
     */
    private static ScheduledFuture<?> loginTimeout = null;

    // --- KERN-FUNKTIONEN ---

    public static void loadAccount() {
        // A missing file leaves currentAccount untouched. A file whose account fails
        // hasValidToken, or that parses to null, is deleted. Any read or parse error is only
        // logged.
        try {
            if (!Files.exists(ACCOUNT_FILE)) {
                return;
            }
            try (InputStreamReader reader = new InputStreamReader(
                    Files.newInputStream(ACCOUNT_FILE),
                    StandardCharsets.UTF_8
            )) {
                WkgAccountData loaded = GSON.fromJson(reader, WkgAccountData.class);
                // Konto nur übernehmen, wenn das Token noch gilt
                if (loaded != null && loaded.hasValidToken()) {
                    currentAccount = loaded;
                    LOGGER.info("[WKG-OAuth] Account geladen für User '{}'", loaded.getUsername());
                } else {
                    // Abgelaufenes Token -> Account-Datei entfernen
                    LOGGER.info("[WKG-OAuth] Gespeicherter Account hat keinen gültigen Token mehr – bitte neu anmelden.");
                    Files.deleteIfExists(ACCOUNT_FILE);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[WKG-OAuth] Fehler beim Laden der Account-Datei", e);
        }
    }

    /**
     * Writes the file first and only then publishes data as currentAccount. If writing throws, the
     * error is logged, nothing is rethrown, and currentAccount keeps its previous value.
     */
    public static void saveAccount(WkgAccountData data) {
        try {
            if (ACCOUNT_FILE.getParent() != null) {
                Files.createDirectories(ACCOUNT_FILE.getParent());
            }
            // Default open options truncate an existing file, so the previous account is fully
            // replaced.
            try (OutputStream out = Files.newOutputStream(ACCOUNT_FILE)) {
                out.write(GSON.toJson(data).getBytes(StandardCharsets.UTF_8));
            }
            try {
                // Dateirechte setzen (nur auf POSIX-Systemen)
                Files.setPosixFilePermissions(
                        ACCOUNT_FILE,
                        PosixFilePermissions.fromString("rw-------")
                );
            } catch (UnsupportedOperationException e) {
                // Ignorieren unter nicht-unixoiden Systemen
            }
            currentAccount = data;
            LOGGER.info("[WKG-OAuth] Account erfolgreich gespeichert für '{}'", data.getUsername());
        } catch (Exception e) {
            LOGGER.error("[WKG-OAuth] Fehler beim Speichern der Account-Datei", e);
        }
    }

    /**
     * Returns false without side effects when nobody is logged in.
     */
    public static boolean logout() {
        // Snapshot taken before clearLocalSession, so the background task still has the token
        // after currentAccount becomes null.
        WkgAccountData account = currentAccount;
        if (account == null) {
            return false;
        }
        // Best-Effort: Token serverseitig widerrufen (Fehler sind egal – lokal loggt sich der Nutzer eh aus).
        WkgApi.EXECUTOR.submit(() -> {
            // Runs first in the same task, so the disconnect goes out with the token before the
            // logout request revokes it.
            WkgPresenceManager.sendDisconnectSync(account.getAccessToken());
            try {
                HttpRequest request = HttpRequest.newBuilder(WkgApi.website(LOGOUT_PATH))
                        .timeout(Duration.ofSeconds(10))
                        .header("Authorization", "Bearer " + account.getAccessToken())
                        .POST(HttpRequest.BodyPublishers.noBody())
                        .build();
                // The status and body are ignored; only exceptions from sending reach the warning
                // below.
                WkgApi.HTTP.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (Exception e) {
                LOGGER.warn("[WKG-OAuth] Token konnte nicht serverseitig widerrufen werden: {}", e.getMessage());
            }
        });

        // Local state is cleared at once, without waiting for the background requests, so true is
        // returned even if the server is never reached.
        clearLocalSession();
        LOGGER.info("[WKG-OAuth] Erfolgreich abgemeldet.");
        return true;
    }

    /**
     * Also used on HTTP 401 by refreshProfile and joinProject; a file that is already gone is not
     * an error.
     */
    public static void clearLocalSession() {
        currentAccount = null;
        try {
            Files.deleteIfExists(ACCOUNT_FILE);
        } catch (Exception e) {
            LOGGER.error("[WKG-OAuth] Fehler beim Löschen der Account-Datei", e);
        }
    }

    public static WkgAccountData getCurrentAccount() {
        return currentAccount;
    }

    public static boolean isLoggedIn() {
        WkgAccountData account = currentAccount;
        // All three must hold: a stored account whose userId is still null counts as logged out.
        return account != null && account.getUserId() != null && account.hasValidToken();
    }

    // --- OAUTH BROWSER-FLOW LISTENER ---

    /**
     * Startet den OAuth-Flow, indem ein lokaler HTTPServer auf Port 0 (automatisch frei) gestartet wird.
     */
    public static synchronized void startOAuthFlow(Consumer<WkgAccountData> onSuccess, Consumer<String> onError) {
        // Discards any server and timeout from an earlier flow; the earlier flow's consumers are
        // not notified.
        stopLocalServer();

        try {
            // PKCE: Verifier erzeugen und SHA-256 Challenge berechnen
            String codeVerifier = randomUrlSafe(32);
            // 32 random bytes give a 43-character base64url verifier. Its 32-byte SHA-256 digest
            // also encodes to 43 characters, matching the S256 method sent below.
            String codeChallenge = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256")
                            .digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)));
            // State (CSRF-Schutz) erzeugen
            String state = randomUrlSafe(16);

            // Lokalen Callback-Server auf freiem Port starten
            localServer = HttpServer.create(new InetSocketAddress("", 0), 0);
            // Port 0 lets the OS pick a free port. The real port is read back and built into the
            // redirect URI, so each flow has its own URI.
            int port = localServer.getAddress().getPort();
            String redirectUri = "http://127.0.0.1:" + port + "/callback";

            // The handler alone keeps this flow's state (16 bytes, 22 characters) and verifier;
            // nothing else stores them.
            localServer.createContext("/callback", new CallbackHandler(state, codeVerifier, onSuccess, onError));
            // Requests run on the shared executor, the same pool that later runs the token
            // exchange and the server shutdown.
            localServer.setExecutor(WkgApi.EXECUTOR);
            localServer.start();

            LOGGER.info("[WKG-OAuth] Lokaler Callback-Server gestartet auf {}", redirectUri);

            // Automatischer Abbruch nach 5 Minuten, falls der Login im Browser nicht abgeschlossen wird
            loginTimeout = TIMEOUT_SCHEDULER.schedule(() -> {
                // Holding the class lock keeps this check from interleaving with stopLocalServer
                // from the callback. If the callback already cleared localServer, no timeout error
                // is reported.
                synchronized (WkgAccountManager.class) {
                    if (localServer != null) {
                        stopLocalServer();
                        onError.accept("Zeitüberschreitung – die Anmeldung im Browser wurde nicht abgeschlossen.");
                    }
                }
            }, LOGIN_TIMEOUT_MINUTES, TimeUnit.MINUTES);

            // Autorisierungs-URL zusammenbauen
            String authorizeUrl = WkgApi.getWebsiteBaseUrl()
                    + OAUTH_AUTHORIZE_PATH
                    + "?client_type=mod"
                    + "&response_type=code"
                    + "&redirect_uri=" + urlEncode(redirectUri)
                    + "&code_challenge=" + urlEncode(codeChallenge)
                    + "&code_challenge_method=S256"
                    + "&state=" + urlEncode(state);

            // URL über das Betriebssystem im Browser öffnen
            class_156.method_668().method_673(URI.create(authorizeUrl));
        } catch (Exception e) {
            // Any failure, including opening the browser, stops the server and cancels the timeout
            // before onError is called.
            LOGGER.error("[WKG-OAuth] Fehler beim Starten des OAuth-Flows", e);
            stopLocalServer();
            onError.accept("Der Login konnte nicht gestartet werden. Bitte versuch es nochmal.");
        }
    }

    /**
     * Does nothing when no flow is running. Both fields are cleared under the lock right away,
     * while server.stop runs later on the executor, so callers, including the handler, return
     * without waiting.
     */
    public static synchronized void stopLocalServer() {
        if (loginTimeout != null) {
            loginTimeout.cancel(false);
            loginTimeout = null;
        }
        if (localServer != null) {
            final HttpServer server = localServer;
            localServer = null;
            // Server-Shutdown blocking, daher im Hintergrund ausführen
            WkgApi.EXECUTOR.submit(() -> {
                try {
                    // A delay of 0 stops without waiting for open exchanges to finish.
                    server.stop(0);
                } catch (Exception ignored) {
                    // Kein Log bei Stop-Errors im Callback-Cleanup
                }
            });
        }
    }

    // --- INTERNE HTTP & TOKEN EXCHANGE LOGIK ---

    private static class CallbackHandler implements HttpHandler {
        /**
         * State and verifier of one login flow; the handler is registered only on /callback of
         * that flow's server.
         */
        private final String expectedState;
        private final String codeVerifier;
        private final Consumer<WkgAccountData> onSuccess;
        private final Consumer<String> onError;

        CallbackHandler(
                String expectedState,
                String codeVerifier,
                Consumer<WkgAccountData> onSuccess,
                Consumer<String> onError
        ) {
            this.expectedState = expectedState;
            this.codeVerifier = codeVerifier;
            this.onSuccess = onSuccess;
            this.onError = onError;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                // The raw query is decoded per parameter, so percent-encoded characters in code or
                // state are restored.
                Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
                String code = params.get("code");

                // MessageDigest.isEqual compares without stopping at the first differing byte. A
                // missing state parameter is compared as an empty value and fails.
                if (!MessageDigest.isEqual(
                        expectedState.getBytes(StandardCharsets.UTF_8),
                        params.getOrDefault("state", "").getBytes(StandardCharsets.UTF_8)
                )) {
                    // A mismatch answers 400 but leaves the server and timeout running, so the
                    // flow stays open until a matching callback or the timeout.
                    sendResponse(exchange, 400, page("#ff5555", "❌ Ungültige Anfrage", "Diese Anmeldung gehört nicht zum aktuellen Login-Vorgang."));
                    return;
                }

                // A missing or blank code ends the flow: the server stops and onError is called.
                if (code == null || code.isBlank()) {
                    sendResponse(exchange, 400, page("#ff5555", "❌ Auth Fehler", "Kein verifizierter Code empfangen."));
                    stopLocalServer();
                    onError.accept("Kein OAuth-Code im Browser-Callback empfangen.");
                    return;
                }

                // Dem Browser direkt Bestätigung senden
                sendResponse(exchange, 200, page("#55ff55", "✔ Prisato Account Verifiziert!", "Du bist nun in Minecraft eingeloggt. Du kannst diesen Tab jetzt schließen."));
                
                // Lokalen Server stoppen, Token tauschen
                stopLocalServer();
                // The success page is sent before the exchange, so the browser shows success even
                // if the exchange fails afterwards. The exchange runs as a separate executor task.
                exchangeCodeForToken(code, codeVerifier, onSuccess, onError);
            } catch (Exception e) {
                // Reached on I/O errors while answering and on malformed percent escapes, which
                // make URLDecoder throw.
                LOGGER.error("[WKG-OAuth] Fehler im CallbackHandler", e);
                stopLocalServer();
                onError.accept("Die Anmeldung hat nicht geklappt. Bitte versuch es nochmal.");
            }
        }

        /**
         * Arguments are placed into the HTML without escaping; every caller passes fixed text.
         */
        private static String page(String color, String title, String text) {
            return "<html><head><meta charset='utf-8'></head>"
                    + "<body style='font-family:sans-serif;text-align:center;padding:50px;background:#181818;color:" + color + "'>"
                    + "<h1>" + title + "</h1><p>" + text + "</p></body></html>";
        }

        private static void sendResponse(HttpExchange exchange, int statusCode, String responseHtml) throws IOException {
            byte[] bytes = responseHtml.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // The exact byte length is sent first. In this API a length of 0 would mean chunked
            // transfer, which does not happen here because every page has content.
            exchange.sendResponseHeaders(statusCode, bytes.length);
            // Closing the body stream completes the exchange.
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static void exchangeCodeForToken(
            String code,
            String codeVerifier,
            Consumer<WkgAccountData> onSuccess,
            Consumer<String> onError
    ) {
        // Runs on the executor, so the handler thread is not held by the request of up to 15
        // seconds.
        WkgApi.EXECUTOR.submit(() -> {
            try {
                JsonObject requestJson = new JsonObject();
                requestJson.addProperty("code", code);
                requestJson.addProperty("code_verifier", codeVerifier);

                HttpRequest request = HttpRequest.newBuilder(WkgApi.website(OAUTH_TOKEN_PATH))
                        .timeout(Duration.ofSeconds(15))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(requestJson.toString(), StandardCharsets.UTF_8))
                        .build();

                HttpResponse<String> response = WkgApi.HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

                // The body is parsed before the status check, so error responses can still supply
                // an error or message text.
                JsonObject respObj = parseObject(response.body());
                // Example: a 400 with {"error":"invalid_grant"} reports that text. A 200 without a
                // data field gets the generic message.
                if (response.statusCode() != 200 || respObj == null || !respObj.has("data")) {
                    onError.accept("Token Exchange fehlgeschlagen: " + errorMessage(respObj, response.statusCode()));
                    return;
                }

                JsonObject dataObj = respObj.getAsJsonObject("data");
                String accessToken = getString(dataObj, "accessToken", null);
                if (accessToken == null) {
                    onError.accept("Server hat keinen Zugangstoken geliefert.");
                    return;
                }

                // Konto aufbauen & sichern
                WkgAccountData account = new WkgAccountData();
                // Profile fields are applied first, then the token fields; a missing expiresAt is
                // stored as 0.
                applyProfile(account, dataObj);
                account.setClientType(getString(dataObj, "clientType", "mod"));
                account.setAccessToken(accessToken);
                account.setAccessTokenExpiresAt(dataObj.has("expiresAt") ? dataObj.get("expiresAt").getAsLong() : 0);
                account.setLoggedInAt(System.currentTimeMillis());

                // saveAccount logs instead of throwing, so onSuccess still runs when the file
                // cannot be written, and currentAccount is then not updated.
                saveAccount(account);
                onSuccess.accept(account);

            } catch (Exception e) {
                LOGGER.error("[WKG-OAuth] Fehler beim Token-Exchange", e);
                // Network failures, timeouts and unexpected field types, such as a non-numeric
                // expiresAt, all end here with one generic message.
                onError.accept("Keine Verbindung zu Prisato Gaming. Bitte versuch es später nochmal.");
            }
        });
    }

    public static void refreshProfile(Consumer<WkgAccountData> onSuccess, Consumer<String> onError) {
        // Checked on the calling thread, so onError can run synchronously before this method
        // returns.
        if (!isLoggedIn()) {
            onError.accept("Nicht angemeldet.");
            return;
        }

        WkgApi.EXECUTOR.submit(() -> {
            try {
                HttpRequest request = WkgApi.request(WkgApi.website(PROFILE_PATH)).GET().build();
                HttpResponse<String> response = WkgApi.HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

                JsonObject respObj = parseObject(response.body());
                // 401 is checked before the body is used; it wipes both the in-memory account and
                // the file.
                if (response.statusCode() == 401) {
                    // Session ist abgelaufen -> Lokale Session resetten
                    clearLocalSession();
                    onError.accept("Sitzung abgelaufen – bitte erneut anmelden.");
                    return;
                }
                if (response.statusCode() != 200 || respObj == null || !respObj.has("data")) {
                    onError.accept("Profil konnte nicht geladen werden: " + errorMessage(respObj, response.statusCode()));
                    return;
                }

                // Re-read after the request because a logout may have cleared the account
                // meanwhile. The profile is then merged into that object in place and written
                // back.
                WkgAccountData account = currentAccount;
                if (account == null) {
                    onError.accept("Nicht angemeldet.");
                    return;
                }

                applyProfile(account, respObj.getAsJsonObject("data"));
                saveAccount(account);
                onSuccess.accept(account);

            } catch (Exception e) {
                LOGGER.warn("[WKG-OAuth] Profil-Aktualisierung fehlgeschlagen: {}", e.getMessage());
                onError.accept("Keine Verbindung zu Prisato Gaming. Bitte versuch es später nochmal.");
            }
        });
    }

    public static void joinProject(String projectId, Consumer<String> onSuccess, Consumer<String> onError) {
        // As in refreshProfile, a missing login is reported synchronously on the caller's thread.
        if (!isLoggedIn()) {
            onError.accept("Du musst angemeldet sein (/wkg login), um einem Projekt beizutreten.");
            return;
        }

        WkgApi.EXECUTOR.submit(() -> {
            try {
                LOGGER.info("[WKG-Project] Sende Projekt-Beitritt für Projekt '{}'", projectId);
                WkgAccountData account = currentAccount;

                JsonObject requestJson = new JsonObject();
                requestJson.addProperty("projectId", projectId);
                // Covers a logout between the isLoggedIn check and this task; the request is still
                // sent, only without the name fields.
                if (account != null) {
                    requestJson.addProperty("username", account.getUsername());
                    requestJson.addProperty("minecraftName", account.getMinecraftName());
                }
                requestJson.addProperty("source", "");

                HttpRequest request = WkgApi.request(WkgApi.website(PROJECT_JOIN_PATH))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(requestJson.toString(), StandardCharsets.UTF_8))
                        .build();

                HttpResponse<String> response = WkgApi.HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                int status = response.statusCode();
                JsonObject respObj = parseObject(response.body());

                // Any 2xx status counts as success; the server's message field is preferred over
                // the built-in text.
                if (status >= 200 && status < 300) {
                    LOGGER.info("[WKG-Project] Beitritt zu Projekt '{}' erfolgreich (HTTP {})", projectId, status);
                    onSuccess.accept(getString(respObj, "message", "Erfolgreich dem Projekt " + projectId + " beigetreten!"));
                } else if (status == 401) {
                    // Handled as in refreshProfile: the session and file are removed.
                    clearLocalSession();
                    onError.accept("Sitzung abgelaufen – bitte erneut anmelden.");
                } else {
                    onError.accept(errorMessage(respObj, status));
                }
            } catch (Exception e) {
                LOGGER.error("[WKG-Project] Fehler beim Senden des Projekt-Beitritts", e);
                onError.accept("Keine Verbindung zu Prisato Gaming. Bitte versuch es später nochmal.");
            }
        });
    }

    private static void applyProfile(WkgAccountData account, JsonObject data) {
        // Order matters: minecraftName falls back to the username set on the line before. Example:
        // data {"username":"Alex"} keeps the old userId, sets minecraftName to Alex, and sets
        // shards and weeklyMinutes to 0. An absent username becomes "Unknown".
        account.setUserId(getString(data, "userId", account.getUserId()));
        account.setUsername(getString(data, "username", "Unknown"));
        account.setMinecraftName(getString(data, "minecraftName", account.getUsername()));
        account.setShards(data.has("shards") && !data.get("shards").isJsonNull() ? data.get("shards").getAsLong() : 0);
        account.setWeeklyMinutes(data.has("weeklyMinutes") && !data.get("weeklyMinutes").isJsonNull() ? data.get("weeklyMinutes").getAsLong() : 0);
    }

    /**
     * A null object, a missing key and a JSON null all give the fallback, so a failed parseObject
     * result can be passed in directly.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        if (obj != null && obj.has(key)) {
            JsonElement el = obj.get(key);
            return (el == null || el.isJsonNull()) ? fallback : el.getAsString();
        }
        return fallback;
    }

    /**
     * Returns null for malformed JSON and for non-object bodies such as arrays, so callers only
     * need a null check.
     */
    private static JsonObject parseObject(String body) {
        try {
            JsonElement el = JsonParser.parseString(body);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prefers the error field over message; without either, a fixed user-facing text is returned.
     */
    private static String errorMessage(JsonObject respObj, int status) {
        String msg = getString(respObj, "error", null);
        if (msg == null) msg = getString(respObj, "message", null);
        return msg != null ? msg : "Das hat nicht geklappt. Bitte versuch es später nochmal.";
    }

    /**
     * Splits on & before decoding, so an encoded & or = inside a value survives. Only the first =
     * separates name and value. Parts with an empty name or no = are dropped, and a repeated name
     * keeps its last value. Example: code=a%2Bb&state=x&flag gives code a+b and state x.
     */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) return result;
        for (String param : rawQuery.split("&")) {
            int idx = param.indexOf('=');
            if (idx > 0) {
                result.put(
                        URLDecoder.decode(param.substring(0, idx), StandardCharsets.UTF_8),
                        URLDecoder.decode(param.substring(idx + 1), StandardCharsets.UTF_8)
                );
            }
        }
        return result;
    }

    private static String urlEncode(String value) {
        // Form encoding turns ':' and '/' in the redirect URI into %3A and %2F, while base64url
        // challenge and state values pass through unchanged.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * n random bytes become ceil(4n/3) base64url characters without padding: 32 bytes give 43
     * characters, and 16 bytes give 22.
     */
    private static String randomUrlSafe(int bytes) {
        byte[] buf = new byte[bytes];
        RANDOM.nextBytes(buf);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }
}
