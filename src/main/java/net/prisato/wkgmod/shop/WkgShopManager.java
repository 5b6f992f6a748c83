/*
 * Keeps a cached shop catalog and sends shop actions to one website path, doing all network work
 * on WkgApi.EXECUTOR. refresh issues a GET, turns the JSON "data" object into immutable Catalog,
 * Category, Item and EffectType records, stores the result in the shared volatile catalog field
 * and hands it to onSuccess. buy, equip, buyEffect and equipEffect only build a JSON payload with
 * an "action" field and pass it to post, which POSTs it and reports a message string. Both paths
 * check login first, clear the local session and reset the catalog on 401, and turn any exception
 * inside the submitted task into a generic connection-error callback.
 */
package net.prisato.wkgmod.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;

/** Loads the site shop catalog and sends purchase/equip actions. */
public class WkgShopManager {
    /**
     * GET and POST share this path; the POST body's "action" field, not the URL, tells the shop
     * actions apart.
     */
    private static final String SHOP_PATH = "/api/mod/shop";

    /**
     * One flat record serves every item type; fields that don't apply stay null (strings), empty
     * (lists) or default numbers, as filled by parseItem. candyPrice is -1 when the item has no
     * candy price, while a missing shard price becomes 0.
     */
    public record Item(String id, String type, String name, String description, long price, boolean owned,
                       boolean community, String color, List<String> colors, String animation, String glow,
                       List<String> bundleItems, String kind, String kindLabel, String rarity, long candyPrice,
                       String slot, String messageDe, String messageEn) {
        /**
         * The type checks call equals on the literal, so an item whose type is null answers false
         * instead of throwing.
         */
        public boolean isTag() {
            return "tag".equals(type);
        }

        public boolean isNameTag() {
            return "nametag".equals(type);
        }

        public boolean isBundle() {
            return "bundle".equals(type);
        }

        public boolean isEffect() {
            return "effect".equals(type);
        }
    }

    /** A selectable effect type. */
    public record EffectType(String id, String label) {
    }

    /** A labeled group of shop items. */
    public record Category(String id, String label, List<Item> items) {
    }

    /**
     * Snapshot of one successful refresh; fetchedAt is the local System.currentTimeMillis at parse
     * time, and the lists and maps refresh builds are wrapped as unmodifiable.
     */
    public record Catalog(long shards, String activeTagId, String activeNameTagId, boolean communityAccess,
                          List<Category> categories, List<String> ownedTagIds,
                          List<String> ownedNameTagIds, long fetchedAt,
                          long candy, List<Item> ownedEffects, Map<String, String> activeEffects,
                          List<EffectType> effectTypes, String weeklyNextChange) {
        /**
         * Used before the first refresh and after reset: zero balances, null active ids, no
         * community access and empty collections, so getCatalog never returns null.
         */
        public static final Catalog EMPTY = new Catalog(0, null, null, false, List.of(), List.of(),
                List.of(), 0, 0, List.of(), Map.of(), List.of(), null);
    }

    /**
     * Volatile because refresh replaces it from an executor thread while other threads read it
     * through getCatalog; the record is swapped whole, never mutated.
     */
    private static volatile Catalog catalog = Catalog.EMPTY;

    public static Catalog getCatalog() {
        return catalog;
    }

    /**
     * Also called on a 401 response from refresh or post.
     */
    public static void reset() {
        catalog = Catalog.EMPTY;
    }

    /** Fetches the catalog; result via callbacks. */
    public static void refresh(Consumer<Catalog> onSuccess, Consumer<String> onError) {
        // Without a login, onError runs at once on the caller's thread and no request is sent;
        // otherwise the callbacks run on the executor thread.
        if (!WkgAccountManager.isLoggedIn()) {
            onError.accept("Nicht angemeldet.");
            return;
        }
        WkgApi.EXECUTOR.submit(() -> {
            try {
                HttpRequest request = WkgApi.request(WkgApi.website(SHOP_PATH)).GET().build();
                HttpResponse<String> response = WkgApi.HTTP.send(request,
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // The body is parsed before the status check so errorMessage can use a server
                // "error" field; parseObject yields null for non-JSON or non-object bodies.
                JsonObject body = parseObject(response.body());
                // 401 is handled first: it drops the local session and the cached catalog whatever
                // the body holds.
                if (response.statusCode() == 401) {
                    WkgAccountManager.clearLocalSession();
                    reset();
                    onError.accept("Sitzung abgelaufen – bitte erneut anmelden.");
                    return;
                }
                // Unlike post, only exactly 200 counts as success here, and the body must also
                // carry a "data" member.
                if (response.statusCode() != 200 || body == null || !body.has("data")) {
                    onError.accept(errorMessage(body, response.statusCode()));
                    return;
                }
                JsonObject data = body.getAsJsonObject("data");
                List<Category> categories = new ArrayList<>();
                // array returns an empty JsonArray when the key is missing or not an array, so an
                // absent "categories" yields no categories; an entry that is not an object throws
                // and ends in the connection-error callback.
                for (JsonElement cEl : array(data, "categories")) {
                    JsonObject c = cEl.getAsJsonObject();
                    List<Item> items = new ArrayList<>();
                    for (JsonElement iEl : array(c, "items")) {
                        items.add(parseItem(iEl.getAsJsonObject()));
                    }
                    categories.add(new Category(str(c, "id"), str(c, "label"), Collections.unmodifiableList(items)));
                }
                List<Item> ownedEffects = new ArrayList<>();
                for (JsonElement el : array(data, "ownedEffects")) {
                    ownedEffects.add(parseItem(el.getAsJsonObject()));
                }
                Map<String, String> activeEffects = new LinkedHashMap<>();
                // Entries with a JSON null value are left out, so a kind mapped to null reads as
                // having no active effect; LinkedHashMap keeps the server's key order.
                if (data.has("activeEffects") && data.get("activeEffects").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("activeEffects").entrySet()) {
                        if (!e.getValue().isJsonNull()) {
                            activeEffects.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
                List<EffectType> effectTypes = new ArrayList<>();
                for (JsonElement el : array(data, "effectTypes")) {
                    JsonObject t = el.getAsJsonObject();
                    effectTypes.add(new EffectType(str(t, "id"), str(t, "label")));
                }
                // Missing "shards" or "candy" become 0 and missing "communityAccess" becomes
                // false; a present value of the wrong JSON type throws and is reported as a
                // connection failure.
                Catalog next = new Catalog(
                        data.has("shards") ? data.get("shards").getAsLong() : 0,
                        str(data, "activeTagId"),
                        str(data, "activeNameTagId"),
                        data.has("communityAccess") && data.get("communityAccess").getAsBoolean(),
                        Collections.unmodifiableList(categories),
                        strings(array(data, "ownedTagIds")),
                        strings(array(data, "ownedNameTagIds")),
                        System.currentTimeMillis(),
                        data.has("candy") ? data.get("candy").getAsLong() : 0,
                        Collections.unmodifiableList(ownedEffects),
                        Collections.unmodifiableMap(activeEffects),
                        Collections.unmodifiableList(effectTypes),
                        str(data, "weeklyNextChange"));
                // The shared field is only replaced after the whole parse succeeds, so a failed
                // refresh leaves the previous catalog in place.
                catalog = next;
                onSuccess.accept(next);
            } catch (Exception e) {
                // Every exception, including parse errors on a reply that did arrive, ends here
                // with the same message.
                onError.accept("Keine Verbindung zu Beispiel-Netzwerk. Bitte versuch es später nochmal.");
            }
        });
    }

    /** Buys an item with shards. */
    public static void buy(String itemId, Consumer<String> onSuccess, Consumer<String> onError) {
        JsonObject payload = new JsonObject();
        payload.addProperty("action", "buy");
        payload.addProperty("itemId", itemId);
        post(payload, onSuccess, onError);
    }

    /** Equips an owned item of the given kind, or unequips with {@code null}. */
    public static void equip(String kind, String itemId, Consumer<String> onSuccess, Consumer<String> onError) {
        JsonObject payload = new JsonObject();
        payload.addProperty("action", "equip");
        payload.addProperty("kind", kind);
        if (itemId != null) {
            payload.addProperty("itemId", itemId);
        } else {
            payload.add("itemId", JsonNull.INSTANCE);
        }
        post(payload, onSuccess, onError);
    }

    /** Buys an effect with the given currency. */
    public static void buyEffect(String itemId, String currency, Consumer<String> onSuccess,
                                 Consumer<String> onError) {
        JsonObject payload = new JsonObject();
        payload.addProperty("action", "buyEffect");
        payload.addProperty("itemId", itemId);
        payload.addProperty("currency", currency);
        post(payload, onSuccess, onError);
    }

    /** Equips an effect for the given kind, or unequips with {@code null}. */
    public static void equipEffect(String kind, String itemId, Consumer<String> onSuccess, Consumer<String> onError) {
        JsonObject payload = new JsonObject();
        payload.addProperty("action", "equipEffect");
        payload.addProperty("kind", kind);
        if (itemId != null) {
            payload.addProperty("itemId", itemId);
        } else {
            payload.add("itemId", JsonNull.INSTANCE);
        }
        post(payload, onSuccess, onError);
    }

    private static Item parseItem(JsonObject o) {
        // The optional "message" object supplies texts under its "de" and "en" keys; if it is
        // absent or not an object, both texts stay null.
        JsonObject message = o.has("message") && o.get("message").isJsonObject() ? o.getAsJsonObject("message") : null;
        // Example: {"id":"a","price":50} gives price 50, owned and community false, candyPrice -1,
        // and empty colors and bundleItems; the JSON "items" array is what fills bundleItems.
        return new Item(
                str(o, "id"), str(o, "type"), str(o, "name"), str(o, "description"),
                o.has("price") ? o.get("price").getAsLong() : 0,
                o.has("owned") && o.get("owned").getAsBoolean(),
                o.has("community") && o.get("community").getAsBoolean(),
                str(o, "color"),
                strings(array(o, "colors")),
                str(o, "animation"),
                str(o, "glow"),
                strings(array(o, "items")),
                str(o, "kind"),
                str(o, "kindLabel"),
                str(o, "rarity"),
                o.has("candyPrice") && !o.get("candyPrice").isJsonNull() ? o.get("candyPrice").getAsLong() : -1,
                str(o, "slot"),
                message != null ? str(message, "de") : null,
                message != null ? str(message, "en") : null);
    }

    /**
     * Shares refresh's login check and 401 handling but accepts any 2xx status and reports only a
     * message string; it never touches the cached catalog except through reset on 401.
     */
    private static void post(JsonObject payload, Consumer<String> onSuccess, Consumer<String> onError) {
        if (!WkgAccountManager.isLoggedIn()) {
            onError.accept("Nicht angemeldet.");
            return;
        }
        WkgApi.EXECUTOR.submit(() -> {
            try {
                HttpRequest request = WkgApi.request(WkgApi.website(SHOP_PATH))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = WkgApi.HTTP.send(request,
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                JsonObject body = parseObject(response.body());
                if (response.statusCode() == 401) {
                    WkgAccountManager.clearLocalSession();
                    reset();
                    onError.accept("Sitzung abgelaufen – bitte erneut anmelden.");
                } else if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    // A null "message" counts as none; one that is not a plain value makes
                    // getAsString throw, which ends up as the connection error.
                    onSuccess.accept(body != null && body.has("message") && !body.get("message").isJsonNull()
                            ? body.get("message").getAsString() : "Erledigt.");
                } else {
                    // Non-2xx statuses other than 401 report the server's "error" text if present.
                    onError.accept(errorMessage(body, response.statusCode()));
                }
            } catch (Exception e) {
                onError.accept("Keine Verbindung zu Beispiel-Netzwerk. Bitte versuch es später nochmal.");
            }
        });
    }

    /**
     * Skips JSON nulls, so ["a", null, "b"] gives [a, b]; a nested array or object element makes
     * getAsString throw.
     */
    private static List<String> strings(JsonArray arr) {
        List<String> list = new ArrayList<>();
        for (JsonElement el : arr) {
            if (!el.isJsonNull()) {
                list.add(el.getAsString());
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static JsonArray array(JsonObject obj, String key) {
        // A fresh empty array stands in for a missing or non-array value, so callers can loop
        // without checks.
        return obj.has(key) && obj.get(key).isJsonArray() ? obj.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * A missing key and a JSON null both give null; numbers and booleans come back in string form
     * through getAsString.
     */
    private static String str(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    /**
     * Any parser exception is swallowed so callers only have to check for null.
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
     * Prefers the server's non-null "error" text; otherwise returns a fixed generic message.
     */
    private static String errorMessage(JsonObject body, int status) {
        if (body != null && body.has("error") && !body.get("error").isJsonNull()) {
            return body.get("error").getAsString();
        }
        return "Das hat nicht geklappt. Bitte versuch es später nochmal.";
    }
}
