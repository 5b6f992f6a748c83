/*
 * Stand-in for the mod's backend: the website API (setting website_url: OAuth login, /api/mod/*, /api/project/join,
 * /api/cosmetics/nametags, the web pages and images the mod links to) and the live API (setting live_api_url:
 * /api/presence and the chat REST calls plus the chat WebSocket /api/chat/ws), as listed in shared/api.md.
 * One server on localhost (default port 9002): a small front socket hands WebSocket upgrades of /api/chat/ws to a
 * Java-WebSocket server and everything else to a JDK HttpServer, both on internal loopback ports, so both live on the
 * one base URL the mod uses. State is in memory (BackendState), seeded from stubs/backend-seed.json.
 * Also the stand-in for the game's profile and session API (api.mojang.com /users/profiles/minecraft/{name},
 * sessionserver.mojang.com /session/minecraft/profile/{id}, and the skins they name), answered from the seed's users:
 * given a key store, the front socket is the game's https proxy (-Dhttps.proxyHost/-Dhttps.proxyPort) and its CONNECT
 * tunnels end at an internal JDK HttpsServer with that key store's certificate, which the game trusts.
 * Start alone: java -cp <classes and deps> standin.backend.BackendServer [port]   (seed: -Dstandin.seed=<file>,
 * key store: -Dstandin.keystore=<PKCS12 file, password changeit>)
 */
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class BackendServer {
    public static final int DEFAULT_PORT = 9002;
    private static final String WS_PATH = "/api/chat/ws";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    final BackendState state;
    private final ServerSocket front;
    private final HttpServer http;
    private final HttpsServer https;
    private final ChatSocketServer chat;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });

    private BackendServer(int port, Path seed, Path keyStore) throws Exception {
        state = new BackendState(JsonParser.parseString(Files.readString(seed)).getAsJsonObject());
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        https = keyStore != null ? HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0) : null;
        if (https != null) {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(keyStore.toFile(), KEY_STORE_PASSWORD), KEY_STORE_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::handle);
            https.setExecutor(pool);
            https.start();
        }
        chat = new ChatSocketServer();
        chat.start();
        if (!chat.started.await(10, TimeUnit.SECONDS)) throw new IOException("chat socket did not start");
        state.pusher = chat;
        Thread acceptor = new Thread(this::acceptLoop, "backend-front");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the backend on {@code port} (0: any free port), seeded from {@code seed} or, if null, the default seed. */
    public static BackendServer start(int port, Path seed) throws Exception {
        return start(port, seed, null);
    }

    /** Like {@link #start(int, Path)}, and serves the https tunnel with this key store (password changeit) if not null. */
    public static BackendServer start(int port, Path seed, Path keyStore) throws Exception {
        return new BackendServer(port, seed != null ? seed : defaultSeed(), keyStore);
    }

    public int port() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        if (https != null) https.stop(0);
        try {
            chat.stop(500);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        String keyStore = System.getProperty("standin.keystore");
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, null,
                keyStore != null && !keyStore.isBlank() ? Path.of(keyStore) : null);
        System.out.println("[backend] listening on http://localhost:" + server.port());
        Thread.currentThread().join();
    }

    /** System property standin.seed, else stubs/backend-seed.json under the working directory, else the project's. */
    static Path defaultSeed() throws Exception {
        String prop = System.getProperty("standin.seed");
        if (prop != null && !prop.isBlank()) return Path.of(prop);
        Path local = Path.of("stubs", "backend-seed.json");
        if (Files.isRegularFile(local)) return local;
        // target/classes -> project root
        Path classes = Path.of(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return classes.getParent().getParent().resolve("stubs").resolve("backend-seed.json");
    }

    // --- front: one port for HTTP, the chat WebSocket and the https tunnel --------------------------

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket s = front.accept();
                pool.execute(() -> route(s));
            } catch (IOException e) {
                if (front.isClosed()) return;
            }
        }
    }

    /** Reads the request head, then pipes the connection to the WebSocket server, the HttpServer or the HttpsServer. */
    private void route(Socket client) {
        try (client) {
            client.setSoTimeout(30_000); // for the request head only
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            String text = "";
            while (!text.contains("\r\n\r\n") && head.size() < 65536) {
                int n = in.read(buf);
                if (n < 0) return;
                head.write(buf, 0, n);
                text = head.toString(StandardCharsets.ISO_8859_1);
            }
            int end = text.indexOf("\r\n\r\n");
            if (end < 0) return;
            String[] lines = text.substring(0, end).split("\r\n");
            String[] first = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
            }
            if (first[0].equals("CONNECT") && https != null) {
                // https proxy: every tunnel ends at the HttpsServer, whose certificate names the profile and session hosts
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.setSoTimeout(0);
                pipe(client, text.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1), https.getAddress().getPort());
                return;
            }
            boolean upgrade = first.length > 1 && first[1].split("\\?")[0].equals(WS_PATH)
                    && "websocket".equalsIgnoreCase(headers.get("upgrade"));
            if (upgrade) {
                Fail refusal = state.socketRefusal(headers.get("authorization"));
                if (refusal != null) {
                    byte[] body = BackendState.obj("error", refusal.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
                    client.getOutputStream().write(("HTTP/1.1 " + refusal.status + " Refused\r\nContent-Type: application/json\r\n"
                            + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    client.getOutputStream().write(body);
                    return;
                }
            }
            byte[] bytes = head.toByteArray();
            if (!upgrade) {
                // One request per connection: the client must not reuse it for a later WebSocket upgrade.
                StringBuilder h = new StringBuilder();
                for (String line : lines) {
                    if (!line.regionMatches(true, 0, "Connection:", 0, 11)) h.append(line).append("\r\n");
                }
                h.append("Connection: close").append(text.substring(end));
                bytes = h.toString().getBytes(StandardCharsets.ISO_8859_1);
            }
            client.setSoTimeout(0);
            pipe(client, bytes, upgrade ? chat.getPort() : http.getAddress().getPort());
        } catch (IOException ignored) {
            // the peer went away
        }
    }

    private void pipe(Socket client, byte[] head, int port) throws IOException {
        try (Socket up = new Socket(InetAddress.getLoopbackAddress(), port)) {
            up.setTcpNoDelay(true);
            client.setTcpNoDelay(true);
            up.getOutputStream().write(head);
            pool.execute(() -> {
                try {
                    client.getInputStream().transferTo(up.getOutputStream());
                    up.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            up.getInputStream().transferTo(client.getOutputStream());
        }
    }

    // --- HTTP ------------------------------------------------------------------------------------------

    /** An answer: status, content type and body, or a redirect. */
    record Reply(int status, String type, byte[] body, String location) {
        static Reply json(int status, JsonObject o) {
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply html(int status, String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body><h1>"
                    + esc(title) + "</h1>" + body + "</body></html>";
            return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** A refused request: status and the text of {"error": ...}. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    /** One HTTP request as the handlers see it. */
    record Req(String method, String path, Map<String, String> query, JsonObject body, String auth, String base) {
        String q(String key) {
            return query.get(key);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = new JsonObject();
            if (!raw.isBlank()) {
                JsonElement el = JsonParser.parseString(raw);
                if (!el.isJsonObject()) throw new Fail(400, "Ungültiges JSON.");
                body = el.getAsJsonObject();
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                    body, ex.getRequestHeaders().getFirst("Authorization"), "http://" + (host != null ? host : "localhost:" + port()));
            reply = dispatch(req);
        } catch (Fail f) {
            reply = Reply.json(f.status, BackendState.obj("error", f.getMessage()));
        } catch (RuntimeException e) {
            reply = Reply.json(400, BackendState.obj("error", "Ungültige Anfrage: " + e.getMessage()));
        }
        ex.getResponseHeaders().set("Connection", "close");
        if (reply.location() != null) ex.getResponseHeaders().set("Location", reply.location());
        if (reply.type() != null) ex.getResponseHeaders().set("Content-Type", reply.type());
        byte[] bytes = reply.body() != null ? reply.body() : new byte[0];
        ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Reply dispatch(Req r) {
        String p = r.path();
        String[] seg = p.substring(1).split("/");
        boolean get = r.method().equals("GET");
        boolean post = r.method().equals("POST");
        BackendState s = state;
        // website: login
        if (get && p.equals("/oauth/authorize")) return s.authorize(r);
        if (post && p.equals("/api/oauth/token")) return ok(s.token(r.body()));
        // website: pages and images for the browser and the image loader
        if (get && p.equals("/shop")) return s.shopPage();
        if (get && seg.length == 2 && seg[0].equals("join")) return s.projectPage(seg[1], null);
        if (get && seg.length >= 4 && seg[0].equals("creator") && seg[1].equals("project") && seg[3].equals("events")
                && (seg.length == 4 || seg.length == 5 && seg[4].equals("new"))) {
            return s.projectPage(seg[2], seg.length == 5 ? "new" : "events");
        }
        if (get && seg.length == 3 && seg[0].equals("img") && seg[2].endsWith(".png")) return image(seg[1], seg[2], r.q("c"));
        if (get && p.equals("/api/cosmetics/nametags")) return ok(s.cosmetics());
        // profile and session API (api.mojang.com, sessionserver.mojang.com through the https tunnel); skins: /img/skin/
        if (get && seg.length == 4 && p.startsWith("/users/profiles/minecraft/")) return ok(s.gameProfile(seg[3]));
        if (get && seg.length == 4 && p.startsWith("/session/minecraft/profile/")) {
            return ok(s.gameSession(seg[3], "http://localhost:" + port()));
        }
        // stand-in only: play the other users
        if (post && p.equals("/stub/say")) return ok(s.stubSay(r.body()));
        if (post && p.equals("/stub/presence")) return ok(s.stubPresence(r.body()));
        if (post && p.equals("/stub/request")) return ok(s.stubRequest(r.body()));
        if (post && p.equals("/stub/socket")) return ok(s.stubSocket(r.body()));
        // everything below needs a valid token
        String me = s.user(r.auth());
        if (get && p.equals("/api/mod/me")) return ok(s.me(me));
        if (post && p.equals("/api/mod/logout")) return ok(s.logout(r.auth()));
        if (post && p.equals("/api/project/join")) return ok(s.joinProject(me, r.body()));
        if (get && p.equals("/api/mod/friends")) return ok(s.friends(me));
        if (post && p.equals("/api/mod/friends")) return ok(s.friendAction(me, r.body()));
        if (get && p.equals("/api/mod/shop")) return ok(s.shop(me));
        if (post && p.equals("/api/mod/shop")) return ok(s.shopAction(me, r.body()));
        if (get && p.equals("/api/mod/projects")) return ok(s.projects(me, r.base()));
        if (p.startsWith("/api/mod/projects/") && seg.length == 5 && seg[4].equals("events")) {
            if (get) return ok(s.events(me, seg[3], r.base()));
            if (post) return ok(s.eventAction(me, seg[3], r.body()));
        }
        if (get && seg.length == 4 && p.startsWith("/api/mod/projects/")) return ok(s.project(me, seg[3], r.base()));
        // live API
        if (post && p.equals("/api/presence")) return ok(s.presence(me, r.body()));
        if (get && p.equals("/api/chat/channels")) return ok(s.channels(me, r.base()));
        if (get && p.equals("/api/chat/conversations")) return ok(s.conversations(me));
        if (post && p.equals("/api/chat/groups")) return ok(s.createGroup(me, r.body()));
        if (post && seg.length == 5 && p.startsWith("/api/chat/groups/") && seg[4].equals("leave")) return ok(s.leaveGroup(me, seg[3]));
        if (post && p.equals("/api/chat/direct")) return ok(s.direct(me, r.body()));
        if (post && p.equals("/api/chat/send")) return ok(s.send(me, r.body().get("target"), r.body()));
        if (get && p.equals("/api/chat/messages")) return ok(s.messages(me, r.q("target"), r.q("after")));
        throw new Fail(404, "Nicht gefunden: " + r.method() + " " + p);
    }

    private static Reply ok(Object answer) {
        return answer instanceof Reply reply ? reply : Reply.json(200, (JsonObject) answer);
    }

    /**
     * A small PNG: a square (a wide strip for banners) in the colour the URL names, else one derived from the name. For a
     * skin the hat layer over the face, (40,8)-(47,15), is clear but for one white pixel at (40,8).
     */
    private static Reply image(String kind, String file, String colour) {
        String name = file.substring(0, file.length() - 4);
        int rgb;
        try {
            rgb = Integer.parseInt(colour, 16);
        } catch (RuntimeException e) {
            rgb = name.hashCode() & 0xFFFFFF;
        }
        boolean banner = kind.equals("banner");
        BufferedImage img = new BufferedImage(banner ? 256 : 64, banner ? 64 : 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb).darker());
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(rgb));
        g.fillRect(4, 4, img.getWidth() - 8, img.getHeight() - 8);
        if (kind.equals("skin")) {
            g.setBackground(new Color(0, true));
            g.clearRect(40, 8, 8, 8);
            img.setRGB(40, 8, 0xFFFFFFFF);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new Fail(500, e.getMessage());
        }
        return new Reply(200, "image/png", out.toByteArray(), null);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // --- chat WebSocket ----------------------------------------------------------------------------

    /** Java-WebSocket server behind the front: sends {"t":"ready"} on open, takes op frames, pushes messages. */
    final class ChatSocketServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        /** Open connections and the token each one authenticated with. */
        private final Map<WebSocket, String> tokens = new HashMap<>();

        ChatSocketServer() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setReuseAddr(true);
            setDaemon(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String auth = handshake.getFieldValue("Authorization");
            if (state.socketRefusal(auth) != null) {
                conn.close(1008, "refused");
                return;
            }
            synchronized (this) {
                tokens.put(conn, auth);
            }
            BackendState.log("chat socket opened for user " + state.tokenUser(auth));
            JsonObject ready = new JsonObject();
            ready.addProperty("t", "ready");
            conn.send(ready.toString());
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            String auth;
            synchronized (this) {
                auth = tokens.get(conn);
            }
            try {
                String me = state.user(auth);
                JsonObject op = JsonParser.parseString(message).getAsJsonObject();
                if (op.has("op") && "send".equals(op.get("op").getAsString())) state.send(me, op.get("target"), op);
            } catch (Fail | IllegalStateException | com.google.gson.JsonParseException e) {
                // A refused or malformed op frame is dropped; the socket protocol has no error frame.
                if (e instanceof Fail f && f.status == 401) conn.close(1008, "unauthorized");
            }
        }

        @Override
        public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
            tokens.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            // a broken connection ends in onClose
        }

        /** Sends a frame to every open connection of the given users. */
        synchronized void push(List<String> userIds, JsonObject frame) {
            for (Map.Entry<WebSocket, String> e : tokens.entrySet()) {
                String user = state.tokenUser(e.getValue());
                if (user != null && userIds.contains(user) && e.getKey().isOpen()) e.getKey().send(frame.toString());
            }
        }

        /** Closes the connections of one token, or all of them when it is null. */
        synchronized void closeAll(String auth) {
            for (WebSocket ws : new ArrayList<>(tokens.keySet())) {
                if (auth == null || auth.equals(tokens.get(ws))) ws.close(1001, "closed by the server");
            }
        }
    }
}
