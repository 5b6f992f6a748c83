/*
 * Stand-in for the mod's backend data: the in-memory state behind BackendServer (users, login codes and tokens,
 * friendships and requests, presence, projects, events, shop and balances, cosmetics catalog, chats and messages),
 * seeded from stubs/backend-seed.json, and the users' game profiles for the profile and session API stand-in. Every
 * answer is built from this state and the request; every action changes it.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.backend.BackendServer.Fail;
import standin.backend.BackendServer.Reply;
import standin.backend.BackendServer.Req;

/**
 * Keeps all data in memory, seeded once from a JSON object at construction, when seed times given
 * in minutes (onlineMinutesAgo, startsInMinutes) become absolute milliseconds from the clock at
 * that moment. Each request method returns a Gson object or a Reply, or throws Fail with a status;
 * most lock on the one instance. Only the profile and session answers imitate public services, and
 * they differ from the real ones in the ways noted where they are built.
 */
final class BackendState {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CODE_TTL_MS = 5 * 60_000L;
    private static final long TOKEN_TTL_MS = 30L * 24 * 3600_000L;

    BackendServer.ChatSocketServer pusher;

    private final String signedIn;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Set<String> friendships = new LinkedHashSet<>();   // "a|b" with a < b
    private final Set<String> requests = new LinkedHashSet<>();      // "from>to"
    private final Map<String, JsonObject> presence = new HashMap<>();
    private final Map<String, JsonObject> projects = new LinkedHashMap<>();
    private final Map<String, JsonObject> events = new LinkedHashMap<>();
    private final Map<String, JsonObject> nametags = new LinkedHashMap<>();
    private final Map<String, JsonObject> tags = new LinkedHashMap<>();
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final JsonObject shop;
    private final Map<String, JsonObject> chats = new LinkedHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> tokens = new HashMap<>();
    private boolean socketOpen = true;
    private long nextMessageId = 1;
    private int nextChatId = 1;

    /** A login code (with its challenge) or an access token. */
    private record Grant(String userId, String challenge, long expiresAt) {
    }

    BackendState(JsonObject seed) {
        long now = System.currentTimeMillis();
        signedIn = seed.get("signedIn").getAsString();
        for (JsonElement u : seed.getAsJsonArray("users")) users.put(str(u, "id"), u.getAsJsonObject());
        for (JsonElement f : seed.getAsJsonArray("friendships")) {
            friendships.add(pair(f.getAsJsonArray().get(0).getAsString(), f.getAsJsonArray().get(1).getAsString()));
        }
        for (JsonElement r : seed.getAsJsonArray("requests")) requests.add(str(r, "from") + ">" + str(r, "to"));
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("presence").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject().deepCopy();
            p.addProperty("onlineSince", now - p.remove("onlineMinutesAgo").getAsLong() * 60_000L);
            presence.put(e.getKey(), p);
        }
        for (JsonElement p : seed.getAsJsonArray("projects")) projects.put(str(p, "id"), p.getAsJsonObject());
        for (JsonElement el : seed.getAsJsonArray("events")) {
            JsonObject e = el.getAsJsonObject();
            e.addProperty("startsAt", now + e.remove("startsInMinutes").getAsLong() * 60_000L);
            events.put(str(e, "id"), e);
        }
        JsonObject cosmetics = seed.getAsJsonObject("cosmetics");
        for (JsonElement n : cosmetics.getAsJsonArray("nametags")) nametags.put(str(n, "id"), n.getAsJsonObject());
        for (JsonElement t : cosmetics.getAsJsonArray("tags")) tags.put(str(t, "id"), t.getAsJsonObject());
        shop = seed.getAsJsonObject("shop");
        for (JsonElement i : shop.getAsJsonArray("items")) items.put(str(i, "id"), i.getAsJsonObject());
        for (JsonElement c : seed.getAsJsonArray("chats")) {
            chats.put(str(c, "id"), c.getAsJsonObject());
        }
        for (JsonElement m : seed.getAsJsonArray("messages")) {
            store(str(m, "sender"), m.getAsJsonObject().getAsJsonObject("target"), str(m, "text"));
        }
    }

    // --- helpers ---------------------------------------------------------------------------------------

    /** {key: value}, value a JsonElement or a string. */
    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement el) o.add(key, el);
        else o.addProperty(key, (String) value);
        return o;
    }

    private static JsonObject message(String text) {
        return obj("message", text);
    }

    private static JsonObject data(String key, JsonElement value) {
        return obj("data", obj(key, value));
    }

    /** Copies the given keys from one object to another, a missing one as null. */
    private static JsonObject copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) to.add(key, from.has(key) ? from.get(key) : JsonNull.INSTANCE);
        return to;
    }

    private static String str(JsonElement o, String key) {
        JsonElement el = o.getAsJsonObject().get(key);
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() ? 0 : el.getAsLong();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && !el.isJsonNull() && el.getAsBoolean();
    }

    /** The array under key, created empty when missing, so it can be changed in place. */
    private static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static boolean contains(JsonArray a, String value) {
        for (JsonElement el : a) if (!el.isJsonNull() && el.getAsString().equals(value)) return true;
        return false;
    }

    private static void remove(JsonArray a, String value) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsString().equals(value)) a.remove(i);
    }

    private static String need(JsonObject body, String key) {
        String v = body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
        if (v == null || v.isBlank()) throw new Fail(400, "Feld fehlt: " + key);
        return v.trim();
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static String random() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** What the backend sees, for the person trying the mod (and tests): one line on standard output. */
    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private String name(String userId) {
        return str(users.get(userId), "minecraftName");
    }

    /** The id of a user named by id, minecraftName or username (case-insensitive). */
    private String find(String key) {
        if (users.containsKey(key)) return key;
        for (JsonObject u : users.values()) {
            if (key.equalsIgnoreCase(str(u, "minecraftName")) || key.equalsIgnoreCase(str(u, "username"))) return str(u, "id");
        }
        throw new Fail(404, "Spieler nicht gefunden: " + key);
    }

    private JsonObject person(String userId) {
        return copy(users.get(userId), obj("userId", userId), "username", "minecraftName");
    }

    private JsonObject project(String id) {
        JsonObject p = projects.get(id);
        if (p == null) throw new Fail(404, "Projekt nicht gefunden: " + id);
        return p;
    }

    private static String img(String base, String kind, String id, String colour) {
        return base + "/img/" + kind + "/" + enc(id) + ".png" + (colour != null ? "?c=" + colour : "");
    }

    // --- login ------------------------------------------------------------------------------------------

    /** The browser is signed in as the seed's user: a code bound to the challenge, sent back to redirect_uri with state. */
    synchronized Reply authorize(Req r) {
        String redirect = r.q("redirect_uri");
        String challenge = r.q("code_challenge");
        String problem = challenge == null || challenge.isBlank() ? "code_challenge fehlt."
                : !"S256".equals(r.q("code_challenge_method")) ? "Nur code_challenge_method=S256 wird unterstützt."
                : null;
        if (problem != null) return Reply.html(400, "Anmeldung abgelehnt", "<p>" + BackendServer.esc(problem) + "</p>");
        String code = random();
        codes.put(code, new Grant(signedIn, challenge, System.currentTimeMillis() + CODE_TTL_MS));
        String state = r.q("state");
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (state != null ? "&state=" + enc(state) : "");
        return new Reply(302, null, null, location);
    }

    /** Exchanges a code once, only for the verifier whose S256 hash is the code's challenge. */
    synchronized JsonObject token(JsonObject body) {
        Grant c = codes.remove(need(body, "code"));
        if (c == null || c.expiresAt() < System.currentTimeMillis()) throw new Fail(400, "Ungültiger oder abgelaufener Code.");
        String hash;
        try {
            hash = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(need(body, "code_verifier").getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new Fail(500, e.toString());
        }
        if (!hash.equals(c.challenge())) throw new Fail(400, "PKCE-Prüfung fehlgeschlagen.");
        String token = random();
        Grant t = new Grant(c.userId(), null, System.currentTimeMillis() + TOKEN_TTL_MS);
        tokens.put(token, t);
        log("login: token issued for " + name(t.userId()));
        JsonObject d = profile(t.userId());
        d.addProperty("accessToken", token);
        d.addProperty("expiresAt", t.expiresAt());
        d.addProperty("clientType", "mod");
        return obj("data", d);
    }

    /** The user of a "Bearer <token>" header, or null for a missing, unknown, expired or revoked token. */
    synchronized String tokenUser(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Grant t = tokens.get(auth.substring(7).trim());
        return t == null || t.expiresAt() < System.currentTimeMillis() ? null : t.userId();
    }

    String user(String auth) {
        String user = tokenUser(auth);
        if (user == null) throw new Fail(401, auth == null ? "Nicht angemeldet." : "Ungültiger oder widerrufener Token.");
        return user;
    }

    synchronized Fail socketRefusal(String auth) {
        if (!socketOpen) return new Fail(503, "Chat-Socket ist geschlossen.");
        return tokenUser(auth) == null ? new Fail(401, "Nicht angemeldet.") : null;
    }

    synchronized JsonObject logout(String auth) {
        log("logout: token of " + name(tokenUser(auth)) + " revoked");
        tokens.remove(auth.substring(7).trim());
        pusher.closeAll(auth);
        return message("Abgemeldet.");
    }

    private JsonObject profile(String userId) {
        return copy(users.get(userId), person(userId), "shards", "weeklyMinutes");
    }

    synchronized JsonObject me(String me) {
        return obj("data", profile(me));
    }

    // --- friends and presence ---------------------------------------------------------------------------

    synchronized JsonObject friends(String me) {
        JsonArray friends = new JsonArray();
        JsonArray incoming = new JsonArray();
        JsonArray outgoing = new JsonArray();
        for (String id : users.keySet()) {
            if (id.equals(me)) continue;
            if (friendships.contains(pair(me, id))) {
                // An offline friend shows no activity, time or server.
                JsonObject p = presence.getOrDefault(id, obj("status", "offline"));
                if ("offline".equals(str(p, "status"))) p = obj("status", "offline");
                JsonObject f = copy(p, person(id), "status", "activity", "onlineSince", "server");
                friends.add(copy(users.get(id), f, "activeNameTagId", "activeTagId"));
            }
        }
        // Requests in the order they were sent: the newest last.
        for (String r : requests) {
            String[] fromTo = r.split(">");
            if (fromTo[1].equals(me)) incoming.add(person(fromTo[0]));
            if (fromTo[0].equals(me)) outgoing.add(person(fromTo[1]));
        }
        JsonObject d = obj("friends", friends);
        d.add("incoming", incoming);
        d.add("outgoing", outgoing);
        return obj("data", d);
    }

    synchronized JsonObject friendAction(String me, JsonObject body) {
        String action = need(body, "action");
        if (action.equals("request")) return request(me, need(body, "name"));
        String other = need(body, "userId");
        if (!users.containsKey(other)) throw new Fail(404, "Spieler nicht gefunden.");
        switch (action) {
            case "accept" -> {
                if (!requests.remove(other + ">" + me)) throw new Fail(404, "Keine Anfrage von " + name(other) + ".");
                friendships.add(pair(me, other));
                return message("Du bist jetzt mit " + name(other) + " befreundet.");
            }
            case "decline" -> {
                if (!requests.remove(other + ">" + me) && !requests.remove(me + ">" + other)) {
                    throw new Fail(404, "Keine Anfrage mit " + name(other) + ".");
                }
                return message("Anfrage mit " + name(other) + " entfernt.");
            }
            case "remove" -> {
                if (!friendships.remove(pair(me, other)) && !requests.remove(me + ">" + other)) {
                    throw new Fail(404, name(other) + " ist nicht in deiner Freundesliste.");
                }
                return message(name(other) + " wurde entfernt.");
            }
            default -> throw new Fail(400, "Unbekannte Aktion: " + action);
        }
    }

    private JsonObject request(String from, String name) {
        if (name.length() < 3) throw new Fail(400, "Der Name ist zu kurz.");
        String to = find(name);
        if (to.equals(from)) throw new Fail(400, "Du kannst dir nicht selbst eine Anfrage schicken.");
        if (friendships.contains(pair(from, to))) throw new Fail(409, "Ihr seid bereits befreundet.");
        if (requests.contains(from + ">" + to)) throw new Fail(409, "Anfrage an " + name(to) + " wurde bereits gesendet.");
        if (requests.remove(to + ">" + from)) {
            friendships.add(pair(from, to));
            return message("Du bist jetzt mit " + name(to) + " befreundet.");
        }
        requests.add(from + ">" + to);
        return message("Anfrage an " + name(to) + " gesendet.");
    }

    /** Keeps the presence; onlineSince starts when a user comes online; server only while shared (sent). */
    synchronized JsonObject presence(String me, JsonObject body) {
        String status = need(body, "status");
        if (!List.of("online", "afk", "offline").contains(status)) throw new Fail(400, "Unbekannter Status: " + status);
        JsonObject old = presence.get(me);
        JsonObject p = copy(body, new JsonObject(), "status", "locationType", "locationId", "activity", "server");
        boolean wasOn = old != null && !"offline".equals(str(old, "status"));
        p.addProperty("onlineSince", status.equals("offline") ? 0 : wasOn ? num(old, "onlineSince") : System.currentTimeMillis());
        presence.put(me, p);
        log("presence " + name(me) + ": " + status + " " + str(p, "locationType") + (str(p, "locationId") != null ? " " + str(p, "locationId") : "")
                + " \"" + str(p, "activity") + "\"" + (str(p, "server") != null ? " server " + str(p, "server") : ""));
        return message("ok");
    }

    // --- projects and events ----------------------------------------------------------------------------

    private JsonObject projectJson(String me, JsonObject p, String base) {
        JsonObject o = copy(p, new JsonObject(), "id", "name", "description", "serverAddress");
        o.addProperty("iconUrl", img(base, "project", str(p, "id"), str(p, "color")));
        o.addProperty("memberCount", arr(p, "members").size());
        o.addProperty("ownerName", name(str(p, "owner")));
        o.addProperty("owner", me.equals(str(p, "owner")));
        o.addProperty("member", contains(arr(p, "members"), me));
        return o;
    }

    synchronized JsonObject projects(String me, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject p : projects.values()) list.add(projectJson(me, p, base));
        return data("projects", list);
    }

    synchronized JsonObject project(String me, String id, String base) {
        JsonObject p = project(id);
        JsonObject o = projectJson(me, p, base);
        copy(p, o, "rules", "pagePath");
        JsonObject stats = p.has("stats") ? p.getAsJsonObject("stats") : new JsonObject();
        o.add("stats", stats.has(me) ? stats.get(me) : JsonNull.INSTANCE);
        return obj("data", o);
    }

    synchronized JsonObject joinProject(String me, JsonObject body) {
        JsonObject p = project(need(body, "projectId"));
        if (contains(arr(p, "members"), me)) throw new Fail(409, "Du bist bereits Mitglied von " + str(p, "name") + ".");
        arr(p, "members").add(me);
        return message("Du bist jetzt Mitglied von " + str(p, "name") + "!");
    }

    synchronized JsonObject events(String me, String projectId, String base) {
        JsonObject p = project(projectId);
        JsonArray list = new JsonArray();
        events.values().stream().filter(e -> projectId.equals(str(e, "project")))
                .sorted((a, b) -> Long.compare(num(a, "startsAt"), num(b, "startsAt"))).forEach(e -> {
                    JsonObject o = copy(e, new JsonObject(), "id", "title", "summary", "description", "category", "startsAt", "location",
                            "organizer", "official", "pending", "maxParticipants", "prizes");
                    o.addProperty("bannerUrl", e.has("banner") ? img(base, "banner", str(e, "id"), str(e, "banner")) : null);
                    o.addProperty("participants", arr(e, "participants").size());
                    o.addProperty("joined", contains(arr(e, "participants"), me));
                    long total = 0;
                    for (JsonElement prize : arr(e, "prizes")) total += prize.getAsLong();
                    o.addProperty("prizeTotal", total);
                    list.add(o);
                });
        JsonObject d = new JsonObject();
        d.add("events", list);
        d.addProperty("canCreate", me.equals(str(p, "owner")));
        d.addProperty("serverTime", System.currentTimeMillis());
        return obj("data", d);
    }

    synchronized JsonObject eventAction(String me, String projectId, JsonObject body) {
        project(projectId);
        JsonObject e = events.get(need(body, "eventId"));
        if (e == null || !projectId.equals(str(e, "project"))) throw new Fail(404, "Event nicht gefunden.");
        JsonArray participants = arr(e, "participants");
        String title = str(e, "title");
        if (bool(e, "pending")) throw new Fail(409, title + " wartet noch auf Freigabe.");
        if (num(e, "startsAt") <= System.currentTimeMillis()) throw new Fail(409, title + " hat schon begonnen.");
        if (!body.has("join") || body.get("join").getAsBoolean()) {
            if (contains(participants, me)) throw new Fail(409, "Du bist bereits bei " + title + " angemeldet.");
            if (e.has("maxParticipants") && !e.get("maxParticipants").isJsonNull()
                    && participants.size() >= e.get("maxParticipants").getAsInt()) {
                throw new Fail(409, title + " ist voll.");
            }
            participants.add(me);
            return message("Du bist bei " + title + " angemeldet.");
        }
        if (!contains(participants, me)) throw new Fail(409, "Du bist bei " + title + " nicht angemeldet.");
        remove(participants, me);
        return message("Du bist von " + title + " abgemeldet.");
    }

    // --- cosmetics and shop -----------------------------------------------------------------------------

    synchronized JsonObject cosmetics() {
        JsonObject d = new JsonObject();
        d.add("nametags", catalog(nametags, "id", "name", "colors", "animation", "glow", "rarity", "event"));
        d.add("tags", catalog(tags, "id", "name", "color", "style", "rarity", "event"));
        return obj("data", d);
    }

    private static JsonArray catalog(Map<String, JsonObject> entries, String... keys) {
        JsonArray list = new JsonArray();
        for (JsonObject n : entries.values()) {
            JsonObject o = copy(n, new JsonObject(), keys);
            o.addProperty("calendarOnly", bool(n, "calendarOnly"));
            list.add(o);
        }
        return list;
    }

    private boolean owns(JsonObject u, JsonObject item) {
        String id = str(item, "id");
        return switch (str(item, "type")) {
            case "tag" -> contains(arr(u, "ownedTagIds"), id);
            case "nametag" -> contains(arr(u, "ownedNameTagIds"), id);
            case "effect" -> contains(arr(u, "ownedEffects"), id);
            default -> arr(item, "items").asList().stream().allMatch(part ->
                    contains(arr(u, "ownedTagIds"), part.getAsString()) || contains(arr(u, "ownedNameTagIds"), part.getAsString()));
        };
    }

    /** A shop item with the catalog's looks filled in and the user's owned flag. */
    private JsonObject itemJson(JsonObject u, JsonObject item) {
        JsonObject o = item.deepCopy();
        JsonObject look = "tag".equals(str(item, "type")) ? tags.get(str(item, "id")) : nametags.get(str(item, "id"));
        if (look != null) {
            for (String key : List.of("name", "color", "colors", "animation", "glow", "rarity")) {
                if (!o.has(key) && look.has(key)) o.add(key, look.get(key));
            }
        }
        if (o.has("items")) {
            JsonArray names = new JsonArray();
            for (JsonElement part : arr(item, "items")) {
                JsonObject n = tags.containsKey(part.getAsString()) ? tags.get(part.getAsString()) : nametags.get(part.getAsString());
                names.add(n != null ? str(n, "name") : part.getAsString());
            }
            o.add("items", names);
        }
        if (o.has("kind")) {
            for (JsonElement t : shop.getAsJsonArray("effectTypes")) {
                if (str(t, "id").equals(str(o, "kind"))) o.addProperty("kindLabel", str(t, "label"));
            }
        }
        o.addProperty("owned", owns(u, item));
        o.addProperty("community", bool(item, "community"));
        return o;
    }

    synchronized JsonObject shop(String me) {
        JsonObject u = users.get(me);
        JsonArray categories = new JsonArray();
        for (JsonElement c : shop.getAsJsonArray("categories")) {
            JsonObject cat = copy(c.getAsJsonObject(), new JsonObject(), "id", "label");
            JsonArray list = new JsonArray();
            for (JsonElement id : c.getAsJsonObject().getAsJsonArray("items")) list.add(itemJson(u, items.get(id.getAsString())));
            cat.add("items", list);
            categories.add(cat);
        }
        JsonArray ownedEffects = new JsonArray();
        for (JsonElement id : arr(u, "ownedEffects")) ownedEffects.add(itemJson(u, items.get(id.getAsString())));
        JsonObject d = new JsonObject();
        d.addProperty("shards", num(u, "shards"));
        d.addProperty("candy", num(u, "candy"));
        d.addProperty("activeTagId", str(u, "activeTagId"));
        d.addProperty("activeNameTagId", str(u, "activeNameTagId"));
        d.addProperty("communityAccess", bool(u, "communityAccess"));
        d.add("categories", categories);
        d.add("ownedTagIds", arr(u, "ownedTagIds"));
        d.add("ownedNameTagIds", arr(u, "ownedNameTagIds"));
        d.add("ownedEffects", ownedEffects);
        d.add("activeEffects", u.has("activeEffects") ? u.get("activeEffects") : new JsonObject());
        d.add("effectTypes", shop.get("effectTypes"));
        // The weekly offer changes next Monday; the mod shows "ab Montag, <this>".
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        d.addProperty("weeklyNextChange", monday.format(DateTimeFormatter.ofPattern("dd.MM.")) + " " + str(shop, "weeklyNextChange"));
        return obj("data", d);
    }

    synchronized JsonObject shopAction(String me, JsonObject body) {
        JsonObject u = users.get(me);
        String action = need(body, "action");
        String itemId = body.has("itemId") && !body.get("itemId").isJsonNull() ? body.get("itemId").getAsString() : null;
        JsonObject item = itemId != null ? items.get(itemId) : null;
        if (itemId != null && item == null && !action.equals("equip")) throw new Fail(404, "Unbekannter Artikel: " + itemId);
        switch (action) {
            case "buy", "buyEffect" -> {
                if (item == null) throw new Fail(400, "Feld fehlt: itemId");
                boolean effect = "effect".equals(str(item, "type"));
                if (effect != action.equals("buyEffect")) throw new Fail(400, effect ? "Effekte mit buyEffect kaufen." : "Nur Effekte mit buyEffect kaufen.");
                if (owns(u, item)) throw new Fail(409, "Du besitzt " + str(itemJson(u, item), "name") + " bereits.");
                if (bool(item, "community") && !bool(u, "communityAccess")) throw new Fail(403, "Nur für Community-Mitglieder.");
                boolean candy = effect && "candy".equals(str(body, "currency"));
                if (effect && !candy && !"shards".equals(str(body, "currency"))) throw new Fail(400, "Unbekannte Währung.");
                long price = candy ? (item.has("candyPrice") ? num(item, "candyPrice") : -1) : num(item, "price");
                if (price < 0) throw new Fail(400, "Nicht mit Candy kaufbar.");
                String balance = candy ? "candy" : "shards";
                if (num(u, balance) < price) {
                    throw new Fail(402, "Nicht genug " + (candy ? "Candy" : "Shards") + " (" + num(u, balance) + "/" + price + ").");
                }
                u.addProperty(balance, num(u, balance) - price);
                switch (str(item, "type")) {
                    case "tag" -> arr(u, "ownedTagIds").add(itemId);
                    case "nametag" -> arr(u, "ownedNameTagIds").add(itemId);
                    case "effect" -> arr(u, "ownedEffects").add(itemId);
                    default -> {
                        for (JsonElement part : arr(item, "items")) {
                            JsonArray owned = arr(u, tags.containsKey(part.getAsString()) ? "ownedTagIds" : "ownedNameTagIds");
                            if (!contains(owned, part.getAsString())) owned.add(part);
                        }
                    }
                }
                return message("Gekauft: " + str(itemJson(u, item), "name") + " für " + price + (candy ? " Candy." : " Shards."));
            }
            case "equip" -> {
                String kind = need(body, "kind");
                String field = switch (kind) {
                    case "tag" -> "activeTagId";
                    case "nametag" -> "activeNameTagId";
                    default -> throw new Fail(400, "Unbekannte Art: " + kind);
                };
                if (itemId != null && !contains(arr(u, kind.equals("tag") ? "ownedTagIds" : "ownedNameTagIds"), itemId)) {
                    throw new Fail(403, "Das besitzt du nicht.");
                }
                u.addProperty(field, itemId);
                return message(itemId != null ? "Angelegt." : "Abgelegt.");
            }
            case "equipEffect" -> {
                String kind = need(body, "kind");
                if (!u.has("activeEffects")) u.add("activeEffects", new JsonObject());
                if (itemId == null) {
                    u.getAsJsonObject("activeEffects").remove(kind);
                    return message("Effekt abgelegt.");
                }
                if (!contains(arr(u, "ownedEffects"), itemId)) throw new Fail(403, "Diesen Effekt besitzt du nicht.");
                if (!kind.equals(str(item, "kind"))) throw new Fail(400, "Der Effekt passt nicht zu " + kind + ".");
                u.getAsJsonObject("activeEffects").addProperty(kind, itemId);
                return message("Effekt angelegt.");
            }
            default -> throw new Fail(400, "Unbekannte Aktion: " + action);
        }
    }

    // --- chat -------------------------------------------------------------------------------------------

    /** "channel:<projectId>:<key>" or "conversation:<chatId>"; refuses unknown targets. */
    private String key(JsonElement target) {
        if (target == null || !target.isJsonObject()) throw new Fail(400, "Feld fehlt: target");
        JsonObject t = target.getAsJsonObject();
        if ("channel".equals(str(t, "type"))) {
            JsonObject p = project(need(t, "projectId"));
            String key = need(t, "key");
            boolean known = false;
            for (JsonElement c : arr(p, "channels")) known |= key.equals(str(c, "key"));
            if (!known) throw new Fail(404, "Kanal nicht gefunden: " + key);
            return "channel:" + str(p, "id") + ":" + key;
        }
        if ("conversation".equals(str(t, "type"))) {
            String id = need(t, "chatId");
            if (!chats.containsKey(id)) throw new Fail(404, "Chat nicht gefunden: " + id);
            return "conversation:" + id;
        }
        throw new Fail(400, "Unbekanntes Ziel.");
    }

    /** Who reads a target: the chat's members, or for a project channel the project's members. */
    private JsonArray members(String key) {
        String[] k = key.split(":");
        return k[0].equals("channel") ? arr(projects.get(k[1]), "members") : arr(chats.get(k[1]), "members");
    }

    private JsonObject store(String sender, JsonElement target, String text) {
        String key = key(target);
        if (!contains(members(key), sender)) throw new Fail(403, "Du bist kein Mitglied dieses Chats.");
        JsonObject m = new JsonObject();
        m.addProperty("id", nextMessageId++);
        m.addProperty("key", key);
        m.add("target", copy(target.getAsJsonObject(), new JsonObject(),
                key.startsWith("channel") ? new String[] {"type", "projectId", "key"} : new String[] {"type", "chatId"}));
        m.addProperty("senderId", sender);
        m.addProperty("sender", name(sender));
        m.addProperty("text", text);
        m.addProperty("at", System.currentTimeMillis());
        messages.add(m);
        return m;
    }

    private static JsonObject messageJson(JsonObject m) {
        return copy(m, new JsonObject(), "id", "sender", "text", "at");
    }

    /** Stores a message and pushes it over the socket to every member of its target. */
    synchronized JsonObject send(String me, JsonElement target, JsonObject body) {
        String text = need(body, "text");
        JsonObject m = store(me, target, text);
        log("chat " + str(m, "key") + " #" + num(m, "id") + " <" + name(me) + "> " + text);
        JsonObject frame = messageJson(m);
        frame.addProperty("t", "message");
        frame.add("target", m.get("target"));
        pusher.push(members(str(m, "key")).asList().stream().map(JsonElement::getAsString).toList(), frame);
        return message("Gesendet.");
    }

    /**
     * Polling: target is the JSON target object, URL-encoded, e.g.
     * {@code target=%7B%22type%22%3A%22conversation%22%2C%22chatId%22%3A%22c1%22%7D&after=3}; after defaults to 0.
     */
    synchronized JsonObject messages(String me, String target, String after) {
        if (target == null) throw new Fail(400, "Feld fehlt: target");
        String key = key(JsonParser.parseString(target));
        if (!contains(members(key), me)) throw new Fail(403, "Du bist kein Mitglied dieses Chats.");
        long from = after == null || after.isBlank() ? 0 : Long.parseLong(after.trim());
        JsonArray list = new JsonArray();
        for (JsonObject m : messages) if (str(m, "key").equals(key) && num(m, "id") > from) list.add(messageJson(m));
        return data("messages", list);
    }

    synchronized JsonObject channels(String me, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject p : projects.values()) {
            if (!contains(arr(p, "members"), me)) continue;
            JsonObject o = copy(p, new JsonObject(), "id", "name", "channels");
            o.addProperty("iconUrl", img(base, "project", str(p, "id"), str(p, "color")));
            list.add(o);
        }
        return data("projects", list);
    }

    /** A conversation as the given user sees it: a direct chat is named after the other member. */
    private JsonObject conversation(String me, JsonObject c) {
        JsonObject o = new JsonObject();
        o.add("id", c.get("id"));
        boolean group = bool(c, "group");
        String name = str(c, "name");
        JsonArray members = new JsonArray();
        for (JsonElement id : arr(c, "members")) {
            members.add(name(id.getAsString()));
            if (!group && !id.getAsString().equals(me)) name = name(id.getAsString());
        }
        o.addProperty("name", name);
        o.addProperty("group", group);
        o.add("members", members);
        JsonObject last = null;
        for (JsonObject m : messages) if (str(m, "key").equals("conversation:" + str(c, "id"))) last = m;
        o.addProperty("lastText", last != null ? str(last, "text") : null);
        o.addProperty("lastSender", last != null ? str(last, "sender") : null);
        return o;
    }

    synchronized JsonObject conversations(String me) {
        JsonArray list = new JsonArray();
        for (JsonObject c : chats.values()) if (contains(arr(c, "members"), me)) list.add(conversation(me, c));
        return data("conversations", list);
    }

    private JsonObject newChat(String name, boolean group, JsonArray members) {
        JsonObject c = new JsonObject();
        String id;
        do id = "c" + nextChatId++; while (chats.containsKey(id));
        c.addProperty("id", id);
        c.addProperty("name", name);
        c.addProperty("group", group);
        c.add("members", members);
        chats.put(str(c, "id"), c);
        return c;
    }

    synchronized JsonObject createGroup(String me, JsonObject body) {
        String name = need(body, "name");
        JsonArray members = new JsonArray();
        members.add(me);
        for (JsonElement id : arr(body, "members")) {
            String userId = find(id.getAsString());
            if (!contains(members, userId)) members.add(userId);
        }
        log("group " + name + " created by " + name(me) + " with " + members);
        return data("conversation", conversation(me, newChat(name, true, members)));
    }

    synchronized JsonObject leaveGroup(String me, String id) {
        JsonObject c = chats.get(id);
        if (c == null || !bool(c, "group") || !contains(arr(c, "members"), me)) throw new Fail(404, "Gruppe nicht gefunden.");
        remove(arr(c, "members"), me);
        if (arr(c, "members").isEmpty()) chats.remove(id);
        return message("Du hast " + str(c, "name") + " verlassen.");
    }

    synchronized JsonObject direct(String me, JsonObject body) {
        String other = find(need(body, "userId"));
        if (other.equals(me)) throw new Fail(400, "Das bist du selbst.");
        if (!friendships.contains(pair(me, other))) throw new Fail(403, "Ihr seid nicht befreundet.");
        for (JsonObject c : chats.values()) {
            JsonArray m = arr(c, "members");
            if (!bool(c, "group") && m.size() == 2 && contains(m, me) && contains(m, other)) return data("conversation", conversation(me, c));
        }
        JsonArray members = new JsonArray();
        members.add(me);
        members.add(other);
        return data("conversation", conversation(me, newChat(null, false, members)));
    }

    // --- profile and session API (the game's api.mojang.com and sessionserver.mojang.com) -------------------

    /** The profile id of a user: the name-based UUID of the Minecraft name, without dashes. */
    private static String profileId(String minecraftName) {
        // The real profile API returns the UUID stored for the account, which does not change with
        // its name. Here the id is a name-based UUID computed from the name's bytes alone, so
        // renaming a seed user changes its id. It also differs from the game's offline-mode id,
        // which is hashed from "OfflinePlayer:" followed by the name.
        return UUID.nameUUIDFromBytes(minecraftName.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** {id, name} of the user with this Minecraft name (any case). */
    synchronized JsonObject gameProfile(String name) {
        for (JsonObject u : users.values()) {
            String minecraftName = str(u, "minecraftName");
            if (name.equalsIgnoreCase(minecraftName)) {
                JsonObject profile = obj("id", profileId(minecraftName));
                profile.addProperty("name", minecraftName);
                return profile;
            }
        }
        throw new Fail(404, "Spieler nicht gefunden: " + name);
    }

    /** The profile with this id and its textures property (Base64 JSON) naming the skin image at base. */
    synchronized JsonObject gameSession(String id, String base) {
        for (JsonObject u : users.values()) {
            String minecraftName = str(u, "minecraftName");
            if (minecraftName != null && profileId(minecraftName).equals(id)) {
                // The decoded textures value here holds only textures.SKIN.url. The real session
                // server's value also carries timestamp, profileId and profileName. No signature
                // is ever added to the property and any unsigned query is ignored, while the real
                // server signs the property when asked with unsigned=false.
                JsonObject textures = obj("textures", obj("SKIN", obj("url", img(base, "skin", minecraftName, null))));
                JsonObject property = obj("name", "textures");
                property.addProperty("value", Base64.getEncoder().encodeToString(textures.toString().getBytes(StandardCharsets.UTF_8)));
                JsonArray properties = new JsonArray();
                properties.add(property);
                JsonObject profile = gameProfile(minecraftName);
                profile.add("properties", properties);
                return profile;
            }
        }
        throw new Fail(404, "Profil nicht gefunden: " + id);
    }

    // --- stand-in only: play the other users ------------------------------------------------------------

    synchronized JsonObject stubSay(JsonObject body) {
        JsonElement target = body.get("target");
        if (target != null && target.isJsonPrimitive()) target = JsonParser.parseString(target.getAsString());
        return send(find(need(body, "from")), target, body);
    }

    synchronized JsonObject stubPresence(JsonObject body) {
        String user = find(need(body, "user"));
        if (!body.has("locationType")) body.addProperty("locationType", body.has("server") ? "server" : "main_menu");
        return presence(user, body);
    }

    synchronized JsonObject stubRequest(JsonObject body) {
        return request(find(need(body, "from")), need(body, "to"));
    }

    synchronized JsonObject stubSocket(JsonObject body) {
        socketOpen = !body.has("open") || body.get("open").getAsBoolean();
        if (!socketOpen) pusher.closeAll(null);
        return message(socketOpen ? "Chat-Socket offen." : "Chat-Socket geschlossen.");
    }

    // --- pages ------------------------------------------------------------------------------------------

    synchronized Reply shopPage() {
        StringBuilder b = new StringBuilder("<p>Angemeldet als ").append(BackendServer.esc(name(signedIn))).append("</p><ul>");
        for (JsonObject i : items.values()) {
            b.append("<li>").append(BackendServer.esc(str(itemJson(users.get(signedIn), i), "name")))
                    .append(" – ").append(num(i, "price")).append(" Shards</li>");
        }
        return Reply.html(200, "WKG Shop", b.append("</ul>").toString());
    }

    synchronized Reply projectPage(String id, String which) {
        JsonObject p = projects.get(id);
        if (p == null) return Reply.html(404, "Projekt nicht gefunden", "<p>" + BackendServer.esc(id) + "</p>");
        String name = str(p, "name");
        if (which == null) {
            return Reply.html(200, "Projekt " + name, "<p>" + BackendServer.esc(str(p, "description")) + "</p><p>Server: "
                    + BackendServer.esc(str(p, "serverAddress")) + "</p>");
        }
        if (which.equals("new")) {
            if (!signedIn.equals(str(p, "owner"))) return Reply.html(403, "Keine Berechtigung", "<p>Nur der Besitzer erstellt Events.</p>");
            return Reply.html(200, "Neues Event für " + name, "<form><input name='title'></form>");
        }
        StringBuilder b = new StringBuilder("<ul>");
        for (JsonObject e : events.values()) {
            if (id.equals(str(e, "project"))) b.append("<li>").append(BackendServer.esc(str(e, "title"))).append("</li>");
        }
        return Reply.html(200, "Events von " + name, b.append("</ul>").toString());
    }
}
