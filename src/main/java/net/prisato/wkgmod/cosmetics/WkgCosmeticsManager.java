package net.prisato.wkgmod.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.prisato.wkgmod.WkgMod;
import net.prisato.wkgmod.auth.WkgAccountData;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;
import net.prisato.wkgmod.shop.WkgShopManager;

/**
 * Kosmetik: Katalog der NameTags und Tags ({@code /api/cosmetics/nametags}) und
 * welcher Spieler welchen NameTag bzw. Tag trägt (vom Server über {@code wkg:mod},
 * vom Identity-Tab und aus dem eigenen Shop-Stand).
 */
public class WkgCosmeticsManager {
    private static final String CATALOG_PATH = "/api/cosmetics/nametags";

    /** Ein Tag (Badge vor dem Namen): Farbe als RGB, Stil wie eine Animation ({@code solid}, {@code wave}, …). */
    public static class TagData {
        public final String id;
        public final String name;
        public final int color;
        public final String style;

        public TagData(String id, String name, int color, String style) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.style = style;
        }
    }

    private record Meta(String rarity, String event, boolean calendarOnly) {
    }

    /** Replaced whole on every load, never changed in place. */
    private record Catalog(Map<String, NameTagStyle> nameTags, Map<String, TagData> tags, Map<String, Meta> meta) {
    }

    private static volatile Catalog catalog = new Catalog(Map.of(), Map.of(), Map.of());
    /** Styles and tags known only from elsewhere (store items), kept across catalog reloads. */
    private static final Map<String, NameTagStyle> registeredStyles = new ConcurrentHashMap<>();
    private static final Map<String, TagData> registeredTags = new ConcurrentHashMap<>();
    /** Player name (as the server writes it) → NameTag id / Tag. */
    private static final Map<String, String> playerNameTags = new ConcurrentHashMap<>();
    private static final Map<String, TagData> playerTags = new ConcurrentHashMap<>();

    /** Lädt den Katalog von der Website (beim Start). */
    public static void loadCosmetics() {
        loadCosmeticsFrom(WkgApi.website(CATALOG_PATH), null);
    }

    /**
     * Lädt den Katalog von {@code uri}. {@code done} (optional) bekommt auf dem
     * Client-Thread null bei Erfolg, sonst einen Fehlertext; der alte Katalog bleibt dann.
     */
    public static void loadCosmeticsFrom(URI uri, Consumer<String> done) {
        WkgApi.EXECUTOR.submit(() -> {
            String error = null;
            try {
                HttpResponse<String> response = WkgApi.HTTP.send(WkgApi.request(uri).GET().build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (response.statusCode() != 200) {
                    error = "HTTP " + response.statusCode();
                } else {
                    catalog = parse(JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("data"));
                    WkgMod.LOGGER.info("[WKG-Mod] Kosmetik-Katalog geladen ({}): {} NameTags, {} Tags",
                            uri, catalog.nameTags().size(), catalog.tags().size());
                }
            } catch (IOException | InterruptedException e) {
                error = "Keine Verbindung";
            } catch (Exception e) {
                error = "Ungültiger Katalog";
            }
            if (error != null) WkgMod.LOGGER.warn("[WKG-Mod] Kosmetik-Katalog ({}) nicht geladen: {}", uri, error);
            if (done != null) {
                String result = error;
                class_310.method_1551().execute(() -> done.accept(result));
            }
        });
    }

    private static Catalog parse(JsonObject data) {
        Map<String, NameTagStyle> nameTags = new LinkedHashMap<>();
        Map<String, TagData> tags = new LinkedHashMap<>();
        Map<String, Meta> meta = new LinkedHashMap<>();
        for (JsonElement el : array(data, "nametags")) {
            JsonObject o = el.getAsJsonObject();
            List<String> colors = new ArrayList<>();
            for (JsonElement c : array(o, "colors")) colors.add(c.getAsString());
            String id = str(o, "id");
            nameTags.put(id, new NameTagStyle(id, str(o, "name"), colors, str(o, "animation"), str(o, "glow")));
            meta.put(id, meta(o));
        }
        for (JsonElement el : array(data, "tags")) {
            JsonObject o = el.getAsJsonObject();
            String id = str(o, "id");
            // A colour comes as "#rrggbb"; a missing or unreadable one is white.
            JsonElement c = o.get("color");
            int color = c == null || c.isJsonNull() ? 0xFFFFFF
                    : NameTagGradientRenderer.parseColors(List.of(c.getAsString()))[0];
            tags.put(id, new TagData(id, str(o, "name"), color, str(o, "style")));
            meta.put(id, meta(o));
        }
        return new Catalog(nameTags, tags, meta);
    }

    private static Meta meta(JsonObject o) {
        return new Meta(str(o, "rarity"), str(o, "event"),
                o.has("calendarOnly") && !o.get("calendarOnly").isJsonNull() && o.get("calendarOnly").getAsBoolean());
    }

    public static List<NameTagStyle> getAllNameTags() {
        return List.copyOf(catalog.nameTags().values());
    }

    public static List<TagData> getAllTags() {
        return List.copyOf(catalog.tags().values());
    }

    public static NameTagStyle getNameTagStyle(String id) {
        if (id == null) return null;
        NameTagStyle style = catalog.nameTags().get(id);
        return style != null ? style : registeredStyles.get(id);
    }

    public static TagData getTag(String id) {
        if (id == null) return null;
        TagData tag = catalog.tags().get(id);
        return tag != null ? tag : registeredTags.get(id);
    }

    /** Macht einen Stil bekannt, der nicht im Katalog steht (z. B. nur im Shop). */
    public static void registerNameTagStyle(NameTagStyle style) {
        registeredStyles.put(style.getId(), style);
    }

    /** Macht einen Tag bekannt, der nicht im Katalog steht (z. B. nur im Shop). */
    public static void registerTag(TagData tag) {
        registeredTags.put(tag.id, tag);
    }

    public static String getRarity(String id) {
        Meta m = id == null ? null : catalog.meta().get(id);
        return m != null ? m.rarity() : null;
    }

    public static boolean isCalendarOnly(String id) {
        Meta m = id == null ? null : catalog.meta().get(id);
        return m != null && m.calendarOnly();
    }

    public static String getEvent(String id) {
        Meta m = id == null ? null : catalog.meta().get(id);
        return m != null ? m.event() : null;
    }

    /** NameTag eines Spielers setzen; null entfernt ihn. */
    public static void setPlayerNameTag(String playerName, String nameTagId) {
        if (playerName == null || playerName.isBlank()) return;
        if (nameTagId == null) playerNameTags.remove(playerName);
        else playerNameTags.put(playerName, nameTagId);
    }

    /** Tag eines Spielers setzen; null entfernt ihn. */
    public static void setPlayerTag(String playerName, TagData tag) {
        if (playerName == null || playerName.isBlank()) return;
        if (tag == null) playerTags.remove(playerName);
        else playerTags.put(playerName, tag);
    }

    /** Spieler, deren Name mit Tag oder NameTag-Stil gezeichnet wird. */
    static Set<String> decoratedPlayers() {
        Set<String> names = new HashSet<>(playerTags.keySet());
        playerNameTags.forEach((name, id) -> {
            if (getNameTagStyle(id) != null) names.add(name);
        });
        return names;
    }

    /** Tag-Badge, dann der Name im NameTag-Stil des Spielers. */
    public static class_5250 formatName(String playerName) {
        class_5250 out = class_2561.method_43473();
        class_5250 badge = renderTagBadge(playerTags.get(playerName));
        if (badge != null) out.method_10852(badge);
        out.method_10852(renderName(playerName, playerNameTags.get(playerName)));
        return out;
    }

    /** Der Name im Stil des NameTags; ohne bekannten Stil schlicht. */
    public static class_5250 renderName(String name, String nameTagId) {
        NameTagStyle style = getNameTagStyle(nameTagId);
        return style != null ? NameTagGradientRenderer.render(name, style) : class_2561.method_43470(name);
    }

    /** {@code [NAME] } fett in der Tag-Farbe und mit seinem Stil; null ohne Tag. */
    public static class_5250 renderTagBadge(TagData tag) {
        if (tag == null || tag.name == null) return null;
        class_5250 badge = NameTagGradientRenderer.render("[" + tag.name + "]", tagStyle(tag))
                .method_27694(s -> s.method_10982(true));
        return class_2561.method_43473().method_10852(badge).method_10852(class_2561.method_43470(" "));
    }

    /** Nur der Tag-Name in Farbe und Stil des Tags; null ohne Tag. */
    public static class_5250 renderTagLabel(TagData tag) {
        if (tag == null || tag.name == null) return null;
        return NameTagGradientRenderer.render(tag.name, tagStyle(tag));
    }

    private static NameTagStyle tagStyle(TagData tag) {
        return new NameTagStyle(tag.id, tag.name, List.of(String.format("#%06x", tag.color & 0xFFFFFF)), tag.style, null);
    }

    /**
     * Eigenen NameTag und Tag aus dem Shop-Stand lesen und auf die eigenen Namen
     * (Sitzung, Minecraft-Name, Benutzername) anwenden.
     */
    public static void checkSelfCosmetics() {
        WkgShopManager.refresh(c -> class_310.method_1551().execute(() -> {
            List<String> names = new ArrayList<>();
            class_310 mc = class_310.method_1551();
            if (mc.method_1548() != null) names.add(mc.method_1548().method_1676());
            WkgAccountData acc = WkgAccountManager.getCurrentAccount();
            if (acc != null) {
                names.add(acc.getMinecraftName());
                names.add(acc.getUsername());
            }
            for (String name : names) {
                setPlayerNameTag(name, c.activeNameTagId());
                setPlayerTag(name, getTag(c.activeTagId()));
            }
            WkgMod.LOGGER.debug("[WKG-Mod] Eigene Kosmetik: NameTag {}, Tag {}", c.activeNameTagId(), c.activeTagId());
        }), error -> WkgMod.LOGGER.debug("[WKG-Mod] Eigene Kosmetik nicht geladen: {}", error));
    }

    /** A missing or non-array key yields an empty array. */
    private static JsonArray array(JsonObject obj, String key) {
        return obj.has(key) && obj.get(key).isJsonArray() ? obj.getAsJsonArray(key) : new JsonArray();
    }

    /** Missing and JSON-null values both give null. */
    private static String str(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }
}
