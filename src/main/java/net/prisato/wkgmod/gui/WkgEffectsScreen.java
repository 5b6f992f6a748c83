/*
 * Shows a full-screen live preview of every name animation and of the loaded cosmetics catalog,
 * drawn with the same renderers used in game. It builds a flat list of Entry rows once: section
 * headers, then one row per animation kind, then catalog name effects and tags, with
 * Christmas-event items last. A clickable, scrollable list on the left picks the selected index,
 * and a preview panel on the right draws that entry large, beside a comparison and a chat sample.
 * With dev tools enabled, two buttons reload the catalog from another source and rebuild the
 * entries while keeping the selection by key.
 */
package net.prisato.wkgmod.gui;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.prisato.wkgmod.cosmetics.NameTagGradientRenderer;
import net.prisato.wkgmod.cosmetics.NameTagStyle;
import net.prisato.wkgmod.cosmetics.TextEffects;
import net.prisato.wkgmod.cosmetics.WkgCosmeticsManager;
import net.prisato.wkgmod.net.WkgApi;

/**
 * Live-Vorschau aller WKG-Animationen – gerendert mit demselben
 * NameTagGradientRenderer, der sie auch im Spiel zeichnet.
 */
public class WkgEffectsScreen extends class_437 {
    /**
     * Pixel height of one list row, used alike for drawing, click hit-testing, the initial scroll
     * position and the scroll step, so all four stay in step.
     */
    private static final int ROW_H = 16;
    private static final int C_BG = 0xE0101622;
    private static final int C_PANEL = 0xF0161E2E;
    private static final int C_LINE = 0xFF2A3650;
    private static final int C_TEXT = 0xFFE6EBF4;
    private static final int C_MUTED = 0xFF8A96AB;
    private static final int C_ACCENT = 0xFF38BDF8;
    private static final int C_SELECT = 0x5538BDF8;
    /**
     * Fixed gradient colours for the reference rows, so every animation is shown on the same
     * colours regardless of catalog data.
     */
    private static final List<String> SAMPLE_COLORS = List.of("#38bdf8", "#a855f7");

    private final class_437 parent;
    private final String initialKey;

    /**
     * Header rows carry only a label, with every other field null. For item rows, compareLabel and
     * compare are either both set or both null, and key is prefixed "anim:", "nt:" or "tag:" so
     * selection can be restored across rebuilds.
     */
    private record Entry(String key, boolean header, String label, String detail,
                         class_2561 listSample,
                         class_2561 bigName, class_2561 bigTag,
                         String compareLabel, class_2561 compare) {}

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Index into entries, or -1 for none; the preview only draws when it points at a non-header
     * row.
     */
    private int selected = -1;
    /**
     * Pixel offset of the list contents, kept between 0 and maxScroll() by every writer.
     */
    private int scroll;
    private int listX;
    private int listY;
    private int listW;
    private int listH;

    /**
     * Static, so the last reload result is still shown when the screen is opened again.
     */
    private static String catalogStatus = "Katalog: live (gaming.example)";
    /**
     * Blocks a second reload while one is still pending, and tints the status text while set.
     */
    private boolean loading;
    private static final String LOCAL_CATALOG = "http://localhost:9002/api/cosmetics/nametags";
    private static final String LIVE_CATALOG = "https://gaming.example/api/cosmetics/nametags";

    public WkgEffectsScreen(class_437 parent, String initialKey) {
        super(class_2561.method_43470("WKG Animationen"));
        this.parent = parent;
        this.initialKey = initialKey;
    }

    @Override
    protected void method_25426() {
        // Layout is recomputed on every init, for example after a resize, while entries are only
        // built the first time. With a width of 400, 400 * 0.42 = 168, so the minimum of 170
        // applies.
        listX = 10;
        listY = 30;
        listW = Math.max(170, (int) (this.field_22789 * 0.42));
        listH = this.field_22790 - listY - 14;
        if (entries.isEmpty()) buildEntries();

        // Buttons are placed right to left from 10 px inside the right edge. With a width of 400
        // the local button starts at 270 and the live one at 146, with a 4 px gap between them.
        if (WkgApi.hasDevTools()) {
            // Admin: Katalog aus localhost:9002 statt live nachladen.
            int bx = this.field_22789 - 10;
            bx -= 120;
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Katalog: lokal"),
                            b -> reloadCatalog(LOCAL_CATALOG, "lokal (localhost:9002)"))
                    .method_46434(bx, 5, 120, 20).method_46431());
            bx -= 124;
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Katalog: live"),
                            b -> reloadCatalog(LIVE_CATALOG, "live (gaming.example)"))
                    .method_46434(bx, 5, 120, 20).method_46431());
        }
    }

    /**
     * Starts an asynchronous load and rebuilds the list in its callback. The callback gets a null
     * error on success, and the status text is set from that.
     */
    private void reloadCatalog(String url, String label) {
        if (this.loading) return;
        this.loading = true;
        catalogStatus = "Lade Katalog " + label + " …";
        WkgCosmeticsManager.loadCosmeticsFrom(URI.create(url), error -> {
            this.loading = false;
            catalogStatus = error == null ? "Katalog: " + label : "Fehler (" + label + "): " + error;
            // Vorschau mit dem frischen Katalog neu aufbauen, Auswahl möglichst behalten.
            String key = this.selected >= 0 && this.selected < this.entries.size()
                    ? this.entries.get(this.selected).key() : null;
            // Must clear first: buildEntries only appends, so skipping this would double every
            // section.
            this.entries.clear();
            buildEntries(key);
        });
    }

    /** Echter Spielername, sonst der Sitzungsname, sonst ein Platzhalter. */
    private String playerName() {
        // Uses the in-world player name if present, then a non-blank session name, then the
        // literal placeholder.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) return mc.field_1724.method_5477().getString();
        String session = mc.method_1548() != null ? mc.method_1548().method_1676() : null;
        return session != null && !session.isBlank() ? session : "Spieler";
    }

    private void buildEntries() {
        buildEntries(this.initialKey);
    }

    /**
     * Appends all sections, then restores the selection and scroll. It relies on listH already
     * being set by init so that the scroll clamp uses the real list height.
     */
    private void buildEntries(String selectKey) {
        String name = playerName();

        // --- Abschnitt 1: Referenz – jede Animation einzeln, mit dem
        // --- Code, der sie auch im Spiel rendert (NameTagGradientRenderer).
        entries.add(new Entry(null, true, "Alle Animationen einzeln", null, null, null, null, null, null));
        for (TextEffects.Kind kind : TextEffects.Kind.values()) {
            // NONE has no animation to show, so the reference section lists every other kind.
            if (kind == TextEffects.Kind.NONE) continue;
            String anim = kind.name().toLowerCase();
            NameTagStyle style = new NameTagStyle("preview_" + anim, TextEffects.displayName(kind),
                    SAMPLE_COLORS, anim, null);
            WkgCosmeticsManager.TagData tag = new WkgCosmeticsManager.TagData("preview_" + anim, "TAG", 0x38bdf8, anim);
            entries.add(new Entry("anim:" + anim, false, TextEffects.displayName(kind),
                    "Animation \"" + anim + "\" · " + TextEffects.sourceOf(kind),
                    NameTagGradientRenderer.render("Beispiel", style),
                    NameTagGradientRenderer.render(name, style),
                    WkgCosmeticsManager.renderTagBadge(tag),
                    null, null));
        }

        // --- Abschnitt 2: Live-Katalog, je Eintrag mit direktem Vergleich.
        List<NameTagStyle> nameTags = WkgCosmeticsManager.getAllNameTags();
        List<WkgCosmeticsManager.TagData> tags = new ArrayList<>(WkgCosmeticsManager.getAllTags());
        // Nameless tags are dropped before the split, so the header counts match the rows added.
        tags.removeIf(t -> t.name == null || t.name.isBlank());

        // Normale Items zuerst, Weihnachts-Items in eigenem Abschnitt darunter.
        List<NameTagStyle> normalNameTags = nameTags.stream().filter(n -> !isXmas(n.getId())).toList();
        List<WkgCosmeticsManager.TagData> normalTags = tags.stream().filter(t -> !isXmas(t.id)).toList();
        List<NameTagStyle> xmasNameTags = nameTags.stream().filter(n -> isXmas(n.getId())).toList();
        List<WkgCosmeticsManager.TagData> xmasTags = tags.stream().filter(t -> isXmas(t.id)).toList();

        entries.add(new Entry(null, true, "Name-Effekte (" + normalNameTags.size() + ")",
                null, null, null, null, null, null));
        for (NameTagStyle style : normalNameTags) addNameTagEntry(style, name);

        entries.add(new Entry(null, true, "Tags (" + normalTags.size() + ")",
                null, null, null, null, null, null));
        for (WkgCosmeticsManager.TagData tag : normalTags) addTagEntry(tag, name);

        // The event section and both of its headers appear only if at least one event item exists.
        if (!xmasNameTags.isEmpty() || !xmasTags.isEmpty()) {
            entries.add(new Entry(null, true,
                    "❄ Weihnachten 2026 – Name-Effekte (" + xmasNameTags.size() + ")",
                    null, null, null, null, null, null));
            for (NameTagStyle style : sortByRarity(xmasNameTags, NameTagStyle::getId)) addNameTagEntry(style, name);
            entries.add(new Entry(null, true,
                    "❄ Weihnachten 2026 – Tags (" + xmasTags.size() + ")",
                    null, null, null, null, null, null));
            for (WkgCosmeticsManager.TagData tag : sortByRarity(xmasTags, t -> t.id)) addTagEntry(tag, name);
        }

        selected = -1;
        if (selectKey != null) {
            for (int i = 0; i < entries.size(); i++) {
                // Matching ignores case and does not stop early, so the last matching key wins;
                // header keys are null and never match.
                if (selectKey.equalsIgnoreCase(entries.get(i).key())) selected = i;
            }
        }
        // Index 0 is always the first header, so the fallback is the row directly below it.
        if (selected < 0) selected = 1; // erster Eintrag unter der Überschrift
        // Scrolls the selection to about a third of the way down the list. For example, row 20
        // with listH 300 gives 320 - 100 = 220, which is then clamped to maxScroll().
        scroll = Math.max(0, Math.min(selected * ROW_H - listH / 3, maxScroll()));
    }

    /**
     * Constant-first equals, so a null event for an id simply counts as not seasonal.
     */
    private static boolean isXmas(String id) {
        return "xmas".equals(WkgCosmeticsManager.getEvent(id));
    }

    // Aufsteigend seltener: common → rare → epic → legendary.
    private static final List<String> RARITY_ORDER = List.of("common", "rare", "epic", "legendary");

    // Nur-Adventskalender-Items zuletzt, sonst nach Seltenheit.
    private static <T> List<T> sortByRarity(List<T> list, Function<T, String> idOf) {
        List<T> sorted = new ArrayList<>(list);
        sorted.sort(Comparator
                .<T, Boolean>comparing(t -> WkgCosmeticsManager.isCalendarOnly(idOf.apply(t)))
                .thenComparing(t -> RARITY_ORDER.indexOf(WkgCosmeticsManager.getRarity(idOf.apply(t)))));
        return sorted;
    }

    /** " · Selten · nur im Adventskalender" – Seltenheit + Adventskalender-Hinweis, kompakt. */
    private static String rarityInfo(String id) {
        String rarity = WkgCosmeticsManager.getRarity(id);
        String label = rarity == null ? "" : switch (rarity) {
            case "common" -> " · Gewöhnlich";
            case "rare" -> " · Selten";
            case "epic" -> " · Episch";
            case "legendary" -> " · Legendär";
            default -> "";
        };
        return label + (WkgCosmeticsManager.isCalendarOnly(id) ? " · nur im Adventskalender" : "");
    }

    /**
     * The comparison row re-renders the same animation with SAMPLE_COLORS, so any visible
     * difference from the main preview comes from the item's own colours.
     */
    private void addNameTagEntry(NameTagStyle style, String name) {
        TextEffects.Kind kind = TextEffects.kindOf(style.getAnimation());
        NameTagStyle top = new NameTagStyle("cmp_" + style.getId(), style.getName(),
                SAMPLE_COLORS, style.getAnimation(), null);
        entries.add(new Entry("nt:" + style.getId(), false, style.getName(),
                style.getId() + " · " + style.getAnimation() + " → " + TextEffects.displayName(kind)
                        + rarityInfo(style.getId()),
                NameTagGradientRenderer.render("Beispiel", style),
                NameTagGradientRenderer.render(name, style),
                null,
                "Dieselbe Animation oben (" + TextEffects.displayName(kind) + ", Beispielfarben):",
                NameTagGradientRenderer.render(name, top)));
    }

    /**
     * A tag previews as a badge next to the plain white player name. The comparison badge uses
     * fixed text and colour with the same style, and it is left out when the style maps to no
     * animation.
     */
    private void addTagEntry(WkgCosmeticsManager.TagData tag, String name) {
        TextEffects.Kind kind = TextEffects.kindOf(tag.style);
        WkgCosmeticsManager.TagData top = new WkgCosmeticsManager.TagData("cmp_" + tag.id, "TAG", 0x38bdf8, tag.style);
        entries.add(new Entry("tag:" + tag.id, false, tag.name,
                tag.id + " · Stil: " + tag.style + " → " + TextEffects.displayName(kind)
                        + rarityInfo(tag.id),
                WkgCosmeticsManager.renderTagBadge(tag),
                class_2561.method_43470(name).method_10862(class_2583.field_24360.method_36139(0xFFFFFF)),
                WkgCosmeticsManager.renderTagBadge(tag),
                kind == TextEffects.Kind.NONE ? null
                        : "Genau so oben bei „" + TextEffects.displayName(kind) + "“:",
                kind == TextEffects.Kind.NONE ? null : WkgCosmeticsManager.renderTagBadge(top)));
    }

    /**
     * For example, 40 rows * 16 = 640 px against listH 300 gives 340; a list shorter than the
     * panel gives 0.
     */
    private int maxScroll() {
        return Math.max(0, entries.size() * ROW_H - listH);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Draw order sets layering: background, texts, list, preview, and finally super, so the
        // buttons end up on top.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, C_BG);
        ctx.method_51439(this.field_22793,
                class_2561.method_43470("✦ WKG Animationen – Live-Vorschau")
                        .method_10862(class_2583.field_24360.method_10982(true)),
                listX, 10, C_ACCENT, true);
        // Right-aligns the build text to the list's right edge by subtracting its measured width.
        ctx.method_51433(this.field_22793, "Build " + WkgApi.BUILD_TIME,
                listX + listW - this.field_22793.method_1727("Build " + WkgApi.BUILD_TIME), 12, C_MUTED, false);
        ctx.method_51433(this.field_22793, "Klicken zum Auswählen · Mausrad scrollt · ESC schließt",
                listX, this.field_22790 - 9, C_MUTED, false);
        if (WkgApi.hasDevTools()) {
            ctx.method_51433(this.field_22793, catalogStatus, listX + listW + 12, 12,
                    this.loading ? C_ACCENT : C_MUTED, false);
        }

        renderList(ctx, mouseX, mouseY);
        renderPreview(ctx);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * A clip region keeps partly scrolled rows inside the panel; it must be closed again at the
     * end of the method.
     */
    private void renderList(class_332 ctx, int mouseX, int mouseY) {
        ctx.method_25294(listX, listY, listX + listW, listY + listH, C_PANEL);
        ctx.method_73198(listX, listY, listW, listH, C_LINE);

        ctx.method_44379(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
        // With listW 170 this is 85, so labels are trimmed to 75 px and the sample starts 85 px
        // into the row.
        int labelW = Math.min(110, listW / 2);
        for (int i = 0; i < entries.size(); i++) {
            // Row top in screen space; the click handler inverts this same formula.
            int y = listY + 2 + i * ROW_H - scroll;
            // Rows entirely outside the panel are skipped, so cost stays flat for long lists.
            if (y + ROW_H < listY || y > listY + listH) continue;
            Entry e = entries.get(i);
            if (e.header()) {
                ctx.method_51439(this.field_22793,
                        class_2561.method_43470(e.label()).method_10862(class_2583.field_24360.method_10982(true)),
                        listX + 6, y + 4, C_ACCENT, false);
                ctx.method_25294(listX + 4, y + ROW_H - 2, listX + listW - 4, y + ROW_H - 1, C_LINE);
                continue;
            }
            // The extra panel bounds check stops a clipped row from showing hover when the cursor
            // is above or below the panel.
            boolean hover = mouseX >= listX && mouseX < listX + listW
                    && mouseY >= y && mouseY < y + ROW_H
                    && mouseY >= listY && mouseY < listY + listH;
            if (i == selected) {
                ctx.method_25294(listX + 2, y, listX + listW - 2, y + ROW_H, C_SELECT);
            } else if (hover) {
                ctx.method_25294(listX + 2, y, listX + listW - 2, y + ROW_H, 0x22ffffff);
            }
            ctx.method_51433(this.field_22793,
                    this.field_22793.method_27523(e.label(), labelW - 10),
                    listX + 8, y + 4, C_TEXT, false);
            if (e.listSample() != null) {
                ctx.method_51439(this.field_22793, e.listSample(), listX + labelW, y + 4, 0xffffffff, true);
            }
        }
        ctx.method_44380();
    }

    /**
     * The empty panel is always drawn; content is only added for a valid, non-header selection.
     */
    private void renderPreview(class_332 ctx) {
        int px = listX + listW + 12;
        int py = listY;
        int pw = this.field_22789 - px - 10;
        int ph = listH;
        ctx.method_25294(px, py, px + pw, py + ph, C_PANEL);
        ctx.method_73198(px, py, pw, ph, C_LINE);

        if (selected < 0 || selected >= entries.size() || entries.get(selected).header()) return;
        Entry e = entries.get(selected);
        int x = px + 12;
        int y = py + 10;

        ctx.method_51439(this.field_22793,
                class_2561.method_43470(e.label()).method_10862(class_2583.field_24360.method_10982(true)),
                x, y, C_TEXT, false);
        ctx.method_51433(this.field_22793, this.field_22793.method_27523(e.detail(), pw - 24),
                x, y + 12, C_MUTED, false);
        // Fixed 34 px clears the bold title and the detail line; each later block moves y by its
        // own scaled height.
        y += 34;

        if (e.bigName() != null) { drawScaled(ctx, e.bigName(), x, y, 3.0f); y += 40; }
        if (e.bigTag() != null) { drawScaled(ctx, e.bigTag(), x, y, 2.0f); y += 30; }
        if (e.compare() != null) {
            ctx.method_51433(this.field_22793, e.compareLabel(), x, y, C_MUTED, false);
            y += 12;
            drawScaled(ctx, e.compare(), x, y, 2.0f);
            y += 30;
        }

        ctx.method_51433(this.field_22793, "Im Chat:", x, y, C_MUTED, false);
        y += 12;
        // Builds the sample chat line in chat order: tag badge, then name, then a grey message.
        class_5250 chat = class_2561.method_43473();
        if (e.bigTag() != null) chat.method_10852(e.bigTag());
        if (e.bigName() != null) chat.method_10852(e.bigName());
        chat.method_10852(class_2561.method_43470(": Hallo, so sieht es im Chat aus!")
                .method_10862(class_2583.field_24360.method_36139(0xaaaaaa)));
        ctx.method_51439(this.field_22793, chat, x, y, 0xffffffff, true);
    }

    /**
     * The push/pop pair limits the transform to this text; drawing at 0,0 after translate keeps x
     * and y unscaled.
     */
    private void drawScaled(class_332 ctx, class_2561 text, int x, int y, float scale) {
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(x, y);
        ctx.method_51448().scale(scale, scale);
        ctx.method_51439(this.field_22793, text, 0, 0, 0xffffffff, true);
        ctx.method_51448().popMatrix();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only button 0 selects; other buttons, and clicks outside the list, go to super.
        if (click.method_74245() == 0) {
            int mx = (int) click.comp_4798(), my = (int) click.comp_4799();
            if (mx >= listX && mx < listX + listW && my >= listY && my < listY + listH) {
                // Inverse of the row formula in renderList. For example, my 100, listY 30, scroll
                // 0 gives (100 - 30 - 2) / 16 = 4.
                int i = (my - listY - 2 + scroll) / ROW_H;
                // Header rows can't be selected; the click falls through to super.
                if (i >= 0 && i < entries.size() && !entries.get(i).header()) {
                    selected = i;
                    return true;
                }
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // One wheel notch (verticalAmount 1) moves two rows, which is 32 px; positive amounts
        // scroll up. The event is always consumed.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (verticalAmount * ROW_H * 2)));
        return true;
    }

    @Override
    public boolean method_25421() { return false; }

    /** Zurück zum übergebenen Eltern-Screen. */
    @Override
    public void method_25419() {
        // open() passes a null parent, so in that case null is handed to the client here.
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    /**
     * The new screen has no parent to return to; the initial key selects a row if it matches an
     * entry key.
     */
    public static void open(String initialKey) {
        class_310 mc = class_310.method_1551();
        // Über die Client-Warteschlange öffnen statt direkt im laufenden Aufruf.
        mc.method_63588(() -> mc.method_1507(new WkgEffectsScreen(null, initialKey)));
    }
}
