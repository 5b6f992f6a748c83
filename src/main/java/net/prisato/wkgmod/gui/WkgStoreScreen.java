/*
 * Draws the store tab of the hub screen from the catalog that WkgShopManager holds: a wrapping row
 * of category chips, then a scrollable list of offers, each with a preview, a name line, a sub
 * line and price buttons on the right. Opening the screen reloads the catalog at most once every
 * 15 seconds. The chosen category and the refresh time are static, so they carry over when the
 * screen is reopened. Buying takes two clicks: the first stores an "id:currency" key in
 * pendingBuy, which turns that button into a confirm button, and the second calls buy. While a
 * purchase is running, busy stops further purchases; a successful purchase then refreshes both the
 * profile and the catalog.
 */
package net.prisato.wkgmod.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_156;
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
import net.prisato.wkgmod.net.WkgApi;
import net.prisato.wkgmod.shop.WkgShopManager;

/**
 * Der Laden-Tab – bedient direkt aus dem Katalog ({@link WkgShopManager}).
 * Kategorien-Tabs, Angebote als listenförmige Zeilen, Vorschau per
 * {@link WkgMiniText} bzw. dem Namensschild-Renderer.
 *
 * <p>Preis-Icons sind Unicode-Emojis.</p>
 */
public class WkgStoreScreen extends WkgHubScreen {

    /**
     * Width in pixels kept free at the left of each row for the preview; the name and description
     * column starts after it.
     */
    private static final int PREVIEW_W = 96;

    /** Aktuell gewählte Kategorie. */
    private static String selectedCategoryId = null;
    /**
     * Shared by all instances, so the 15-second throttle holds across reopenings; 0 makes the
     * first open always reload.
     */
    private static long lastRefresh = 0;

    /** Erster Klick legt ein Item zum Kauf vor, zweiter kauft – kurze Bestätigung. */
    private String pendingBuy = null;

    /**
     * True while a refresh is outstanding; it only decides which message an empty category shows.
     */
    private boolean loading = false;
    /**
     * Set during a purchase; while it is true, price and confirm buttons are drawn without an
     * action.
     */
    private boolean busy = false;

    public WkgStoreScreen(class_437 parent) {
        super(class_2561.method_43470("WKG Store"), parent);
    }

    @Override
    protected Tab tab() {
        return Tab.STORE;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // If the last refresh was, for example, 10 000 ms ago, the cached catalog is reused; after
        // 15 001 ms a new request starts.
        if (System.currentTimeMillis() - lastRefresh > 15_000) reload();
    }

    private void reload() {
        // The timestamp is set before the request, so a failed refresh also counts toward the
        // throttle.
        lastRefresh = System.currentTimeMillis();
        loading = true;
        // On failure, loading is cleared and the fallback to the account page runs on the client
        // thread.
        WkgShopManager.refresh(c -> loading = false, e -> { loading = false; runOnClient(this::backToAccountIfLoggedOut); });
    }

    @Override
    protected void renderPage(class_332 ctx, int mouseX, int mouseY, float delta) {
        WkgShopManager.Catalog catalog = WkgShopManager.getCatalog();
        int right = conX + conW;

        heading(ctx, "Store");
        int tx = conX + field_22793.method_1727("Store") + 12;
        button(ctx, tx, conY - 2, "Web-Shop ↗", C_ACCENT, mouseX, mouseY,
                () -> class_156.method_668().method_673(WkgApi.website("/shop")));

        // Balance pills are laid out from the right edge leftward: pill returns its left edge, and
        // the candy pill sits 4 px left of the shards pill. Both are shown only once a catalog has
        // been fetched, and the candy pill only for a balance above zero.
        int px = right;
        if (catalog.fetchedAt() > 0) {
            px = pill(ctx, px, conY, catalog.shards() + " \uD83D\uDC8E", C_PURPLE);
            if (catalog.candy() > 0) pill(ctx, px - 4, conY, catalog.candy() + " \uD83C\uDF6C", C_RED);
        }

        WkgShopManager.Category selected = selectedCategory(catalog);

        int x = conX, y = conY + 19;
        for (WkgShopManager.Category c : catalog.categories()) {
            int w = field_22793.method_1727(c.label()) + 12;
            // A chip that would pass the right edge starts a new row 17 px lower at conX.
            if (x + w > right) { x = conX; y += 17; }
            boolean active = selected != null && c.id().equals(selected.id());
            // Selecting a category resets the scroll position and drops any pending confirmation,
            // so a half-finished purchase cannot carry over to another list.
            x += chip(ctx, x, y, c.label(), active, mouseX, mouseY, () -> {
                selectedCategoryId = c.id();
                scroll = 0;
                pendingBuy = null;
            }) + 4;
        }
        int top = y + 20;

        if (selected == null || selected.items().isEmpty()) {
            // An empty list reads as "loading" while a refresh runs or before the first fetch, and
            // otherwise as an empty category.
            String msg = (loading || catalog.fetchedAt() == 0) ? "Lade Store..." : "In dieser Kategorie gibt es gerade nichts.";
            ctx.method_51433(field_22793, msg, conX, top + 6, C_MUTED, false);
            return;
        }

        // The weekly category gets a note about the next change, which pushes the list down by 13
        // px.
        if ("weekly".equals(selected.id()) && catalog.weeklyNextChange() != null) {
            ctx.method_51433(field_22793, "Jede Woche neu · nächstes Angebot ab Montag, " + catalog.weeklyNextChange(),
                    conX, top, C_YELLOW, false);
            top += 13;
        }

        String previewName = previewName();
        int rowH = 34;
        // The content height is items × 34, so for example 5 offers give 170 px to scroll. The
        // returned y is where the first row is drawn.
        int rowY = beginList(ctx, conX, top, conW, bodyBottom() - top, selected.items().size() * rowH);
        for (WkgShopManager.Item item : selected.items()) {
            // Each row is drawn 4 px shorter than its slot to leave a gap; owned items pass green
            // as the row colour.
            row(ctx, conX, rowY, conW, rowH - 4, mouseX, mouseY, item.owned() ? C_GREEN : 0);

            // rechts: Preis- bzw. Status-Buttons, Rest zeichnet sich drumherum
            int bx = storeButtons(ctx, catalog, item, right - 6, rowY + 7, mouseX, mouseY);
            // The text column runs from after the preview to 6 px before the buttons. With conX 10
            // it starts at 112, and if the buttons begin at 300 it is 182 px wide.
            int textX = conX + 6 + PREVIEW_W;
            int tw = bx - textX - 6;
            if (item.isEffect()) {
                ctx.method_51433(field_22793, trim(item.kindLabel(), 88), conX + 6, rowY + 11, parseColor(item.color()), false);
                // 40 px are held back for the slot and check-mark suffixes appended after the
                // name.
                class_5250 name = class_2561.method_43470(trim(item.name(), tw - 40)).method_54663(rarityColor(item.rarity()));
                if (item.slot() != null) name.method_10852(class_2561.method_43470(" · " + item.slot()).method_54663(C_YELLOW));
                if (item.owned()) name.method_10852(class_2561.method_43470(" ✔").method_54663(C_GREEN));
                drawLine(ctx, name, textX, rowY + 6, tw);
                // A German message template is rendered through WkgMiniText with the player's own
                // name. Without one, the plain description is used, or an empty text if there is
                // none.
                class_2561 desc = item.messageDe() != null ? WkgMiniText.render(item.messageDe(), previewName)
                        : class_2561.method_43470(item.description() != null ? item.description() : "").method_54663(C_MUTED);
                drawLine(ctx, desc, textX, rowY + 18, tw);
            } else {
                // Vorschau: Tag / Namensschild
                ctx.method_51439(field_22793, storePreview(item, previewName), conX + 6, rowY + 11, C_TEXT, false);
                class_2561 name = class_2561.method_43470(trim(item.name(), tw - 12))
                        .method_10852(item.owned() ? class_2561.method_43470(" ✔").method_54663(C_GREEN) : class_2561.method_43473());
                ctx.method_51439(field_22793, name, textX, rowY + 6, C_TEXT, false);
                // Bundles with contents list their item count and names instead of the
                // description.
                String sub = item.isBundle() && !item.bundleItems().isEmpty()
                        ? item.bundleItems().size() + " Items: " + String.join(", ", item.bundleItems())
                        : (item.description() != null ? item.description() : "");
                ctx.method_51433(field_22793, trim(sub, tw), textX, rowY + 18, C_MUTED, false);
            }
            rowY += rowH;
        }
        endList(ctx);
    }

    /** Zeichnet nur die erste umbrochene Zeile (kein Überlappen). */
    private void drawLine(class_332 ctx, class_2561 text, int x, int y, int width) {
        // The text is wrapped to at least 10 px, and only the first wrapped line is drawn, so long
        // text never spills into the next row.
        List<class_5481> lines = field_22793.method_1728(text, Math.max(10, width));
        if (!lines.isEmpty()) ctx.method_51430(field_22793, lines.get(0), x, y, C_TEXT, false);
    }

    /** Rendert die rechten Zeilen-Buttons (ein Kauf-Button, plus Candy-Button bei Effekten); liefert den linken Rand. */
    private int storeButtons(class_332 ctx, WkgShopManager.Catalog catalog, WkgShopManager.Item item, int right, int y, int mx, int my) {
        // Owned and locked items get a single button without an action; its left edge is still
        // returned for the text layout.
        if (item.owned()) {
            return buttonRight(ctx, right, y, item.isBundle() ? "Komplett" : "Im Besitz", C_DIM, mx, my, null);
        }
        if (item.community() && !catalog.communityAccess()) {
            return buttonRight(ctx, right, y, "\uD83D\uDD12 Community", C_DIM, mx, my, null);
        }
        // Shards zuerst (rechts), Candy-Preis links davon – nur bei Effekten wählbar
        int left = priceButton(ctx, catalog, item, "shards", right, y, mx, my);
        // A candy button appears only for effects whose candy price is 0 or more, placed 4 px left
        // of the shards button.
        if (item.isEffect() && item.candyPrice() >= 0) {
            left = priceButton(ctx, catalog, item, "candy", left - 4, y, mx, my);
        }
        return left;
    }

    private int priceButton(class_332 ctx, WkgShopManager.Catalog catalog, WkgShopManager.Item item,
                            String currency, int right, int y, int mx, int my) {
        boolean candy = "candy".equals(currency);
        long price = candy ? item.candyPrice() : item.price();
        String unit = candy ? " \uD83C\uDF6C" : " \uD83D\uDC8E";
        // The currency is part of the key, so confirming a shards price does not also confirm the
        // candy price of the same item.
        String key = item.id() + ":" + currency;
        if (key.equals(pendingBuy)) {
            return buttonRight(ctx, right, y, "Kaufen?", C_GREEN, mx, my, busy ? null : () -> buy(item, currency));
        }
        // For example, 120 shards against a price of 150 is not affordable: the button is dimmed
        // and has no action.
        boolean affordable = (candy ? catalog.candy() : catalog.shards()) >= price;
        return buttonRight(ctx, right, y, price + unit, affordable ? (candy ? C_RED : C_ACCENT) : C_DIM, mx, my,
                busy || !affordable ? null : () -> {
                    pendingBuy = key;
                    toast("Nochmal klicken, um " + item.name() + " für " + price + unit + " zu kaufen.", C_MUTED);
                });
    }

    /**
     * A stored id that matches no current category falls back to the first one; with no categories
     * at all the result is null.
     */
    private WkgShopManager.Category selectedCategory(WkgShopManager.Catalog catalog) {
        for (WkgShopManager.Category c : catalog.categories()) {
            if (c.id().equals(selectedCategoryId)) return c;
        }
        return catalog.categories().isEmpty() ? null : catalog.categories().get(0);
    }

    private void buy(WkgShopManager.Item item, String currency) {
        // busy is set and the pending confirmation cleared before the request, so no second
        // purchase can start meanwhile.
        busy = true;
        pendingBuy = null;
        // On success, the profile refresh ignores its results and reload fetches the catalog
        // again, so owned flags and balances update. For effects, the toast adds a hint about the
        // Identity page.
        Consumer<String> ok = msg -> runOnClient(() -> {
            busy = false;
            toast(item.isEffect() ? msg + " Anlegen auf der Identity-Seite." : msg, C_GREEN);
            WkgAccountManager.refreshProfile(a -> {}, e -> {});
            reload();
        });
        Consumer<String> fail = err -> runOnClient(() -> {
            busy = false;
            toast(err, C_RED);
        });
        // Only effects pass a currency. Other items only ever get the shards button, so their
        // purchase takes no currency.
        if (item.isEffect()) WkgShopManager.buyEffect(item.id(), currency, ok, fail);
        else WkgShopManager.buy(item.id(), ok, fail);
    }

    /** Eigene Namen für die Vorschau (Spielname, Minecraft-Name, WKG-Username). */
    private List<String> ownNames() {
        List<String> names = new ArrayList<>();
        // The order sets the preview name: first the name from the game session, then the linked
        // Minecraft name, then the WKG username.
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
        // Falls back to "Spieler" when no name is known.
        return names.isEmpty() ? "Spieler" : names.get(0);
    }

    /** Vorschau für Tags und Namensschilder – direkt aus dem Katalog. */
    private class_2561 storePreview(WkgShopManager.Item item, String playerName) {
        // The name is trimmed to 88 px so the preview stays inside the 96 px column.
        String name = trim(playerName, 88);
        if (item.isNameTag() && !item.colors().isEmpty()) {
            return NameTagGradientRenderer.render(name, toStyle(item));
        }
        if (item.isTag()) {
            // Badge-Renderer; Fallback für reine Shop-Tags
            WkgCosmeticsManager.TagData tag = WkgCosmeticsManager.getTag(item.id());
            // When the cosmetics manager has no entry, a tag is built from the shop item, with the
            // alpha bits of its colour masked off.
            if (tag == null) tag = new WkgCosmeticsManager.TagData(item.id(), item.name(),
                    parseColor(item.color()) & 0xFFFFFF, "normal");
            class_5250 badge = WkgCosmeticsManager.renderTagBadge(tag);
            return badge != null ? badge : class_2561.method_43470(item.name());
        }
        // Items that are neither name tags with colours nor tags show a yellow package symbol.
        return class_2561.method_43470("\uD83D\uDCE6").method_54663(C_YELLOW);
    }

    static NameTagStyle toStyle(WkgShopManager.Item item) {
        // A missing animation becomes "none".
        return new NameTagStyle(item.id(), item.name(), item.colors(),
                item.animation() != null ? item.animation() : "none", item.glow());
    }

    static int rarityColor(String rarity) {
        // Colours are ARGB with full alpha; null gives white and an unknown rarity a grey.
        if (rarity == null) return 0xFFFFFFFF;
        return switch (rarity) {
            case "rare" -> 0xFF7DD3FC;
            case "epic" -> 0xFFE879F9;
            case "legendary" -> 0xFFFCD34D;
            default -> 0xFFCBD5E1;
        };
    }

    static int parseColor(String hex) {
        try {
            // A "#" is stripped, the rest is read as hex and full alpha is added: "#FF8800"
            // becomes 0xFFFF8800. Null or unparsable input falls into the catch and gives white.
            return 0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16);
        } catch (Exception e) {
            return 0xFFFFFFFF;
        }
    }
}
