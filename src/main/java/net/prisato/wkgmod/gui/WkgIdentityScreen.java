package net.prisato.wkgmod.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.prisato.wkgmod.auth.WkgAccountData;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.cosmetics.NameTagGradientRenderer;
import net.prisato.wkgmod.cosmetics.NameTagStyle;
import net.prisato.wkgmod.cosmetics.WkgCosmeticsManager;
import net.prisato.wkgmod.shop.WkgShopManager;

/**
 * "Identity" – what you own and what you wear. Shows your own name with the equipped
 * NameTag and Tag, and lists owned NameTags, Tags and Effects with a live preview and
 * a button to equip or remove each one.
 *
 * Owned NameTags/Tags are merged from the owned ids and the owned store items of the
 * catalog; Effects are equipped through the effect API, the other kinds through the
 * shop equip API.
 */
public class WkgIdentityScreen extends WkgHubScreen {
    private static final int PREVIEW_W = 96;

    /**
     * Static, so the chosen inventory tab and the refresh time survive closing and reopening the
     * screen.
     */
    private static String inventoryKind = "nametag";
    private static long lastRefresh = 0;

    /** A merged inventory entry. NameTag/Tag entries carry local renderer data; effect
     *  entries carry the store item and go through the effect API on equip. */
    private record Owned(String kind, String id, String name,
                         NameTagStyle style, WkgCosmeticsManager.TagData tag,
                         WkgShopManager.Item effect) {}

    private boolean loading = false;
    private boolean busy = false;

    public WkgIdentityScreen(class_437 parent) {
        super(class_2561.method_43470("WKG Identity"), parent);
    }

    @Override
    protected Tab tab() {
        return Tab.IDENTITY;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Reopening within 15 seconds of the last refresh reuses the cached catalog instead of
        // fetching again.
        if (System.currentTimeMillis() - lastRefresh > 15_000) reload();
    }

    private void reload() {
        lastRefresh = System.currentTimeMillis();
        loading = true;
        // On a failed refresh, the logged-out check is posted to the client thread, since this
        // callback may arrive elsewhere.
        WkgShopManager.refresh(s -> loading = false, e -> {
            loading = false;
            runOnClient(this::backToAccountIfLoggedOut);
        });
    }

    @Override
    protected void renderPage(class_332 ctx, int mouseX, int mouseY, float delta) {
        WkgShopManager.Catalog c = WkgShopManager.getCatalog();
        int right = conX + conW;

        heading(ctx, "Identity");
        String name = previewName();
        // Your own name with your equipped NameTag gradient and Tag badge.
        class_5250 self = class_2561.method_43473();
        class_5250 badge = WkgCosmeticsManager.renderTagBadge(WkgCosmeticsManager.getTag(c.activeTagId()));
        if (badge != null) self.method_10852(badge);
        self.method_10852(WkgCosmeticsManager.renderName(name, c.activeNameTagId()));
        int selfW = field_22793.method_27525(self);
        ctx.method_51439(field_22793, self, right - selfW, conY + 2, C_TEXT, false);

        int x = conX;
        x += chip(ctx, x, conY + 19, "NameTags " + owned(c, "nametag").size(), "nametag".equals(inventoryKind),
                mouseX, mouseY, () -> { inventoryKind = "nametag"; scroll = 0; }) + 4;
        x += chip(ctx, x, conY + 19, "Tags " + owned(c, "tag").size(), "tag".equals(inventoryKind),
                mouseX, mouseY, () -> { inventoryKind = "tag"; scroll = 0; }) + 4;
        chip(ctx, x, conY + 19, "Effekte " + owned(c, "effect").size(), "effect".equals(inventoryKind),
                mouseX, mouseY, () -> { inventoryKind = "effect"; scroll = 0; });

        int top = conY + 40;
        List<Owned> list = owned(c, inventoryKind);
        if (list.isEmpty()) {
            // An empty list only counts as "owns nothing" once a catalog has been fetched; before
            // that (fetchedAt 0) or while loading, show the loading text.
            String msg = (loading || c.fetchedAt() == 0)
                    ? "Lade Inventar..."
                    : switch (inventoryKind) {
                        case "tag" -> "Du besitzt noch keine Tags.";
                        case "effect" -> "Du besitzt noch keine Effekte \u2013 schau ins Wochenangebot im Store.";
                        default -> "Du besitzt noch keine NameTags.";
                    };
            ctx.method_51433(field_22793, msg, conX, top + 6, C_MUTED, false);
            return;
        }

        // Each row is 30 px high plus a 4 px gap, so the content height is list.size() * 34,
        // matching the y step below.
        int y = beginList(ctx, conX, top, conW, bodyBottom() - top, list.size() * 34);
        for (Owned o : list) {
            boolean equipped = o.id().equals(activeId(c, o.kind()));
            row(ctx, conX, y, conW, ROW_H, mouseX, mouseY, equipped ? C_GREEN : 0);

            // While a request is pending, the button gets no action, so a second equip cannot
            // start before the first answers.
            int bx = buttonRight(ctx, right - 6, y + 7, equipped ? "Ablegen" : "Anlegen",
                    equipped ? C_YELLOW : C_GREEN, mouseX, mouseY, busy ? null : () -> equip(o, equipped));

            int tx = conX + 6 + PREVIEW_W;
            // Text width is the space between the preview column and the button's left edge, less
            // 6 px of padding.
            int tw = bx - tx - 6;
            if (o.effect() != null) {
                // Effect kind label in the effect's colour, then name and message line.
                WkgShopManager.Item fx = o.effect();
                ctx.method_51433(field_22793, trim(fx.kindLabel(), PREVIEW_W - 8), conX + 6, y + 11,
                        WkgStoreScreen.parseColor(fx.color()), false);
                ctx.method_51439(field_22793,
                        class_2561.method_43470(trim(fx.name(), tw)).method_54663(WkgStoreScreen.rarityColor(fx.rarity())),
                        tx, y + 6, C_TEXT, false);
                class_2561 line2 = fx.messageDe() != null
                        ? WkgMiniText.render(fx.messageDe(), name)
                        : class_2561.method_43470(equipped ? "angelegt" : "im Inventar")
                                .method_54663(equipped ? C_GREEN : C_MUTED);
                // Only the first wrapped line is drawn. Math.max keeps the wrap width at least 10
                // when the button leaves little or no room.
                List<class_5481> lines = field_22793.method_1728(line2, Math.max(10, tw));
                if (!lines.isEmpty()) ctx.method_51430(field_22793, lines.get(0), tx, y + 18, C_TEXT, false);
            } else {
                // Live preview: the NameTag's real gradient or the Tag's real badge.
                class_2561 preview;
                if ("nametag".equals(o.kind())) {
                    String shortName = trim(name, PREVIEW_W - 8);
                    preview = o.style() != null
                            ? NameTagGradientRenderer.render(shortName, o.style())
                            : class_2561.method_43470(shortName);
                } else {
                    class_5250 tagBadge = WkgCosmeticsManager.renderTagBadge(o.tag());
                    preview = tagBadge != null ? tagBadge : class_2561.method_43470("[" + o.name() + "]");
                }
                ctx.method_51439(field_22793, preview, conX + 6, y + 11, C_TEXT, false);

                ctx.method_51433(field_22793, trim(o.name(), tw), tx, y + 6, C_TEXT, false);
                ctx.method_51433(field_22793, equipped ? "angelegt" : "im Inventar",
                        tx, y + 18, equipped ? C_GREEN : C_MUTED, false);
            }
            y += 34;
        }
        endList(ctx);
    }

    private static String activeId(WkgShopManager.Catalog c, String kind) {
        return switch (kind) {
            case "nametag" -> c.activeNameTagId();
            case "tag" -> c.activeTagId();
            // Effects are keyed by their kind, so only one effect per kind can be active at a
            // time.
            default -> c.activeEffects().get(kind);
        };
    }

    /** Merged inventory for a kind: owned ids plus owned store items, store items
     *  supplying styling where no local definition exists. Effects are sorted by the
     *  order of the catalog's effect types. */
    private List<Owned> owned(WkgShopManager.Catalog c, String kind) {
        List<Owned> owned = new ArrayList<>();
        if ("effect".equals(kind)) {
            List<String> order = new ArrayList<>();
            for (WkgShopManager.EffectType t : c.effectTypes()) order.add(t.id());
            List<WkgShopManager.Item> effects = new ArrayList<>(c.ownedEffects());
            // A kind missing from effectTypes has index -1 and sorts first. The sort is stable, so
            // items of the same kind keep their catalog order.
            effects.sort((a, b) -> Integer.compare(order.indexOf(a.kind()), order.indexOf(b.kind())));
            for (WkgShopManager.Item fx : effects) {
                owned.add(new Owned(fx.kind(), fx.id(), fx.name(), null, null, fx));
            }
            return owned;
        }
        boolean nametags = "nametag".equals(kind);
        Map<String, WkgShopManager.Item> storeItems = new LinkedHashMap<>();
        for (WkgShopManager.Category cat : c.categories()) {
            for (WkgShopManager.Item item : cat.items()) {
                // An item listed in several categories keeps the first occurrence.
                if (item.owned() && (nametags ? item.isNameTag() : item.isTag())) storeItems.putIfAbsent(item.id(), item);
            }
        }
        // Owned ids come first, then ids known only from store items; the set drops duplicates and
        // keeps first-seen order.
        Set<String> ids = new LinkedHashSet<>(nametags ? c.ownedNameTagIds() : c.ownedTagIds());
        ids.addAll(storeItems.keySet());
        for (String id : ids) {
            WkgShopManager.Item item = storeItems.get(id);
            if (nametags) {
                NameTagStyle style = WkgCosmeticsManager.getNameTagStyle(id);
                // A local style wins. A store item supplies one only when it has colours;
                // otherwise the preview falls back to plain text.
                if (style == null && item != null && !item.colors().isEmpty()) {
                    style = WkgStoreScreen.toStyle(item);
                }
                String name = style != null ? style.getName() : (item != null ? item.name() : id);
                owned.add(new Owned("nametag", id, name, style, null, null));
            } else {
                WkgCosmeticsManager.TagData tag = WkgCosmeticsManager.getTag(id);
                if (tag == null && item != null) {
                    // The alpha byte is masked off, so the fallback tag colour is plain RGB.
                    tag = new WkgCosmeticsManager.TagData(id, item.name(),
                            WkgStoreScreen.parseColor(item.color()) & 0xFFFFFF, "normal");
                }
                owned.add(new Owned("tag", id, tag != null ? tag.name : id, null, tag, null));
            }
        }
        return owned;
    }

    /** Equip or remove, server first, then mirror locally. Effects go through the effect
     *  API, the other kinds through the shop equip API. */
    private void equip(Owned o, boolean equipped) {
        busy = true;
        // A null item id means "remove" for both the shop and the effect API.
        String itemId = equipped ? null : o.id();
        Consumer<String> ok = msg -> runOnClient(() -> {
            busy = false;
            toast(itemId != null ? o.name() + " angelegt" : o.name() + " abgelegt", C_GREEN);
            // Effects are not mirrored locally; the reload below picks up their new state.
            if (o.effect() == null) applyLocally(o.kind(), itemId);
            reload();
        });
        Consumer<String> fail = err -> runOnClient(() -> {
            busy = false;
            toast(err, C_RED);
        });
        if (o.effect() != null) {
            WkgShopManager.equipEffect(o.kind(), itemId, ok, fail);
        } else {
            if ("nametag".equals(o.kind()) && o.style() != null) {
                // The style (or tag) is registered before the server call, so the id later set
                // locally can resolve even when it came only from the store item.
                WkgCosmeticsManager.registerNameTagStyle(o.style());
            } else if ("tag".equals(o.kind()) && o.tag() != null) {
                WkgCosmeticsManager.registerTag(o.tag());
            }
            WkgShopManager.equip(o.kind(), itemId, ok, fail);
        }
    }

    /** Mirror an equip locally for all of the player's own names. */
    private void applyLocally(String kind, String itemId) {
        // The change is applied under every name the player may appear as, so the own nametag
        // updates whichever one is shown.
        for (String name : ownNames()) {
            if ("nametag".equals(kind)) {
                WkgCosmeticsManager.setPlayerNameTag(name, itemId);
            } else {
                WkgCosmeticsManager.setPlayerTag(name,
                        itemId != null ? WkgCosmeticsManager.getTag(itemId) : null);
            }
        }
    }

    /** Session name plus the account's Minecraft name and username, where present. */
    private List<String> ownNames() {
        List<String> names = new ArrayList<>();
        // The session name is added first, so previewName prefers it over the account names.
        if (field_22787 != null && field_22787.method_1548() != null) names.add(field_22787.method_1548().method_1676());
        WkgAccountData acc = WkgAccountManager.getCurrentAccount();
        if (acc != null) {
            if (acc.getMinecraftName() != null) names.add(acc.getMinecraftName());
            if (acc.getUsername() != null) names.add(acc.getUsername());
        }
        return names;
    }

    private String previewName() {
        List<String> names = ownNames();
        return names.isEmpty() ? "Spieler" : names.get(0);
    }
}
