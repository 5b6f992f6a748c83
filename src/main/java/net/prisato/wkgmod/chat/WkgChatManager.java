/*
 * Sends typed chat to a selected external target and prints that target's incoming messages in the
 * client chat. init registers a one-second tick and the chat hooks; join sets the active target,
 * clears dedup state and runs a baseline poll that only records message ids. Afterwards messages
 * arrive as socket frames through onFrame or as poll results, and both pass show, which drops ids
 * already in seen. Every HTTP request goes through call on WkgApi.EXECUTOR, get unwraps the "data"
 * object, and the channel and conversation lists are replaced whole in volatile fields. A 401
 * answer clears the local session and resets this class.
 */
package net.prisato.wkgmod.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.prisato.wkgmod.WkgMod;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;
import net.prisato.wkgmod.presence.WkgPresenceManager;

/**
 * Externer WKG-Chat: Projekt-Kanäle, Gruppen und Direktchats über die Live-API.
 * Solange ein Ziel aktiv ist, geht getippter Chat dorthin statt an den Server:
 * über {@link WkgChatSocket}, sonst per HTTP; ohne bereiten Socket wird das
 * aktive Ziel gepollt.
 */
public class WkgChatManager {
    private static final String PREFIX = "§8[§bWKG-Chat§8] ";
    /** Polling interval for the active target while the socket is not ready. */
    private static final long POLL_MS = 2_000;

    /** Wohin Chat-Eingabe gehen kann. */
    public sealed interface Target permits ChannelTarget, ConversationTarget {
        /**
         * Used both in the input label and as the prefix of each shown message.
         */
        String label();
    }

    /** Öffentlicher Kanal eines Projekts. */
    public record ChannelTarget(String projectId, String projectName, String key, String name) implements Target {
        /**
         * Project "Alpha" with channel "general" gives "Alpha #general".
         */
        public String label() {
            return projectName + " #" + name;
        }
    }

    /** Gruppe oder Direktchat. */
    public record ConversationTarget(String chatId, String name, boolean group) implements Target {
        public String label() {
            return group ? name : "@" + name;
        }
    }

    public record Conversation(String id, String name, boolean group, List<String> members,
                               String lastText, String lastSender) {
        public boolean isGroup() {
            return group;
        }
    }

    public record Channel(String key, String name) {
    }

    public record ChannelProject(String id, String name, String iconUrl, List<Channel> channels) {
    }

    /**
     * One daemon thread, so ticks never overlap and the thread does not keep the JVM alive.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "WKG-Chat");
                t.setDaemon(true);
                return t;
            });

    /**
     * The socket gets onFrame for incoming frames and pollNow as its second callback.
     */
    private static final WkgChatSocket socket = new WkgChatSocket(WkgChatManager::onFrame, WkgChatManager::pollNow);

    /** Lists are replaced whole, never changed in place. */
    private static volatile List<ChannelProject> channelProjects = List.of();
    private static volatile List<Conversation> conversations = List.of();
    /**
     * True only after a successful refreshConversations; reset sets it back to false.
     */
    private static volatile boolean loaded = false;
    /**
     * The receive hook returns this flag, so false cancels incoming server player chat.
     */
    private static volatile boolean showServerChat = true;
    /**
     * Null means typed chat goes to the server as normal.
     */
    private static volatile Target active = null;

    /**
     * Message ids of the active target already seen. The first successful poll after join only
     * records ids (primed), so the history is not replayed into the chat.
     */
    private static final Set<String> seen = Collections.synchronizedSet(new HashSet<>());
    /**
     * Id of the newest recorded message, sent as "after" so a poll fetches only later messages.
     */
    private static volatile String lastId = null;
    private static volatile boolean primed = false;
    /**
     * Earliest time in epoch milliseconds for the tick's next poll; 0 lets the next tick poll at
     * once.
     */
    private static volatile long nextPollAt = 0;
    /**
     * Read and written only inside the synchronized init.
     */
    private static boolean initialized = false;

    public static synchronized void init() {
        // A second call returns here, so the tick and the chat hooks are registered once.
        if (initialized) return;
        initialized = true;
        // Once a second: the socket connects, reconnects or closes with the login; without a
        // ready socket the active target is polled.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                socket.tick();
                Target t = active;
                // Polls while the socket is not ready, or until the baseline poll for the target
                // has finished; with a ready socket and primed state, frames alone deliver
                // messages.
                if (t != null && WkgAccountManager.isLoggedIn() && (!socket.isReady() || !primed)
                        && System.currentTimeMillis() >= nextPollAt) {
                    // Set before the request starts, so with a one-second tick and a 2000 ms
                    // interval polls run roughly every two seconds, even while a request is still
                    // in flight.
                    nextPollAt = System.currentTimeMillis() + POLL_MS;
                    poll(t);
                }
            } catch (Exception e) {
                WkgMod.LOGGER.debug("[WKG-Chat] Tick fehlgeschlagen: {}", e.toString());
            }
        }, 1, 1, TimeUnit.SECONDS);

        // Typed chat goes to the active target instead of the server.
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            Target t = active;
            // True lets the message go to the server; otherwise it is sent to the target with
            // emoji aliases converted, and false cancels the server send.
            if (t == null) return true;
            send(t, EmojiRegistry.convertAliasesToUnicode(message));
            return false;
        });
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> showServerChat);
    }

    public static Target getActive() {
        return active;
    }

    public static String inputLabel() {
        Target t = active;
        if (t != null) return t.label();
        String key = WkgMod.getActiveServerChannel();
        // Without a target, server channel key "trade" mapped to "Handel" gives "Server #Handel",
        // an unmapped key shows itself, and no channel gives "Server-Chat".
        return key != null ? "Server #" + WkgMod.getServerChannels().getOrDefault(key, key) : "Server-Chat";
    }

    public static void join(Target target) {
        active = target;
        // Clearing seen, lastId and primed makes the poll below a baseline that only records the
        // new target's history.
        seen.clear();
        lastId = null;
        primed = false;
        // The baseline poll below runs now; the tick's next poll waits its turn.
        nextPollAt = System.currentTimeMillis() + POLL_MS;
        feedback("§aDu schreibst jetzt in §b" + target.label() + "§a. §7/wkg chat leave §8– §7zurück zum Server-Chat.");
        // Runs at once instead of waiting for the tick; its result is discarded if another target
        // is joined first.
        poll(target);
    }

    public static void leave() {
        Target t = active;
        // Pending poll results for t are dropped once active no longer holds it; seen is left as
        // is until the next join.
        active = null;
        if (t != null) feedback("§7Du hast §b" + t.label() + " §7verlassen. Der Chat geht wieder an den Server.");
    }

    public static boolean isShowServerChat() {
        return showServerChat;
    }

    public static void setShowServerChat(boolean show) {
        showServerChat = show;
    }

    /** On a project server only that project's channels stay active. */
    public static void onProjectServer() {
        // Only channel targets are checked; a matching project id or document id keeps the target,
        // any other project leaves it.
        if (active instanceof ChannelTarget ct && !ct.projectId().equals(WkgMod.getCurrentProjectId())
                && !ct.projectId().equals(WkgMod.getCurrentProjectDocId())) {
            leave();
        }
    }

    /**
     * Called after a 401 in call; it prints no feedback and leaves the dedup state for the next
     * join to clear.
     */
    public static void reset() {
        active = null;
        channelProjects = List.of();
        conversations = List.of();
        loaded = false;
        socket.close();
    }

    public static List<ChannelProject> getChannelProjects() {
        return channelProjects;
    }

    public static List<Conversation> getConversations() {
        return conversations;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void refreshChannels(Runnable done) {
        get("/api/chat/channels", data -> {
            List<ChannelProject> list = new ArrayList<>();
            // Missing or non-array "projects" or "channels" members give empty lists through
            // array.
            for (JsonElement el : array(data, "projects")) {
                JsonObject p = el.getAsJsonObject();
                List<Channel> channels = new ArrayList<>();
                for (JsonElement c : array(p, "channels")) {
                    channels.add(new Channel(str(c.getAsJsonObject(), "key"), str(c.getAsJsonObject(), "name")));
                }
                list.add(new ChannelProject(str(p, "id"), str(p, "name"), str(p, "iconUrl"), List.copyOf(channels)));
            }
            channelProjects = Collections.unmodifiableList(list);
            done.run();
        }, err -> done.run());
    }

    public static void refreshConversations(Runnable done) {
        get("/api/chat/conversations", data -> {
            List<Conversation> list = new ArrayList<>();
            for (JsonElement el : array(data, "conversations")) {
                list.add(conversation(el.getAsJsonObject()));
            }
            conversations = Collections.unmodifiableList(list);
            // Only this success path marks the list as loaded; errors leave the previous list and
            // flag unchanged.
            loaded = true;
            done.run();
        }, err -> done.run());
    }

    public static void createGroup(String name, List<String> memberIds, Runnable onSuccess, Consumer<String> onError) {
        JsonObject payload = new JsonObject();
        payload.addProperty("name", name);
        JsonArray members = new JsonArray();
        memberIds.forEach(members::add);
        payload.add("members", members);
        // onSuccess runs for any 2xx answer, whether or not addConversation found a conversation
        // in it.
        call("/api/chat/groups", payload, body -> {
            addConversation(body);
            onSuccess.run();
        }, onError);
    }

    public static void leaveGroup(String id, Runnable onSuccess, Consumer<String> onError) {
        call("/api/chat/groups/" + id + "/leave", new JsonObject(), body -> {
            // The group is removed locally and, if it is the active target, left, so typed chat
            // goes back to the server.
            conversations = conversations.stream().filter(c -> !c.id().equals(id)).toList();
            if (active instanceof ConversationTarget ct && ct.chatId().equals(id)) leave();
            onSuccess.run();
        }, onError);
    }

    public static void openDirect(String userId, String name, Consumer<String> onError) {
        JsonObject payload = new JsonObject();
        payload.addProperty("userId", userId);
        call("/api/chat/direct", payload, body -> {
            Conversation c = addConversation(body);
            // Joins using the caller's name for the label, not the server's name for the chat.
            if (c != null) join(new ConversationTarget(c.id(), name, false));
            else onError.accept("Das hat nicht geklappt. Bitte versuch es später nochmal.");
        }, onError);
    }

    /** Asks the game server to switch its chat channel, over wkg:mod like project_joined. */
    public static void switchServerChannel(String key) {
        try {
            // Key "trade" sends the text "channel;trade"; any exception from sending is swallowed.
            ClientPlayNetworking.send(new WkgMod.ModFeaturePayload("channel;" + key));
        } catch (Exception e) {
            // ignorieren
        }
    }

    // ==================== Echtzeit / Polling ====================

    private static void send(Target t, String text) {
        JsonObject op = new JsonObject();
        op.addProperty("op", "send");
        op.add("target", targetJson(t));
        op.addProperty("text", text);
        // Only when the socket does not take the op does the message go over HTTP.
        if (socket.send(op)) return;
        JsonObject payload = new JsonObject();
        payload.add("target", targetJson(t));
        payload.addProperty("text", text);
        // Own message comes back by polling.
        call("/api/chat/send", payload, body -> nextPollAt = 0, err -> feedback("§c" + err));
    }

    /** Socket frames: messages of the active target go into the chat; ready catches up on gaps. */
    private static void onFrame(JsonObject frame) {
        String type = str(frame, "t");
        // A ready frame triggers a catch-up poll for messages that arrived while the socket was
        // down.
        if ("ready".equals(type)) {
            pollNow();
        } else if ("message".equals(type) && frame.has("target") && frame.get("target").isJsonObject()) {
            Target t = active;
            // The frame's target is reduced to its naming members, so extra fields in it don't
            // break the equality with targetJson.
            if (t != null && targetJson(t).equals(targetKey(frame.getAsJsonObject("target")))) {
                show(t, frame);
            }
        }
    }

    private static void pollNow() {
        Target t = active;
        // Skipped before the baseline poll, which must only record ids and not show history.
        if (t != null && primed) poll(t);
    }

    private static void poll(Target t) {
        String after = lastId;
        String path = "/api/chat/messages?target=" + URLEncoder.encode(targetJson(t).toString(), StandardCharsets.UTF_8)
                + (after != null ? "&after=" + URLEncoder.encode(after, StandardCharsets.UTF_8) : "");
        get(path, data -> {
            // Compared by identity, so a result for a target that was left or replaced is dropped.
            if (active != t) return;
            // Taken from the state at answer time: the first answer only records ids, later ones
            // go through show, which removes duplicates.
            boolean replay = primed;
            for (JsonElement el : array(data, "messages")) {
                if (replay) {
                    show(t, el.getAsJsonObject());
                } else {
                    String id = str(el.getAsJsonObject(), "id");
                    seen.add(id);
                    // Ends as the id of the last listed message, so messages m1, m2, m3 make the
                    // next poll ask after m3.
                    lastId = id;
                }
            }
            // Set even for an empty answer, so a target without history still leaves the baseline
            // stage.
            primed = true;
        }, err -> WkgMod.LOGGER.debug("[WKG-Chat] Polling fehlgeschlagen: {}", err));
    }

    private static void show(Target t, JsonObject msg) {
        String id = str(msg, "id");
        // seen.add is false for an id already recorded, so a message delivered by both socket and
        // poll is shown once; a message without id is dropped.
        if (id == null || !seen.add(id)) return;
        lastId = id;
        chat("§8[§b" + t.label() + "§8] §e" + str(msg, "sender") + "§7: §f" + str(msg, "text"));
    }

    /**
     * Used as the poll query, the send op target and the comparison key; chat "c42" gives type
     * "conversation" and chatId "c42".
     */
    private static JsonObject targetJson(Target t) {
        JsonObject o = new JsonObject();
        if (t instanceof ChannelTarget ct) {
            o.addProperty("type", "channel");
            o.addProperty("projectId", ct.projectId());
            o.addProperty("key", ct.key());
        } else if (t instanceof ConversationTarget ct) {
            o.addProperty("type", "conversation");
            o.addProperty("chatId", ct.chatId());
        }
        return o;
    }

    /** A received target reduced to the members that name it, for comparison with targetJson. */
    private static JsonObject targetKey(JsonObject t) {
        JsonObject o = new JsonObject();
        // Any type other than "channel" is reduced like a conversation; absent members are left
        // out, so the comparison then fails.
        for (String k : "channel".equals(str(t, "type")) ? new String[]{"type", "projectId", "key"} : new String[]{"type", "chatId"}) {
            if (t.has(k)) o.add(k, t.get(k));
        }
        return o;
    }

    private static void feedback(String text) {
        chat(PREFIX + text);
    }

    private static void chat(String text) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        // Hands the line to the client's execute so it is added there rather than on the HTTP or
        // scheduler thread; it is dropped when either lookup is null.
        client.execute(() -> {
            if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(text), false);
        });
    }

    // ==================== HTTP ====================

    private static Conversation addConversation(JsonObject body) {
        // Expects the conversation under body.data.conversation; any other shape returns null and
        // changes nothing.
        JsonObject data = body != null && body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : null;
        if (data == null || !data.has("conversation")) return null;
        Conversation c = conversation(data.getAsJsonObject("conversation"));
        List<Conversation> list = new ArrayList<>(conversations);
        // Removes an entry with the same id first, so a repeated answer keeps one entry, now at
        // the end of the list.
        list.removeIf(o -> o.id().equals(c.id()));
        list.add(c);
        conversations = Collections.unmodifiableList(list);
        return c;
    }

    private static Conversation conversation(JsonObject o) {
        List<String> members = new ArrayList<>();
        for (JsonElement m : array(o, "members")) members.add(m.getAsString());
        // A missing "group" member counts as a direct chat.
        return new Conversation(str(o, "id"), str(o, "name"), o.has("group") && o.get("group").getAsBoolean(),
                List.copyOf(members), str(o, "lastText"), str(o, "lastSender"));
    }

    private static void get(String path, Consumer<JsonObject> onData, Consumer<String> onError) {
        call(path, null, body -> {
            // A 2xx answer without an object "data" is reported through onError with the server's
            // "error" text or the generic message.
            if (body == null || !body.has("data") || !body.get("data").isJsonObject()) {
                onError.accept(errorMessage(body));
            } else {
                onData.accept(body.getAsJsonObject("data"));
            }
        }, onError);
    }

    /** GET when payload is null, else POST; onSuccess gets the parsed body of a 2xx answer. */
    private static void call(String path, JsonObject payload, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        // Runs onError synchronously on the caller's thread and sends nothing.
        if (!WkgAccountManager.isLoggedIn()) {
            onError.accept("Nicht angemeldet.");
            return;
        }
        // The request and every later callback run on WkgApi.EXECUTOR.
        WkgApi.EXECUTOR.submit(() -> {
            try {
                HttpRequest.Builder builder = WkgApi.request(URI.create(WkgPresenceManager.getLiveApiBaseUrl() + path));
                HttpRequest request = payload == null ? builder.GET().build() : builder
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = WkgApi.HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Parsed before the status check so error answers can supply their "error" text; a
                // body that is not a JSON object gives null.
                JsonObject body = parseObject(response.body());
                if (response.statusCode() == 401) {
                    // A rejected session clears the stored login and, through reset, the active
                    // target, lists and socket.
                    WkgAccountManager.clearLocalSession();
                    reset();
                    onError.accept("Sitzung abgelaufen \u2013 bitte erneut anmelden.");
                } else if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    // The body can be null here when a 2xx answer is not a JSON object.
                    onSuccess.accept(body);
                } else {
                    onError.accept(errorMessage(body));
                }
            } catch (Exception e) {
                WkgMod.LOGGER.debug("[WKG-Chat] Anfrage {} fehlgeschlagen: {}", path, e.toString());
                onError.accept("Keine Verbindung zu Prisato Gaming. Bitte versuch es später nochmal.");
            }
        });
    }

    private static JsonArray array(JsonObject obj, String key) {
        // A missing or non-array member gives an empty array, so callers' loops run zero times.
        return obj.has(key) && obj.get(key).isJsonArray() ? obj.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject obj, String key) {
        // Missing or JSON-null members give null; other values go through Gson's getAsString.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement el = JsonParser.parseString(body);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String errorMessage(JsonObject body) {
        // Uses the server's "error" text when present, otherwise the generic retry message.
        if (body != null && body.has("error") && !body.get("error").isJsonNull()) {
            return body.get("error").getAsString();
        }
        return "Das hat nicht geklappt. Bitte versuch es später nochmal.";
    }
}
