/*
 * Builds the account page of the hub screen and fetches its live data. When logged in,
 * method_25426 refreshes the account, friends, projects and shop managers at most once per 30 s,
 * using a static timestamp that every instance shares. Rendering reads those managers' cached data
 * on each frame and picks the logged-in or logged-out layout then. Logout resets every manager and
 * the timestamp. Login runs the browser flow and re-initialises the screen on the client thread.
 */
package net.prisato.wkgmod.gui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.prisato.wkgmod.WkgMod;
import net.prisato.wkgmod.auth.WkgAccountData;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.chat.WkgChatManager;
import net.prisato.wkgmod.cosmetics.WkgCosmeticsManager;
import net.prisato.wkgmod.friends.WkgFriendsManager;
import net.prisato.wkgmod.presence.WkgPresenceManager;
import net.prisato.wkgmod.projects.WkgProjectsManager;
import net.prisato.wkgmod.shop.WkgShopManager;

/**
 * Mein WKG: Account, Guthaben, Freunde-Übersicht, Projekte, Playtime und die
 * zentralen Schalter (Freunde-Benachrichtigungen, Server mit Freunden teilen).
 * Daten werden beim Öffnen gezielt nachgeladen.
 */
public class WkgAccountScreen extends WkgHubScreen {

    /**
     * Static, so closing and reopening the screen does not refetch within 30 s. Setting it to 0
     * forces a refresh the next time method_25426 runs; logout, a successful login and a failed
     * profile refresh while logged out all do this.
     */
    private static long lastRefresh = 0L;

    public WkgAccountScreen(class_437 parent) {
        super(class_2561.method_43470("WKG Account"), parent);
    }

    @Override
    protected Tab tab() {
        return Tab.ACCOUNT;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Beim Öffnen höchstens alle 30 s die Live-Daten frisch ziehen
        if (WkgAccountManager.isLoggedIn() && System.currentTimeMillis() - lastRefresh > 30_000L) {
            // For example, reopening 20 s after the last refresh gives 20000, which is not above
            // 30000, so nothing is fetched.
            refreshAll();
        }
    }

    /**
     * Stamps the time before the requests start, so a second call made while they are still
     * pending is also held off. All four success callbacks are empty: results are read back later
     * through the managers' getters during rendering. The Aktualisieren button calls this directly
     * and bypasses the 30 s guard.
     */
    private void refreshAll() {
        lastRefresh = System.currentTimeMillis();
        WkgAccountManager.refreshProfile(profile -> { }, error -> {
            // Clears the timestamp only if the failure left the user logged out, so the next
            // opening retries at once.
            if (!WkgAccountManager.isLoggedIn()) {
                lastRefresh = 0L;
            }
        });
        // Errors are ignored; the page keeps showing whatever the managers last cached.
        WkgFriendsManager.refresh(snapshot -> { }, error -> { });
        WkgProjectsManager.refresh(projects -> { }, error -> { });
        WkgShopManager.refresh(catalog -> { }, error -> { });
    }

    @Override
    protected void renderPage(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Checked on every frame, so logging in or out switches the layout without reopening the
        // screen.
        if (WkgAccountManager.isLoggedIn()) {
            renderLoggedIn(ctx, mouseX, mouseY);
        } else {
            renderLoggedOut(ctx, mouseX, mouseY);
        }
    }

    private void renderLoggedIn(class_332 ctx, int mouseX, int mouseY) {
        // Relies on getCurrentAccount being non-null whenever isLoggedIn is true.
        WkgAccountData account = WkgAccountManager.getCurrentAccount();
        WkgShopManager.Catalog shop = WkgShopManager.getCatalog();
        int right = conX + conW;

        heading(ctx, "Dein Account");
        pill(ctx, right, conY, account.getShards() + " \uD83D\uDC8E", C_PURPLE);

        int y = conY + 20;

        // ---- Profil-Karte
        ctx.method_25294(conX, y, right, y + 40, C_ROW);
        // Falls back to the username when no Minecraft name is known. The same name feeds both the
        // avatar and the styled name.
        String name = account.getMinecraftName() != null
                ? account.getMinecraftName() : account.getUsername();
        avatar(ctx, conX + 6, y + 6, 28, name, false);
        // Namenszeile mit Tag-Badge und Namens-Stil aus den Cosmetics
        class_5250 self = class_2561.method_43473();
        class_5250 badge = WkgCosmeticsManager.renderTagBadge(WkgCosmeticsManager.getTag(shop.activeTagId()));
        // With no active tag the badge is null, and only the styled name is appended.
        if (badge != null) {
            self.method_10852(badge);
        }
        self.method_10852(WkgCosmeticsManager.renderName(name, shop.activeNameTagId()));
        ctx.method_51439(field_22793, self, conX + 42, y + 9, C_TEXT, false);
        ctx.method_51433(field_22793,
                trim("angemeldet als " + account.getUsername() + " \u00b7 " + where(), conW - 50),
                conX + 42, y + 23, C_MUTED, false);
        // Card height 40 plus a 6 px gap.
        y += 46;

        // ---- Stat-Karten
        int cw = (conW - 6) / 2;
        WkgFriendsManager.Snapshot friends = WkgFriendsManager.getSnapshot();
        card(ctx, conX, y, cw, 30, "Freunde online",
                class_2561.method_43470(friends.onlineCount() + " / " + friends.friends().size())
                        .method_54663(C_GREEN));
        card(ctx, conX + cw + 6, y, cw, 30, "Projekte",
                class_2561.method_43470(String.valueOf(WkgProjectsManager.memberCount()))
                        .method_54663(C_ACCENT));
        y += 36;

        card(ctx, conX, y, cw, 30, "Aktuelles Projekt", currentProjectText(cw - 12));
        card(ctx, conX + cw + 6, y, cw, 30, "Spielzeit diese Woche",
                class_2561.method_43470(playtime(account.getWeeklyMinutes())));
        y += 40;

        // ---- Schalter
        y = toggleRow(ctx, y, mouseX, mouseY, "Freunde-Meldungen",
                WkgFriendsManager.isNotificationsEnabled(), () -> {
                    // Writes the inverse of the current value, then saveConfig persists the
                    // change.
                    WkgFriendsManager.setNotificationsEnabled(
                            !WkgFriendsManager.isNotificationsEnabled());
                    WkgMod.saveConfig();
                });
        toggleRow(ctx, y, mouseX, mouseY, "Server mit Freunden teilen",
                WkgPresenceManager.isShareServer(), () -> {
                    WkgPresenceManager.setShareServer(!WkgPresenceManager.isShareServer());
                    WkgMod.saveConfig();
                });

        // The buttons are anchored to the body bottom, independent of how far the content above
        // reached.
        int by = bodyBottom() - BUTTON_H;
        button(ctx, conX, by, "Aktualisieren", C_ACCENT, mouseX, mouseY, this::refreshAll);
        // Resets each manager and the refresh timestamp so a later login starts from empty data
        // and refetches at once.
        buttonRight(ctx, right, by, "Abmelden", C_RED, mouseX, mouseY, () -> {
            WkgAccountManager.logout();
            WkgFriendsManager.reset();
            WkgShopManager.reset();
            WkgProjectsManager.reset();
            WkgChatManager.reset();
            lastRefresh = 0L;
            toast("Abgemeldet.", C_GREEN);
        });
    }

    /**
     * Draws a 22 px row with the label and a right-aligned button inset 4 px. It returns y + 26,
     * which is the row plus a 4 px gap.
     */
    private int toggleRow(class_332 ctx, int y, int mouseX, int mouseY,
                          String label, boolean on, Runnable toggle) {
        int right = conX + conW;
        row(ctx, conX, y, conW, 22, mouseX, mouseY, 0);
        ctx.method_51433(field_22793, label, conX + 8, y + 7, C_TEXT, false);
        // The label and colour come from the state passed in at draw time; the click runs the
        // supplied toggle.
        buttonRight(ctx, right - 4, y + 3, on ? "An" : "Aus", on ? C_GREEN : C_DIM, mouseX, mouseY, toggle);
        return y + 26;
    }

    private void renderLoggedOut(class_332 ctx, int mouseX, int mouseY) {
        heading(ctx, "Willkommen bei Prisato Gaming");
        int y = conY + 24;
        ctx.method_25294(conX, y, conX + conW, y + 92, C_ROW);
        ctx.method_51439(field_22793,
                class_2561.method_43470("Nicht angemeldet").method_54663(C_YELLOW), conX + 10, y + 10, C_TEXT, false);
        ctx.method_51433(field_22793, "Melde dich mit deinem Prisato-Gaming-Account an,",
                conX + 10, y + 26, C_MUTED, false);
        ctx.method_51433(field_22793, "um Projekte, Freunde, Identity und Store zu nutzen.",
                conX + 10, y + 38, C_MUTED, false);
        button(ctx, conX + 10, y + 60, "Mit Prisato-Account anmelden", C_GREEN, mouseX, mouseY, () -> {
            toast("Browser wird geöffnet – bitte dort anmelden...", C_MUTED);
            // The login callback arrives on a worker thread, so the toast and re-init go through
            // runOnClient.
            WkgAccountManager.startOAuthFlow(account -> runOnClient(() -> {
                toast("Angemeldet als " + account.getUsername(), C_GREEN);
                // Clears the timestamp so the 30 s guard cannot block the fetch for the new
                // account.
                lastRefresh = 0L;
                this.method_41843();
            }), error -> toast(error, C_RED));
        });
        ctx.method_51433(field_22793, "Der Login läuft sicher über den Browser.",
                conX, y + 102, C_DIM, false);
    }

    /**
     * Order of precedence: the current project, then field_3761 of the object method_1558 returns,
     * then the method_1542 case, then the main menu.
     */
    private String where() {
        // Returns empty without a client instance, so the subtitle ends at the separator.
        if (field_22787 == null) {
            return "";
        }
        if (WkgMod.getCurrentProjectId() != null) {
            // Uses the project id when no project name is known.
            String name = WkgMod.getCurrentProjectName() != null
                    ? WkgMod.getCurrentProjectName()
                    : WkgMod.getCurrentProjectId();
            return "auf " + name;
        }
        if (field_22787.method_1558() != null) {
            return "auf " + field_22787.method_1558().field_3761;
        }
        if (field_22787.method_1542()) {
            return "im Einzelspieler";
        }
        return "im Hauptmenü";
    }

    /**
     * Shows a dimmed dash when there is no project. Otherwise it shows the name followed by a
     * green check if joined, or a yellow "offen" mark if not.
     */
    private class_2561 currentProjectText(int width) {
        if (WkgMod.getCurrentProjectId() == null) {
            return class_2561.method_43470("–").method_54663(C_DIM);
        }
        String name = WkgMod.getCurrentProjectName() != null
                ? WkgMod.getCurrentProjectName()
                : WkgMod.getCurrentProjectId();
        boolean joined = WkgMod.isCurrentProjectJoined();
        String mark = joined ? " \u2714" : " \u00b7  offen";
        // The name is trimmed to the width that the mark leaves free. For example, width 135 with
        // a 30 px mark trims the name to 105 px.
        return class_2561.method_43470(trim(name, width - field_22793.method_1727(mark)))
                .method_10852(class_2561.method_43470(mark)
                        .method_54663(joined ? C_GREEN : C_YELLOW));
    }

    /**
     * Examples: 0 or less gives "–", 45 gives "45 Min.", 120 gives "2 Std.", and 135 gives "2 Std.
     * 15 Min.".
     */
    private static String playtime(long minutes) {
        if (minutes <= 0) {
            return "–";
        }
        if (minutes < 60) {
            return minutes + " Min.";
        }
        long h = minutes / 60;
        long m = minutes % 60;
        return m == 0 ? h + " Std." : h + " Std. " + m + " Min.";
    }
}
