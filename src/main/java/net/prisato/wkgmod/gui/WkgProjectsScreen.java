/*
 * Hub page listing projects. Each init starts a refresh through `WkgProjectsManager` unless one
 * began within the last 15 seconds; that limit is tracked in a static timestamp shared by every
 * instance. `renderPage` rereads the manager's snapshot on each frame, so whatever the refresh
 * stores shows on the next draw. Each row shows an icon, the name with role and location badges, a
 * one-line description and an info line, plus a right-aligned action chosen from the server
 * address and whether the player is already there.
 */
package net.prisato.wkgmod.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.prisato.wkgmod.WkgMod;
import net.prisato.wkgmod.projects.WkgProjectsManager;

/**
 * Projekt-Uebersicht: listet die Projekte mit Rolle, Beschreibung und Server und bietet
 * einen Beitreten-Button. Die Liste wird beim Oeffnen aktualisiert, hoechstens alle 15s.
 */
public class WkgProjectsScreen extends WkgHubScreen {

    /**
     * Rows are spaced `ITEM_H + 4` apart; the same sum sizes the scrolling list's content height.
     */
    private static final int ITEM_H = 40;
    /** Zeitpunkt des letzten Refreshs; neu geladen wird hoechstens alle 15s. */
    private static long lastRefresh = 0;
    /**
     * While this is set and the list is empty, the loading message is shown instead of the empty
     * message.
     */
    private boolean loading = false;

    public WkgProjectsScreen(class_437 parent) {
        super(class_2561.method_43470("WKG Projekte"), parent);
    }

    @Override
    protected Tab tab() {
        // Highlights the current-project tab whenever the player is in a project.
        return WkgMod.getCurrentProjectId() != null ? Tab.CURRENT : Tab.PROJECTS;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Because `lastRefresh` starts at 0, the first open always loads. Reopening after 10 s
        // reuses the snapshot, while reopening after 16 s fetches again.
        if (System.currentTimeMillis() - lastRefresh > 15_000) {
            reload();
        }
    }

    private void reload() {
        // The stamp is taken before the request, so a failed request also suppresses automatic
        // reloads for 15 s; the ↻ button calls `reload` directly and bypasses the limit.
        lastRefresh = System.currentTimeMillis();
        loading = true;
        // Bei einem Fehler zurueck zur Kontoseite, falls die Sitzung abgelaufen ist.
        WkgProjectsManager.refresh(
                s -> loading = false,
                err -> {
                    loading = false;
                    // On failure the account check is deferred through `runOnClient`, not called
                    // from the callback.
                    runOnClient(this::backToAccountIfLoggedOut);
                });
    }

    @Override
    protected void renderPage(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Read fresh every frame rather than cached, so refresh results appear without extra
        // wiring.
        List<WkgProjectsManager.Project> projects = WkgProjectsManager.getSnapshot().projects();
        int right = conX + conW;
        heading(ctx, "Projekte");

        if (WkgMod.getCurrentProjectId() != null) {
            // Ist der Spieler gerade in einem Projekt, geht's zur Projektseite zurueck.
            int w = field_22793.method_1727("← Zurück zum Projekt") + 12;
            chip(ctx, right - w, conY, "← Zurück zum Projekt", false, mouseX, mouseY,
                    () -> switchTo(Tab.CURRENT));
        } else {
            // The manual refresh button only appears when the player is not in a project.
            buttonRight(ctx, right, conY - 1, "↻", C_MUTED, mouseX, mouseY, this::reload);
        }

        int top = conY + 20;
        if (projects.isEmpty()) {
            // A `fetchedAt` of 0 keeps showing "loading", so the list is only reported empty after
            // a fetch has completed.
            String msg = (loading || WkgProjectsManager.getSnapshot().fetchedAt() == 0)
                    ? "Lade Projekte..." : "Gerade gibt es keine Projekte.";
            ctx.method_51433(field_22793, msg, conX, top + 6, C_MUTED, false);
            return;
        }

        String currentId = WkgMod.getCurrentProjectWebId();
        // The content height is the row count times (`ITEM_H + 4`); the returned y is where the
        // first row is drawn.
        int y = beginList(ctx, conX, top, conW, bodyBottom() - top, projects.size() * (ITEM_H + 4));
        for (WkgProjectsManager.Project p : projects) {
            // Compares against the web id; a project without an id never counts as the current
            // one.
            boolean here = p.id() != null && p.id().equals(currentId);
            row(ctx, conX, y, conW, ITEM_H, mouseX, mouseY, here ? C_GREEN : 0);

            // Centers the 28 px icon vertically: (40 - 28) / 2 = 6 px from the row top.
            projectIcon(ctx, p.iconUrl(), p.name(), conX + 6, y + (ITEM_H - 28) / 2, 28);

            // Rechts: Aktion je nach Zustand.
            int bx;
            if (p.serverAddress() == null || p.serverAddress().isBlank()) {
                // The left edge returned by `buttonRight` bounds the text column, so a wider label
                // leaves less room for the text.
                bx = buttonRight(ctx, right - 6, y + 12, "Kein Server", C_DIM, mouseX, mouseY, null);
            } else if (here || isOnServer(p.serverAddress())) {
                bx = buttonRight(ctx, right - 6, y + 12, "Verbunden", C_GREEN, mouseX, mouseY, null);
            } else {
                bx = buttonRight(ctx, right - 6, y + 12, "Beitreten", C_GREEN, mouseX, mouseY,
                        () -> connectTo(p.name(), p.serverAddress()));
            }

            // Mitte/links: Name (+ Rolle/Aktiv-Badge), Beschreibung, Mitglieder.
            int tx = conX + 6 + 28 + 8;
            // Example: with the icon at `conX + 6` and 8 px spacing, the text starts at `conX +
            // 42` and ends 6 px before the button.
            int tw = bx - tx - 6;

            // The owner badge takes precedence over the member badge; the location badge is added
            // independently.
            class_2561 badges = class_2561.method_43473()
                    .method_10852(p.isOwner() ? class_2561.method_43470("  Besitzer").method_54663(C_YELLOW)
                            : (p.isMember() ? class_2561.method_43470("  Mitglied").method_54663(C_GREEN)
                            : class_2561.method_43473()))
                    .method_10852(here ? class_2561.method_43470("  ● Hier").method_54663(C_GREEN)
                            : class_2561.method_43473());
            // The badge width is subtracted so the trimmed name plus badges still fit within `tw`.
            int badgeW = field_22793.method_27525(badges);
            ctx.method_51439(field_22793, class_2561.method_43470(trim(p.name(), tw - badgeW))
                    .method_27694(s -> s.method_10982(true))
                    .method_10852(badges), tx, y + 5, C_TEXT, false);

            // Collapses all whitespace, including newlines, so multi-line descriptions fit the
            // single row line.
            String desc = p.description() != null ? p.description().replaceAll("\\s+", " ").trim() : "";
            ctx.method_51433(field_22793, trim(desc.isEmpty() ? "Keine Beschreibung" : desc, tw),
                    tx, y + 17, desc.isEmpty() ? C_DIM : C_MUTED, false);

            List<String> info = new ArrayList<>();
            // Singular only for exactly one member; 0 uses the plural.
            info.add(p.memberCount() + (p.memberCount() == 1 ? " Mitglied" : " Mitglieder"));
            // The owner is only named when it is someone else.
            if (p.ownerName() != null && !p.isOwner()) {
                info.add("von " + p.ownerName());
            }
            if (p.serverAddress() != null && !p.serverAddress().isBlank()) {
                info.add(p.serverAddress());
            }
            ctx.method_51433(field_22793, trim(String.join(" · ", info), tw), tx, y + 29, C_DIM, false);

            y += ITEM_H + 4;
        }
        endList(ctx);

    }
}
