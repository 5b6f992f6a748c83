/*
 * Draws a centered hub window whose sidebar lists tab entries, while a subclass fills the content
 * area through renderPage. Each frame the render method clears the click list and then draws the
 * frame, the sidebar, the page and the toast. The drawing helpers register clickable rectangles as
 * they draw, and a left click runs the action of the last registered rectangle under the cursor.
 * Scrolling lists are bracketed by beginList and endList, which set a vertical clip that hover
 * tests and click registration both honour. Switching tabs builds a new subclass instance with the
 * same parent, and one static toast message is shared by every hub screen.
 */
package net.prisato.wkgmod.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_634;
import net.minecraft.class_639;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_7532;
import net.prisato.wkgmod.WkgMod;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.events.WkgEventsManager;
import net.prisato.wkgmod.friends.WkgFriendsManager;

/**
 * Common shell of all hub screens: a centered window with a fixed sidebar for
 * navigation and a content area owned by the concrete tab.
 *
 * <p>Clicks are handled through areas registered with {@link #addHit} rather
 * than through Minecraft's widget system.
 */
public abstract class WkgHubScreen extends class_437 {

    /**
     * Colors are 0xAARRGGBB. Several helpers keep the RGB part and replace the top byte to get
     * translucent variants, as in (c & 0x00FFFFFF) | 0x33000000.
     */
    protected static final int C_WINDOW    = 0xEE0E1016;
    protected static final int C_SIDEBAR   = 0x0AFFFFFF;
    protected static final int C_LINE      = 0xFF2A3140;
    protected static final int C_ROW       = 0x0DFFFFFF;
    protected static final int C_ROW_HOVER = 0x1438BDF8;
    protected static final int C_TEXT      = 0xFFFFFFFF;
    protected static final int C_MUTED     = 0xFF8B95A3;
    protected static final int C_DIM       = 0xFF5B6575;
    protected static final int C_DARK      = 0xFF0B0F14;
    protected static final int C_ACCENT    = 0xFF38BDF8;
    protected static final int C_GREEN     = 0xFF4ADE80;
    protected static final int C_YELLOW    = 0xFFFACC15;
    protected static final int C_RED       = 0xFFF87171;
    protected static final int C_PURPLE    = 0xFFD8B4FE;

    /**
     * Declaration order is the sidebar order, because visibleTabs walks values() front to back.
     */
    public enum Tab { ACCOUNT, CURRENT, EVENTS, PROJECTS, FRIENDS, CHAT, IDENTITY, STORE }

    /**
     * Palette for letter tiles; letter() picks an entry from the lowercased name's hash, so the
     * same name always gets the same color.
     */
    private static final int[] AVATAR_COLORS = {
            C_ACCENT, 0xFFA855F7, C_GREEN, 0xFFF59E0B, 0xFFF472B6,
            0xFF60A5FA, C_YELLOW, 0xFF34D399
    };

    /**
     * Fixed layout metrics: the content area starts SIDEBAR_W + PAD to the right of the window
     * edge, and buttons and icon buttons are BUTTON_H tall.
     */
    protected static final int SIDEBAR_W = 104;
    protected static final int PAD = 10;
    protected static final int ROW_H = 30;
    protected static final int BUTTON_H = 16;

    /**
     * Passed on to every screen that switchTo creates, so closing from any tab returns to the same
     * screen the hub was opened from.
     */
    protected final class_437 parent;

    /** Outer window and inner content area, computed in init. */
    protected int winX, winY, winW, winH;
    protected int conX, conY, conW, conH;

    /**
     * A clickable rectangle plus its action. The list is rebuilt on every frame, so only areas
     * drawn in the current frame can be clicked.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}
    private final List<Hit> hits = new ArrayList<>();

    /** Vertical clipping of the currently open scrolling list. */
    private int clipTop = Integer.MIN_VALUE;
    /**
     * At these extremes the clip checks in inside and addHit always pass, which is the state
     * outside a scrolling list.
     */
    private int clipBottom = Integer.MAX_VALUE;

    /** Scroll offset of the scrolling list. */
    protected int scroll = 0;
    /**
     * Geometry from the last beginList. endList uses it for the scrollbar, and the wheel handler
     * uses it between frames, which is why maxScroll survives endList.
     */
    private int listX, listY, listW, listH, maxScroll = 0;

    /**
     * Static, so a toast raised on one tab is still shown after switchTo replaces the screen with
     * a new instance.
     */
    private static String toastText = null;
    private static int toastColor = C_GREEN;
    private static long toastAt = 0L;

    protected WkgHubScreen(class_2561 title, class_437 parent) {
        super(title);
        this.parent = parent;
    }

    /** Entry point of the hub; opens the account tab. */
    public static class_437 open(class_437 parent) {
        // Always starts on the account tab, whether or not the user is logged in.
        return new WkgAccountScreen(parent);
    }

    /** The active tab; never changes within one screen instance. */
    protected abstract Tab tab();

    /** Render the page content; coordinates are absolute. */
    protected abstract void renderPage(class_332 ctx, int mouseX, int mouseY, float delta);

    @Override
    protected void method_25426() {
        // Recomputed on each init call, for example after a resize. For a 400x250 screen: winW =
        // min(440, 384) = 384, winH = min(290, 234) = 234, winX = winY = 8, conX = 8 + 104 + 10 =
        // 122, conY = 18, conW = 384 - 104 - 20 = 260, conH = 214.
        winW = Math.min(440, this.field_22789 - 16);
        winH = Math.min(290, this.field_22790 - 16);
        winX = (this.field_22789 - winW) / 2;
        winY = (this.field_22790 - winH) / 2;
        conX = winX + SIDEBAR_W + PAD;
        conY = winY + PAD;
        conW = winW - SIDEBAR_W - PAD * 2;
        conH = winH - PAD * 2;
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // Hands the parent screen back to the client's method_1507, the same call switchTo uses.
        // Nothing happens if the client field is null.
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    /** Bottom edge of the page body; the strip below it is kept free for the toast line. */
    protected int bodyBottom() { return conY + conH - 12; }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Must run before any drawing, because renderSidebar and renderPage re-register their
        // click areas during this frame. Areas registered later are checked first on a click.
        hits.clear();
        ctx.method_25294(winX, winY, winX + winW, winY + winH, C_WINDOW);
        ctx.method_73198(winX, winY, winW, winH, C_LINE);

        renderSidebar(ctx, mouseX, mouseY);
        renderPage(ctx, mouseX, mouseY, delta);
        renderToast(ctx);

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    // --- sidebar ----------------------------------------------------------

    private void renderSidebar(class_332 ctx, int mouseX, int mouseY) {
        // Sidebar entries start 28 px below the window top; each is 20 px tall with a 22 px pitch.
        int x = winX, w = SIDEBAR_W;
        ctx.method_25294(x + 1, winY + 1, x + w, winY + winH - 1, C_SIDEBAR);
        ctx.method_51742(x + w, winY, winY + winH - 1, C_LINE); // separator

        ctx.method_51439(this.field_22793, class_2561.method_43470("★ WKG"), x + 12, winY + 10, C_ACCENT, false);

        boolean loggedIn = WkgAccountManager.isLoggedIn();
        int y = winY + 28;
        for (Tab t : visibleTabs()) {
            boolean active = t == tab();
            // Account stays reachable while logged out. The other entries are drawn dimmed, get no
            // hover and register no click area.
            boolean enabled = t == Tab.ACCOUNT || loggedIn;
            boolean hover = enabled && !active && inside(mouseX, mouseY, x + 1, y, w - 1, 20);

            if (active) {
                // The active entry gets an accent fill at alpha 0x1A plus a solid 2 px accent bar
                // at its left edge.
                ctx.method_25294(x + 1, y, x + w, y + 20, (C_ACCENT & 0x00FFFFFF) | 0x1A000000);
                ctx.method_25294(x + 1, y, x + 3, y + 20, C_ACCENT);
            } else if (hover) {
                ctx.method_25294(x + 1, y, x + w, y + 20, C_ROW);
            }

            // Active or hovered entries are white, enabled ones muted and disabled ones dim.
            int color = active || hover ? C_TEXT : (enabled ? C_MUTED : C_DIM);
            ctx.method_51439(this.field_22793,
                    class_2561.method_43470(icon(t) + " " + label(t, w - 40)), x + 12, y + 6, color, false);

            String badge = badge(t);
            // Badges are hidden on disabled entries, so counts don't show while logged out.
            if (badge != null && enabled) {
                ctx.method_51433(this.field_22793, badge,
                        x + w - 8 - this.field_22793.method_1727(badge), y + 6, C_GREEN, false);
            }
            if (enabled && !active) {
                // The active entry gets no click area, so the sidebar never rebuilds the tab
                // already open.
                addHit(x + 1, y, w - 1, 20, () -> switchTo(t));
            }
            y += 22;
        }
    }

    /** Visible tabs; the project-bound ones only appear on a project server. */
    private List<Tab> visibleTabs() {
        List<Tab> tabs = new ArrayList<>();
        for (Tab t : Tab.values()) {
            // Evaluated on each iteration; this gives the same answer every time unless the
            // project id changes during the loop.
            boolean onProject = WkgMod.getCurrentProjectId() != null;
            if (t == Tab.CURRENT && !onProject) continue;
            // Events also needs the events manager to hold a project id; being on a project server
            // alone is not enough.
            if (t == Tab.EVENTS && (!onProject || WkgEventsManager.getProjectId() == null)) continue;
            // Projekte is the non-project view; on a project server it's this project instead
            if (t == Tab.PROJECTS && onProject) continue;
            tabs.add(t);
        }
        return tabs;
    }

    private static String icon(Tab t) {
        return switch (t) {
            case ACCOUNT  -> "◆";
            case CURRENT  -> "●";
            case EVENTS   -> "✪";
            case PROJECTS -> "▣";
            case FRIENDS  -> "☺";
            case CHAT     -> "✉";
            case IDENTITY -> "☻";
            case STORE    -> "✦";
        };
    }

    /**
     * The sidebar passes w - 40 = 64 px, so long names such as a project name end with an
     * ellipsis.
     */
    private String label(Tab t, int maxWidth) {
        String s = switch (t) {
            case ACCOUNT  -> "Account";
            // Shows the current project's name when one is known and falls back to "Projekt".
            case CURRENT  -> WkgMod.getCurrentProjectName() != null ? WkgMod.getCurrentProjectName() : "Projekt";
            case EVENTS   -> "Events";
            case PROJECTS -> "Projekte";
            case FRIENDS  -> "Freunde";
            case CHAT     -> "Chat";
            case IDENTITY -> "Identity";
            case STORE    -> "Store";
        };
        return trim(s, maxWidth);
    }

    private static String badge(Tab t) {
        if (t == Tab.EVENTS) {
            // Counts only events whose start time lies after now. A count of zero returns null, so
            // no badge is drawn.
            long upcoming = WkgEventsManager.getEvents().stream()
                    .filter(e -> e.startsAt() > WkgEventsManager.now()).count();
            return upcoming > 0 ? String.valueOf(upcoming) : null;
        }
        if (t == Tab.FRIENDS) {
            // Like the events badge, zero online friends gives null, so no badge is drawn.
            long online = WkgFriendsManager.getSnapshot().onlineCount();
            return online > 0 ? String.valueOf(online) : null;
        }
        return null;
    }

    protected void switchTo(Tab t) {
        // Always builds a fresh screen, so per-screen state such as scroll starts again at 0; only
        // the static toast carries over.
        if (this.field_22787 == null) return;
        this.field_22787.method_1507(switch (t) {
            case ACCOUNT  -> new WkgAccountScreen(parent);
            case CURRENT  -> new WkgCurrentProjectScreen(parent);
            case EVENTS   -> new WkgEventsScreen(parent);
            case PROJECTS -> new WkgProjectsScreen(parent);
            case FRIENDS  -> new WkgFriendsScreen(parent);
            case CHAT     -> new WkgChatScreen(parent);
            case IDENTITY -> new WkgIdentityScreen(parent);
            case STORE    -> new WkgStoreScreen(parent);
        });
    }

    // --- shared primitives -------------------------------------------------

    protected void heading(class_332 ctx, String text) {
        // Bold title drawn at the top-left of the content area, 2 px below conY.
        ctx.method_51439(this.field_22793,
                class_2561.method_43470(text).method_27694(s -> s.method_10982(true)), conX, conY + 2, C_TEXT, false);
    }

    /** Bordered button; returns its width; a null action renders it greyed. */
    protected int button(class_332 ctx, int x, int y, String label, int color,
                         int mouseX, int mouseY, Runnable action) {
        // Width is the label width plus 7 px of padding on each side; a 30 px label gives a 44 px
        // button.
        int w = this.field_22793.method_1727(label) + 14;
        boolean enabled = action != null;
        int c = enabled ? color : C_DIM;
        boolean hover = enabled && inside(mouseX, mouseY, x, y, w, BUTTON_H);
        if (hover) {
            // The hover fill reuses the border color at alpha 0x33.
            ctx.method_25294(x, y, x + w, y + BUTTON_H, (c & 0x00FFFFFF) | 0x33000000);
        }
        ctx.method_73198(x, y, w, BUTTON_H, c);
        ctx.method_51433(this.field_22793, label, x + 7, y + 4, c, false);
        // A disabled button is still drawn, in C_DIM, but registers no click area.
        if (enabled) addHit(x, y, w, BUTTON_H, action);
        return w;
    }

    // --- Icons (Freund hinzufügen / entfernen), aktiv weiß, deaktiviert grau ---
    protected static final class_2960 ICON_ADD_FRIEND =
            class_2960.method_60655("wkg-mod", "textures/gui/add_friend.png");
    protected static final class_2960 ICON_REMOVE_FRIEND =
            class_2960.method_60655("wkg-mod", "textures/gui/remove_friend.png");

    // Rotes Kreuz-Icon (Dekline / Ablehnen)
    protected static final class_2960 ICON_CROSS =
            class_2960.method_60655("wkg-mod", "textures/gui/red_cross.png");

    /** Quadratischer Icon-Button, rechtsbündig bei {@code right}; aktiv weiß, sonst grau.
     *  Hover färbt den Hintergrund. */
    protected int iconButtonRight(class_332 ctx, int right, int y,
                                  class_2960 icon, int mouseX, int mouseY, Runnable action) {
        // A 16 px square that ends at right. The returned left edge lets callers stack more
        // controls to its left.
        int x = right - BUTTON_H;
        boolean hover = action != null && inside(mouseX, mouseY, x, y, BUTTON_H, BUTTON_H);
        ctx.method_25294(x, y, x + BUTTON_H, y + BUTTON_H, hover ? 0x33FFFFFF : 0x14FFFFFF);
        if (hover) ctx.method_73198(x, y, BUTTON_H, BUTTON_H, C_MUTED);
        // Draws a 9x9 texture inset by 3 px. It is tinted white when enabled and grey when the
        // action is null.
        ctx.method_25293(class_10799.field_56883, icon,
                x + 3, y + 3, 0.0F, 0.0F, 9, 9, 9, 9, 9, 9,
                action != null ? C_TEXT : 0xFF808080);
        if (action != null) addHit(x, y, BUTTON_H, BUTTON_H, action);
        return x;
    }

    /** Bordered button RIGHT-aligned at {@code right}; returns its left edge
     *  so the caller can stack further controls to the left. Disabled when
     *  {@code action == null}. */
    protected int buttonRight(class_332 ctx, int right, int y, String label, int color,
                              int mouseX, int mouseY, Runnable action) {
        // Width is computed the same way as in button(), so the drawn button ends exactly at
        // right.
        int w = this.field_22793.method_1727(label) + 14;
        int x = right - w;
        button(ctx, x, y, label, color, mouseX, mouseY, action);
        return x;
    }

    /** Small toggle pill; the active one is filled accent-colored. */
    protected int chip(class_332 ctx, int x, int y, String label, boolean active,
                       int mouseX, int mouseY, Runnable action) {
        // An active chip has no hover and no click area, so clicking the current selection does
        // nothing.
        int w = this.field_22793.method_1727(label) + 12;
        boolean hover = !active && inside(mouseX, mouseY, x, y, w, 14);
        ctx.method_25294(x, y, x + w, y + 14, active ? C_ACCENT : (hover ? 0x1AFFFFFF : C_ROW));
        ctx.method_51433(this.field_22793, label, x + 6, y + 3, active ? C_DARK : C_MUTED, false);
        if (!active && action != null) addHit(x, y, w, 14, action);
        return w;
    }

    /**
     * Right-aligned label on a translucent fill (alpha 0x2E) of its own color; returns the left
     * edge for stacking further pills.
     */
    protected int pill(class_332 ctx, int right, int y, String text, int color) {
        int w = this.field_22793.method_1727(text) + 12;
        ctx.method_25294(right - w, y, right, y + 14, (color & 0x00FFFFFF) | 0x2E000000);
        ctx.method_51433(this.field_22793, text, right - w + 6, y + 3, color, false);
        return right - w;
    }

    /**
     * Only the label is trimmed to the card width; the value text is drawn as given.
     */
    protected void card(class_332 ctx, int x, int y, int w, int h, String label, class_2561 value) {
        ctx.method_25294(x, y, x + w, y + h, C_ROW);
        ctx.method_51433(this.field_22793, trim(label, w - 12), x + 6, y + 5, C_MUTED, false);
        ctx.method_51439(this.field_22793, value, x + 6, y + 17, C_TEXT, false);
    }

    /** Row card with hover and optional accent border; returns whether hovered. */
    protected boolean row(class_332 ctx, int x, int y, int w, int h,
                          int mouseX, int mouseY, int accentBorder) {
        // Registers no click area; callers add their own hit. A hover border overrides
        // accentBorder, and accentBorder 0 means no border.
        boolean hover = inside(mouseX, mouseY, x, y, w, h);
        ctx.method_25294(x, y, x + w, y + h, hover ? C_ROW_HOVER : C_ROW);
        if (hover) {
            ctx.method_73198(x, y, w, h, C_ACCENT);
        } else if (accentBorder != 0) {
            ctx.method_73198(x, y, w, h, accentBorder);
        }
        return hover;
    }

    /**
     * Avatar square: the player's skin face when the player is in the tab list,
     * otherwise a loaded head image by name, otherwise a letter tile.
     */
    protected void avatar(class_332 ctx, int x, int y, int size, String name, boolean dimmed) {
        // Checked in order: tab-list entry, then loaded head image, then letter tile. The first
        // one found is drawn.
        class_640 entry = playerEntry(name);
        if (entry != null) {
            class_7532.method_52722(ctx, entry.method_52810(), x, y, size);
            return;
        }
        WkgImages.Image head = WkgImages.head(name);
        if (head != null) {
            image(ctx, head, x, y, size, dimmed ? 0xFF808080 : C_TEXT);
            return;
        }
        letter(ctx, x, y, size, name, dimmed);
    }

    /** Project icon from its URL with fallback to the letter tile. */
    protected void projectIcon(class_332 ctx, String iconUrl, String name, int x, int y, int size) {
        WkgImages.Image icon = WkgImages.icon(iconUrl);
        if (icon != null) {
            image(ctx, icon, x, y, size, C_TEXT);
        } else {
            letter(ctx, x, y, size, name, false);
        }
    }

    /** Draws the image scaled to a square of {@code size} with the given tint. */
    protected void image(class_332 ctx, WkgImages.Image img, int x, int y, int size, int tint) {
        ctx.method_25293(class_10799.field_56883, img.id(), x, y,
                0.0F, 0.0F, size, size, img.width(), img.height(), img.width(), img.height(), tint);
    }

    private void letter(class_332 ctx, int x, int y, int size, String name, boolean dimmed) {
        // floorMod keeps negative hash codes inside 0..7, and lowercasing makes names differing
        // only in case share a color. A null name uses index 0.
        int color = AVATAR_COLORS[Math.floorMod(name == null ? 0 : name.toLowerCase().hashCode(),
                AVATAR_COLORS.length)];
        // Dimmed tiles ignore the palette and use a single grey.
        if (dimmed) color = 0xFF6B7482;
        ctx.method_25294(x, y, x + size, y + size, color);
        // Null or blank names show "?"; otherwise the tile shows the first character upper-cased.
        String initial = name == null || name.isBlank() ? "?" : name.substring(0, 1).toUpperCase();
        // Centers the initial horizontally, shifted 1 px right, and centers an 8 px text line
        // vertically.
        ctx.method_51433(this.field_22793, initial,
                x + (size - this.field_22793.method_1727(initial)) / 2 + 1,
                y + (size - 8) / 2, C_DARK, false);
    }

    /** Tab-list entry of the named player on the current server, if any. Used by the avatar renderer. */
    protected class_640 playerEntry(String name) {
        if (this.field_22787 == null || name == null) return null;
        class_634 handler = this.field_22787.method_1562();
        // Returns null when there is no network handler, so avatar falls back to the image or
        // letter tile.
        return handler != null ? handler.method_2874(name) : null;
    }

    protected void dot(class_332 ctx, int x, int y, int color) {
        ctx.method_25294(x, y, x + 5, y + 5, color);
    }

    protected String trim(String text, int width) {
        if (text == null) return "";
        // Text that fits is returned unchanged. Otherwise it is cut to the width minus the
        // ellipsis width and "…" is appended; Math.max keeps the cut width from going negative for
        // very narrow widths.
        if (this.field_22793.method_1727(text) <= width) return text;
        return this.field_22793.method_27523(text, Math.max(0, width - this.field_22793.method_1727("…"))) + "…";
    }

    // --- scrolling list ----------------------------------------------------

    /** Enables scrolling for the given area; returns the start Y (negative scroll offset). */
    protected int beginList(class_332 ctx, int x, int y, int w, int h, int contentHeight) {
        // Example: contentHeight 300 and h 200 give maxScroll 100. A scroll of 40 returns y - 40,
        // so the first row starts 40 px above the list top and the clip hides it. The clamp pulls
        // scroll back when the content shrinks.
        listX = x; listY = y; listW = w; listH = h;
        maxScroll = Math.max(0, contentHeight - h);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        clipTop = y;
        clipBottom = y + h;
        // Opens a scissor region that only endList closes, so every beginList must be paired with
        // endList.
        ctx.method_44379(x, y, x + w, y + h);
        return y - scroll;
    }

    protected void endList(class_332 ctx) {
        ctx.method_44380();
        // Resets the clip so hover and click areas drawn after the list are no longer cut to it.
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
        if (maxScroll > 0) {
            int trackH = listH;
            // Example: listH 200 and maxScroll 100 give thumbH = max(12, 40000 / 300) = 133. A
            // scroll of 50 puts the thumb at listY + 67 * 50 / 100 = listY + 33, using integer
            // division.
            int thumbH = Math.max(12, trackH * listH / (listH + maxScroll));
            int thumbY = listY + (trackH - thumbH) * scroll / maxScroll;
            // Track and thumb sit 2 to 4 px right of the list; the wheel handler widens its test
            // to listW + 6 to cover them.
            ctx.method_25294(listX + listW + 2, listY, listX + listW + 4, listY + trackH, 0x14FFFFFF);
            ctx.method_25294(listX + listW + 2, thumbY, listX + listW + 4, thumbY + thumbH, C_DIM);
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double hAmount, double vAmount) {
        // Only reacts over the last list and its scrollbar. The clip was reset by endList, so only
        // the rectangle test matters here.
        if (maxScroll > 0 && inside((int) mouseX, (int) mouseY, listX, listY, listW + 6, listH)) {
            // One wheel step moves 16 pixels; a positive amount (wheel up) scrolls back toward the
            // top, scroll 0.
            scroll = (int) Math.max(0, Math.min(maxScroll, scroll - vAmount * 16));
            // Consumes the wheel event so the parent handler doesn't also react to it.
            return true;
        }
        return super.method_25401(mouseX, mouseY, hAmount, vAmount);
    }

    protected boolean inside(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Edges are half-open. Inside a list the clip also applies, so rows scrolled out of view
        // never look hovered.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
                && mouseY >= clipTop && mouseY < clipBottom;
    }

    /** Registers a click area (clipped against the list scissor; entirely clipped areas can't be clicked). */
    protected void addHit(int x, int y, int w, int h, Runnable action) {
        // Example: an area at y 90 with h 30 and clip 100..300 becomes top 100, bottom 120, height
        // 20. An area wholly outside the clip is dropped.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom <= top) return;
        hits.add(new Hit(x, top, w, bottom - top, action));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only button 0 is handled here; other buttons go straight to the parent handler.
        if (click.method_74245() == 0) {
            int mx = (int) click.comp_4798(), my = (int) click.comp_4799();
            List<Hit> current = new ArrayList<>(hits);
            // Walks backwards, so page controls registered after the sidebar, or a button
            // registered after its row, take precedence.
            for (int i = current.size() - 1; i >= 0; i--) { // topmost hit wins
                Hit hit = current.get(i);
                if (mx >= hit.x() && mx < hit.x() + hit.w()
                        && my >= hit.y() && my < hit.y() + hit.h()) {
                    if (this.field_22787 != null) {
                        // Plays the click sound before the action runs, in case the action
                        // replaces this screen.
                        this.field_22787.method_1483().method_4873(class_1109.method_47978(
                                class_3417.field_15015, 1.0f));
                    }
                    hit.action().run();
                    return true;
                }
            }
        }
        // Clicks that hit no area fall through, so the parent handler still receives them.
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // A focused text field keeps the key; otherwise the binding closes the hub
        boolean typing = method_25399() instanceof class_342 field && field.method_25370();
        // The account binding closes the hub back to the parent unless a focused text field is
        // receiving the keystrokes. The binding may be null, which disables this.
        if (!typing && WkgMod.accountKeyBinding != null && WkgMod.accountKeyBinding.method_1417(input)) {
            this.method_25419();
            return true;
        }
        return super.method_25404(input);
    }

    // --- toast -------------------------------------------------------------

    protected static void toast(String text, int color) {
        // Records the text and time; any hub screen shows it for 5000 ms after this call.
        toastText = text;
        toastColor = color;
        toastAt = System.currentTimeMillis();
    }

    private void renderToast(class_332 ctx) {
        // Drawn at conY + conH - 8, inside the strip kept free below bodyBottom.
        if (toastText == null || System.currentTimeMillis() - toastAt > 5000) return;
        ctx.method_51433(this.field_22793, trim(toastText, conW), conX,
                conY + conH - 8, toastColor, false);
    }

    // --- action helpers shared by multiple tabs ----------------------------

    /** Connects to the given server address, leaving the current world first. */
    protected static void connectTo(String name, String address) {
        // An invalid, blank or null address makes this return silently, without feedback.
        class_310 client = class_310.method_1551();
        if (client == null || address == null || address.isBlank()
                || !class_639.method_36224(address)) {
            return;
        }
        // The same screen object is used both when leaving the current world and as the screen
        // passed to the connect call.
        class_437 back = new class_500(new class_442());
        if (client.field_1687 != null) {
            client.method_76795(back, false); // leave the current world first
        }
        // When no name is given, the address doubles as the server entry's name.
        class_412.method_36877(back, client, class_639.method_2950(address),
                new class_642(name != null ? name : address, address, class_642.class_8678.field_45611), false, null);
    }

    /** Whether the client is currently connected to this address. */
    protected boolean isOnServer(String address) {
        if (this.field_22787 == null || address == null) return false;
        class_642 info = this.field_22787.method_1558();
        // Only the given address is trimmed; the comparison ignores case.
        return info != null && info.field_3761 != null && info.field_3761.equalsIgnoreCase(address.trim());
    }

    /** Runs an action on the client thread (e.g. from network callbacks). */
    protected void runOnClient(Runnable action) {
        // Queues the action on the client's executor. It is silently dropped when the client field
        // is null.
        if (this.field_22787 != null) this.field_22787.execute(action);
    }

    protected void backToAccountIfLoggedOut() {
        // Skipped on the account screen itself, so a logged-out account tab doesn't keep reopening
        // itself.
        if (!WkgAccountManager.isLoggedIn()
                && this.field_22787 != null && !(this instanceof WkgAccountScreen)) {
            this.field_22787.method_1507(new WkgAccountScreen(parent));
        }
    }
}
