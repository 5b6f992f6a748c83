/*
 * Renders the friends tab from WkgFriendsManager's current snapshot: either the friend list or the
 * open requests, plus a fixed add-friend row at the bottom. Refreshes go through reload, which
 * allows only one request at a time and is repeated from the update hook every ten seconds. Each
 * mutating call goes through action, which shows a toast and reloads on success. The tab choice
 * and the typed name are static, so they survive reopening the screen. The project snapshot is
 * fetched once so a friend's server can be matched to a project for the join button.
 */
package net.prisato.wkgmod.gui;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.prisato.wkgmod.cosmetics.WkgCosmeticsManager;
import net.prisato.wkgmod.friends.WkgFriendsManager;
import net.prisato.wkgmod.projects.WkgProjectsManager;

/**
 * Friends tab: friend list with online status and a one-click join button, incoming/outgoing
 * friend requests, a periodic refresh and adding a friend by player name. A failed refresh sends
 * logged-out users back to the account screen.
 */
public class WkgFriendsScreen extends WkgHubScreen {

    /** Periodic refresh so friends joining/leaving and what they are playing show up live (ms). */
    private static final long AUTO_REFRESH_MS = 10_000L;

    /** Tab choice and the "add friend" draft survive re-opening the screen. */
    private static boolean showRequests = false;
    private static String draftName = "";

    /**
     * Created again on each setup. Its text lives on in draftName through the responder set below.
     */
    private class_342 nameField;
    /**
     * Only one row can wait for confirmation at a time. Clicking another row's remove button moves
     * the confirmation to that row.
     */
    private String pendingRemoveId = null; // friend awaiting the remove confirmation click
    private boolean loading = false;
    /**
     * Zero means this instance has never refreshed. Setup only starts a load in that case.
     */
    private long lastRefresh = 0;

    public WkgFriendsScreen(class_437 parent) {
        super(class_2561.method_43470("WKG Freunde"), parent);
    }

    @Override
    protected Tab tab() {
        return Tab.FRIENDS;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // This must match the add row drawn in renderPage: a 16 px row at bodyBottom() - 16, with
        // the field inset 5 px left and 4 px from the top.
        int by = bodyBottom() - 16;
        int fieldW = conW - addButtonWidth() - 6;
        nameField = new class_342(this.field_22793, conX + 5, by + 4, fieldW - 10, 10, class_2561.method_43470("Spielername"));
        nameField.method_1858(false);
        nameField.method_1880(32);
        nameField.method_47404(class_2561.method_43470("Name hinzufügen…").method_54663(C_DIM));
        nameField.method_1852(draftName);
        // Keeps the static draft in step with every edit.
        nameField.method_1863(text -> draftName = text);
        method_37063(nameField);
        if (lastRefresh == 0) reload();
        // A fetchedAt of 0 means projects were never loaded. Both callbacks ignore the result;
        // only the filled store matters.
        if (WkgProjectsManager.getSnapshot().fetchedAt() == 0) {
            WkgProjectsManager.refresh(s -> {}, e -> {}); // needed for the server -> project lookup
        }
    }

    /**
     * Label width plus 14 px. The leading spaces in ADD_LABEL keep the text clear of the 9 px icon
     * drawn at bx + 6.
     */
    private int addButtonWidth() {
        return this.field_22793.method_1727(ADD_LABEL) + 14;
    }

    private static final String ADD_LABEL = "   Hinzufügen";

    private void reload() {
        // The loading flag stops overlapping refreshes. lastRefresh is stamped when the request
        // starts, so the 10 s interval counts from then.
        if (loading) return;
        loading = true;
        lastRefresh = System.currentTimeMillis();
        // On failure the flag is cleared first, then the account check runs on the client thread.
        WkgFriendsManager.refresh(s -> loading = false, e -> {
            loading = false;
            runOnClient(this::backToAccountIfLoggedOut);
        });
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // For example, with a refresh started at t, the next one starts on the first update after
        // t + 10000 ms with nothing in flight.
        if (!loading && System.currentTimeMillis() - lastRefresh > AUTO_REFRESH_MS) reload();
    }

    /** Wraps a mutating friends call with a toast and an immediate refresh. */
    private void action(String waiting, BiConsumer<Consumer<String>, Consumer<String>> call) {
        // On success the toast and reload run on the client thread. The error toast is shown
        // directly from the callback.
        call.accept(
                msg -> runOnClient(() -> {
                    toast(msg, C_GREEN);
                    reload(); // pick up the server state
                }),
                err -> toast(err, C_RED));
    }

    private void addFriend() {
        String name = draftName.trim();
        // After trimming, names shorter than 2 characters are rejected without a request.
        if (name.length() < 2) {
            toast("Bitte einen Namen eingeben.", C_RED);
            return;
        }
        action("Sende Anfrage...", (ok, err) ->
                WkgFriendsManager.sendRequest(name,
                        msg -> {
                            // The draft is cleared only when the request succeeds, so a failed
                            // name stays in the field for editing.
                            draftName = "";
                            runOnClient(() -> nameField.method_1852(""));
                            ok.accept(msg);
                        },
                        err));
    }

    @Override
    protected void renderPage(class_332 ctx, int mouseX, int mouseY, float delta) {
        WkgFriendsManager.Snapshot snap = WkgFriendsManager.getSnapshot();
        int right = conX + conW;

        heading(ctx, "Freunde");

        // Toggle pills: requests | all (right-aligned).
        int requests = snap.incoming().size() + snap.outgoing().size();
        String reqLabel = "Anfragen " + requests;
        // Laid out from the right: the requests chip sits flush with the edge, and the "Alle" chip
        // sits 4 px to its left. Each is text width plus 12 px wide.
        int cx = right - (this.field_22793.method_1727(reqLabel) + 12);
        chip(ctx, cx, conY, reqLabel, showRequests, mouseX, mouseY, () -> {
            showRequests = true;
            scroll = 0;
        });
        String allLabel = "Alle " + snap.friends().size();
        chip(ctx, cx - 4 - (this.field_22793.method_1727(allLabel) + 12), conY, allLabel, !showRequests, mouseX, mouseY, () -> {
            showRequests = false;
            scroll = 0;
        });

        int top = conY + 20;
        // The list ends 6 px above the 16 px add row.
        int listBottom = bodyBottom() - 16 - 6;
        if (showRequests) renderRequests(ctx, snap, top, listBottom, mouseX, mouseY);
        else renderFriends(ctx, snap, top, listBottom, mouseX, mouseY);

        // Add-friend row (fixed at the bottom): input + "Add" button.
        int by = bodyBottom() - 16;
        int fieldW = conW - addButtonWidth() - 6;
        ctx.method_25294(conX, by, conX + fieldW, by + 16, 0x66000000);
        ctx.method_73198(conX, by, fieldW, 16,
                nameField != null && nameField.method_25370() ? C_ACCENT : C_LINE);
        int bx = conX + fieldW + 6;
        button(ctx, bx, by, ADD_LABEL, C_ACCENT, mouseX, mouseY, this::addFriend);
        ctx.method_25302(class_10799.field_56883, ICON_ADD_FRIEND, bx + 6, by + 3, 0.0F, 0.0F, 9, 9, 9, 9, 9, 9);
    }

    private void renderFriends(class_332 ctx, WkgFriendsManager.Snapshot snap, int top, int bottom,
            int mouseX, int mouseY) {
        if (snap.friends().isEmpty()) {
            // "Lade Freunde..." appears only before the first fetch. After that, an empty list
            // shows the hint.
            String msg = loading && snap.fetchedAt() == 0 ? "Lade Freunde..." : "Noch keine Freunde – füge unten jemanden hinzu.";
            ctx.method_51433(this.field_22793, msg, conX, top + 6, C_MUTED, false);
            return;
        }
        int right = conX + conW;
        // Every row takes 34 px, so the scroll height is the friend count times 34.
        int y = beginList(ctx, conX, top, conW, bottom - top, snap.friends().size() * 34);
        for (WkgFriendsManager.Friend f : snap.friends()) {
            boolean online = f.isOnline();
            row(ctx, conX, y, conW, ROW_H, mouseX, mouseY, 0);
            avatar(ctx, conX + 5, y + 5, 20, f.displayName(), !online);

            // Remove (two-click confirm) on the far right.
            boolean confirm = f.userId().equals(pendingRemoveId);
            // confirm is captured when drawn. The first click marks this friend, and the next
            // click on "Sicher?" clears the mark and sends the removal.
            Runnable removeAction = () -> {
                if (confirm) {
                    pendingRemoveId = null;
                    action("Entferne...", (ok, err) -> WkgFriendsManager.remove(f.userId(), ok, err));
                } else {
                    pendingRemoveId = f.userId();
                }
            };
            // bx is the left x of the rightmost button, so further buttons are placed to its left.
            int bx = confirm
                    ? buttonRight(ctx, right - 6, y + 7, "Sicher?", C_RED, mouseX, mouseY, removeAction)
                    : iconButtonRight(ctx, right - 6, y + 7, ICON_REMOVE_FRIEND, mouseX, mouseY, removeAction);

            // Join button for the friend's server; "Hier" when you are already on it.
            if (online && f.server() != null && !f.server().isBlank()) {
                // When already on that server, the "Hier" button gets a null action.
                boolean same = isOnServer(f.server());
                WkgProjectsManager.Project project = WkgProjectsManager.byServer(f.server());
                String label = same ? "Hier" : project != null ? "Projekt beitreten" : "Beitreten";
                // The connect target is named after the matched project when there is one,
                // otherwise after the friend.
                String target = project != null ? project.name() : f.displayName();
                bx = buttonRight(ctx, bx - 4, y + 7, label, C_GREEN, mouseX, mouseY,
                        same ? null : () -> connectTo(target, f.server()));
            }

            // Name line: styled display name, the account name when it differs from the Minecraft name, and the tag.
            int textW = bx - (conX + 32) - 6;

            class_5250 name = class_2561.method_43473();
            name.method_10852(WkgCosmeticsManager.renderName(f.displayName(), f.activeNameTagId()));
            // The account name is added only when both names exist and differ ignoring case.
            if (f.minecraftName() != null && f.username() != null
                    && !f.minecraftName().equalsIgnoreCase(f.username())) {
                name.method_10852(class_2561.method_43470(" (" + f.username() + ")").method_54663(C_DIM));
            }
            class_5250 tag =
                    WkgCosmeticsManager.renderTagLabel(WkgCosmeticsManager.getTag(f.activeTagId()));
            // renderTagLabel can return null, and then no tag separator is added.
            if (tag != null) {
                name.method_10852(class_2561.method_43470(" · ").method_54663(C_DIM));
                name.method_10852(tag);
            }
            ctx.method_51439(this.field_22793, name, conX + 32, y + 6, online ? C_TEXT : C_MUTED, false);

            // Status dot + line: what they are doing, or "offline".
            int dotColor = "online".equals(f.status()) ? C_GREEN
                    : "afk".equals(f.status()) ? C_YELLOW : C_DIM;
            dot(ctx, conX + 32, y + 20, dotColor);
            String status;
            if (!online) {
                status = "offline";
            } else {
                String act = f.activity() != null && !f.activity().isBlank() ? f.activity() : "online";
                // For example, an AFK friend with activity "Bauen" who has been online 90 minutes
                // shows "AFK · Bauen · seit 1 Std.".
                status = ("afk".equals(f.status()) ? "AFK · " : "") + act + since(f.onlineSince());
            }
            // The status text starts 9 px right of the dot, so its width is reduced by 9.
            ctx.method_51433(this.field_22793, trim(status, textW - 9), conX + 41, y + 18, C_MUTED, false);
            y += 34;
        }
        endList(ctx);
    }

    private void renderRequests(class_332 ctx, WkgFriendsManager.Snapshot snap, int top, int bottom,
            int mouseX, int mouseY) {
        int count = snap.incoming().size() + snap.outgoing().size();
        if (count == 0) {
            ctx.method_51433(this.field_22793, "Keine offenen Anfragen.", conX, top + 6, C_MUTED, false);
            return;
        }
        int right = conX + conW;
        int y = beginList(ctx, conX, top, conW, bottom - top, count * 34);

        // Incoming rows are tinted yellow. Decline is the rightmost icon, and accept is placed 4
        // px left of it.
        for (WkgFriendsManager.Person p : snap.incoming()) {
            row(ctx, conX, y, conW, ROW_H, mouseX, mouseY, C_YELLOW);
            avatar(ctx, conX + 5, y + 5, 20, p.displayName(), false);
            int bx = iconButtonRight(ctx, right - 6, y + 7, ICON_CROSS, mouseX, mouseY,
                    () -> action("Lehne ab...", (ok, err) -> WkgFriendsManager.decline(p.userId(), ok, err)));
            buttonRight(ctx, bx - 4, y + 7, "Annehmen", C_GREEN, mouseX, mouseY,
                    () -> action("Nehme an...", (ok, err) -> WkgFriendsManager.accept(p.userId(), ok, err)));
            ctx.method_51433(this.field_22793, p.displayName(), conX + 32, y + 6, C_TEXT, false);
            ctx.method_51433(this.field_22793, "möchte mit dir befreundet sein", conX + 32, y + 18, C_YELLOW, false);
            y += 34;
        }

        for (WkgFriendsManager.Person p : snap.outgoing()) {
            row(ctx, conX, y, conW, ROW_H, mouseX, mouseY, 0);
            avatar(ctx, conX + 5, y + 5, 20, p.displayName(), true);
            // Withdrawing an outgoing request calls the same decline endpoint as rejecting an
            // incoming one.
            iconButtonRight(ctx, right - 6, y + 7, ICON_CROSS, mouseX, mouseY,
                    () -> action("Ziehe zurück...", (ok, err) -> WkgFriendsManager.decline(p.userId(), ok, err)));
            ctx.method_51433(this.field_22793, p.displayName(), conX + 32, y + 6, C_TEXT, false);
            ctx.method_51433(this.field_22793, "Anfrage gesendet – wartet auf Antwort", conX + 32, y + 18, C_MUTED, false);
            y += 34;
        }
        endList(ctx);
    }

    /** "seit N Min." for fresh sessions, "seit H Std." once it gets long. */
    private static String since(long onlineSince) {
        // A non-positive start time means no start is known, so nothing is added.
        if (onlineSince <= 0) return "";
        // A start in the future is clamped to 0 minutes and shows as "gerade eben". Hours use
        // integer division, so 125 minutes gives "seit 2 Std.".
        long minutes = Math.max(0, (System.currentTimeMillis() - onlineSince) / 60_000L);
        if (minutes < 1) return " · gerade eben";
        if (minutes < 60) return " · seit " + minutes + " Min.";
        return " · seit " + (minutes / 60) + " Std.";
    }
}
