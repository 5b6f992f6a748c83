/*
 * Renders the chat tab of the hub screen and rebuilds every row each frame from the current state
 * of WkgChatManager and WkgFriendsManager. The row buttons carry callbacks that join, leave or
 * switch channels, create or leave groups and open direct chats. The chosen view, the selected
 * project and the refresh timestamp are static, so they carry over to the next instance of the
 * screen. The group-creation and friend-picking sub-modes are per instance, so a new screen starts
 * with neither active. The group name text field is built in method_25426 and is shown only while
 * a group is being created.
 */
package net.prisato.wkgmod.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.prisato.wkgmod.WkgMod;
import net.prisato.wkgmod.chat.WkgChatManager;
import net.prisato.wkgmod.friends.WkgFriendsManager;

/**
 * "Chat" tab: toggle the server chat, join project channels, open group chats
 * or start a direct chat with a friend. Joining goes through {@link WkgChatManager}.
 */
public class WkgChatScreen extends WkgHubScreen {
    private enum View { CHANNELS, GROUPS, DIRECT }
    /**
     * Static, so reopening the tab returns to the view that was shown last.
     */
    private static View view = View.CHANNELS;
    /**
     * Null shows the project list. An id that no longer matches any loaded project also falls back
     * to that list.
     */
    private static String selectedProjectId = null;
    /**
     * Millisecond timestamp of the last refresh. The initial 0 makes the first opening always
     * refresh.
     */
    private static long lastRefresh = 0;

    private boolean creatingGroup = false;
    private boolean pickingFriend = false;
    /**
     * Holds the user ids of friends picked for a new group. The set drops duplicates, keeps pick
     * order, and is copied into a list when the group is created.
     */
    private final Set<String> groupMembers = new LinkedHashSet<>();
    /**
     * Kept in step with the text field by its change listener and written back into the new field
     * in method_25426, so typed text survives a rebuild of the widgets.
     */
    private String groupName = "";
    private class_342 nameField;

    public WkgChatScreen(class_437 parent) { super(class_2561.method_43470("WKG Chat"), parent); }

    @Override protected Tab tab() { return Tab.CHAT; }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The y given here is only a start value; renderCreateGroup moves the field each frame to
        // sit under its back chip.
        nameField = new class_342(field_22793, conX + 5, conY + 62, conW - 10, 10, class_2561.method_43470("Gruppenname"));
        nameField.method_1858(false);
        nameField.method_1880(24);
        nameField.method_47404(class_2561.method_43470("Name der Gruppe…").method_54663(C_DIM));
        nameField.method_1852(groupName);
        nameField.method_1863(t -> groupName = t);
        // Starts hidden; renderPage recomputes visibility every frame.
        nameField.field_22764 = false;
        // Registered as a child widget so it receives input while visible.
        method_37063(nameField);

        // Refreshes run at most once per 15 000 ms across all instances of this screen, because
        // lastRefresh is static. The callbacks are empty because each frame reads the managers
        // again. After a failed friends refresh, a logged-out user is sent back to the account page
        // on the client thread.
        if (System.currentTimeMillis() - lastRefresh > 15_000) {
            // Set before the asynchronous calls start, so a screen opened while they are still
            // running does not start a second refresh.
            lastRefresh = System.currentTimeMillis();
            WkgChatManager.refreshChannels(() -> {});
            WkgChatManager.refreshConversations(() -> {});
            WkgFriendsManager.refresh(s -> {}, e -> runOnClient(this::backToAccountIfLoggedOut));
        }
    }

    @Override
    protected void renderPage(class_332 ctx, int mouseX, int mouseY, float delta) {
        int r = conX + conW;
        // Recomputed each frame, so switching views or cancelling creation hides the field without
        // extra bookkeeping.
        nameField.field_22764 = view == View.GROUPS && creatingGroup;

        heading(ctx, "Chat");
        boolean show = WkgChatManager.isShowServerChat();
        // The callback reads the flag again instead of using the captured show, then persists the
        // new value through the mod config.
        buttonRight(ctx, r, conY - 1, "Server-Chat: " + (show ? "An" : "Aus"),
                show ? C_GREEN : C_DIM, mouseX, mouseY, () -> {
                    WkgChatManager.setShowServerChat(!WkgChatManager.isShowServerChat());
                    WkgMod.saveConfig();
                });

        // category chips
        List<WkgChatManager.Conversation> convs = WkgChatManager.getConversations();
        // Direct chats are counted as all conversations minus groups, e.g. 5 conversations with 2
        // groups give the labels "Gruppen 2" and "Direkt 3".
        long groups = convs.stream().filter(WkgChatManager.Conversation::isGroup).count();
        int x = conX;
        // chip returns its width; adding 4 leaves a gap before the next chip.
        x += chip(ctx, x, conY + 18, "Kanäle", view == View.CHANNELS, mouseX, mouseY, () -> switchView(View.CHANNELS)) + 4;
        x += chip(ctx, x, conY + 18, "Gruppen " + groups, view == View.GROUPS, mouseX, mouseY, () -> switchView(View.GROUPS)) + 4;
        chip(ctx, x, conY + 18, "Direkt " + (convs.size() - groups), view == View.DIRECT, mouseX, mouseY, () -> switchView(View.DIRECT));

        int top = conY + 38;
        // active target
        WkgChatManager.Target active = WkgChatManager.getActive();
        // The banner takes 18 px plus a 4 px gap, so the view below starts 22 px lower whenever a
        // target is active.
        if (active != null) {
            ctx.method_25294(conX, top, r, top + 18, 0x331E3A4C);
            ctx.method_73198(conX, top, conW, 18, C_ACCENT);
            ctx.method_51433(field_22793, trim("➤ Du schreibst in: " + active.label(), conW - 30), conX + 6, top + 5, C_TEXT, false);
            iconButtonRight(ctx, r - 1, top + 1, ICON_CROSS, mouseX, mouseY, WkgChatManager::leave);
            top += 22;
        }

        switch (view) {
            case CHANNELS -> renderChannels(ctx, top, mouseX, mouseY);
            case GROUPS -> renderGroups(ctx, top, mouseX, mouseY);
            case DIRECT -> renderDirect(ctx, top, mouseX, mouseY);
        }
    }

    /**
     * Switching views resets scroll and both sub-modes (group creation, friend picking). The project
     * selected in the channel view is kept.
     */
    private void switchView(View next) { view = next; scroll = 0; creatingGroup = false; pickingFriend = false; }

    // ── own server channels ───────────────────────────────────────────
    private void renderChannels(class_332 ctx, int top, int mouseX, int mouseY) {
        int r = conX + conW;
        // On a project server only the channels reported by that server are listed.
        if (WkgMod.getCurrentProjectId() != null) {
            Map<String, String> channels = WkgMod.getServerChannels();
            ctx.method_51433(field_22793, trim("Kanäle dieses Projekts – fremde Kanäle gibt es nur außerhalb.", conW),
                    conX, top, C_DIM, false);
            top += 14;
            if (channels.isEmpty()) {
                ctx.method_51433(field_22793, "Dieser Server meldet keine Kanäle.", conX, top + 4, C_MUTED, false);
                return;
            }
            String activeKey = WkgMod.getActiveServerChannel();
            // Content height is 26 px per channel (a 22 px row plus a 4 px gap), e.g. 3 channels
            // give 78 px; beginList returns the y of the first row and endList must close the
            // list.
            int y = beginList(ctx, conX, top, conW, bodyBottom() - top, channels.size() * 26);
            for (var e : channels.entrySet()) {
                // Comparing from the map key keeps this working when no server channel is active
                // and activeKey is null.
                boolean isActive = e.getKey().equals(activeKey);
                row(ctx, conX, y, conW, 22, mouseX, mouseY, isActive ? C_GREEN : 0);
                ctx.method_51433(field_22793, "# " + e.getValue(), conX + 8, y + 7, C_TEXT, false);
                // The active channel shows a pill instead of a button, so it cannot be switched to
                // again.
                if (isActive) pill(ctx, r - 6, y + 4, "Aktiv", C_GREEN);
                else buttonRight(ctx, r - 4, y + 3, "Wechseln", C_ACCENT, mouseX, mouseY,
                        () -> WkgChatManager.switchServerChannel(e.getKey()));
                y += 26;
            }
            endList(ctx);
            return;
        }
        List<WkgChatManager.ChannelProject> projects = WkgChatManager.getChannelProjects();

        // sub-view: selected project's channels
        WkgChatManager.ChannelProject selected = projects.stream()
                .filter(p -> p.id().equals(selectedProjectId)).findFirst().orElse(null);
        if (selected == null) {
            if (projects.isEmpty()) {
                ctx.method_51433(field_22793, "Keine öffentlichen Kanäle in deinen Projekten.", conX, top + 4, C_MUTED, false);
                ctx.method_51433(field_22793, "Projekt-Admins schalten Kanäle auf der Website frei.", conX, top + 16, C_DIM, false);
                return;
            }
            // Project rows are taller: 34 px per entry, including the gap.
            int y = beginList(ctx, conX, top, conW, bodyBottom() - top, projects.size() * 34);
            for (WkgChatManager.ChannelProject p : projects) {
                row(ctx, conX, y, conW, ROW_H, mouseX, mouseY, 0);
                projectIcon(ctx, p.iconUrl(), p.name(), conX + 5, y + 5, 20);
                // buttonRight returns the button's left edge, which caps the project name's width
                // so the name never runs under the button.
                int bx = buttonRight(ctx, r - 6, y + 7, "Öffnen", C_ACCENT, mouseX, mouseY, () -> {
                    // Scroll is reset because a different list replaces the current one.
                    selectedProjectId = p.id(); scroll = 0;
                });
                ctx.method_51439(field_22793, class_2561.method_43470(trim(p.name(), bx - conX - 40)).method_27694(s -> s.method_10982(true)), conX + 32, y + 6, C_TEXT, false);
                // Singular label for exactly one channel, plural for every other count, including
                // zero.
                ctx.method_51433(field_22793, p.channels().size() + (p.channels().size() == 1 ? " öffentlicher Kanal" : " öffentliche Kanäle"),
                        conX + 32, y + 18, C_MUTED, false);
                y += 34;
            }
            endList(ctx);
            return;
        }

        // The back chip clears the selection, which returns to the project list on the next frame.
        chip(ctx, conX, top, "← " + trim(selected.name(), conW - 40), false, mouseX, mouseY,
                () -> { selectedProjectId = null; scroll = 0; });
        top += 20;
        WkgChatManager.Target active = WkgChatManager.getActive();
        int y = beginList(ctx, conX, top, conW, bodyBottom() - top, selected.channels().size() * 26);
        for (WkgChatManager.Channel c : selected.channels()) {
            // A channel counts as active only when the active target is a channel target with both
            // the same project id and the same channel key.
            boolean isActive = active instanceof WkgChatManager.ChannelTarget ct
                    && ct.projectId().equals(selected.id()) && ct.key().equals(c.key());
            row(ctx, conX, y, conW, 22, mouseX, mouseY, isActive ? C_GREEN : 0);
            ctx.method_51433(field_22793, "# " + c.name(), conX + 8, y + 7, C_TEXT, false);
            if (isActive) {
                // The active channel offers leaving; every other channel offers joining, which
                // replaces the active target.
                buttonRight(ctx, r - 4, y + 3, "Verlassen", C_RED, mouseX, mouseY, WkgChatManager::leave);
            } else {
                buttonRight(ctx, r - 4, y + 3, "Beitreten", C_GREEN, mouseX, mouseY,
                        () -> WkgChatManager.join(new WkgChatManager.ChannelTarget(selected.id(), selected.name(), c.key(), c.name())));
            }
            y += 26;
        }
        endList(ctx);
    }

    // ── group chats ───────────────────────────────────────────────────
    private void renderGroups(class_332 ctx, int top, int mouseX, int mouseY) {
        // Creation mode replaces the group list entirely until it is cancelled or the group is
        // created.
        if (creatingGroup) { renderCreateGroup(ctx, top, mouseX, mouseY); return; }
        int r = conX + conW;
        button(ctx, conX, top, "+ Neue Gruppe", C_GREEN, mouseX, mouseY, () -> {
            // Clearing the text field also clears groupName through the field's listener; the
            // explicit assignment covers the same state directly.
            creatingGroup = true; groupMembers.clear(); groupName = ""; nameField.method_1852("");
        });
        top += 22;
        List<WkgChatManager.Conversation> groups = WkgChatManager.getConversations().stream()
                .filter(WkgChatManager.Conversation::isGroup).toList();
        if (groups.isEmpty()) {
            ctx.method_51433(field_22793, WkgChatManager.isLoaded() ? "Du bist in keiner Gruppe." : "Lade Gruppen...",
                    conX, top + 4, C_MUTED, false);
            return;
        }
        WkgChatManager.Target active = WkgChatManager.getActive();
        int y = beginList(ctx, conX, top, conW, bodyBottom() - top, groups.size() * 34);
        for (WkgChatManager.Conversation g : groups) {
            // Group rows are matched to the active target by chat id.
            boolean isActive = active instanceof WkgChatManager.ConversationTarget ct && ct.chatId().equals(g.id());
            row(ctx, conX, y, conW, ROW_H, mouseX, mouseY, isActive ? C_GREEN : 0);
            avatar(ctx, conX + 5, y + 5, 20, "#" + g.name(), false);
            // Buttons are laid out right to left: the leave cross first, then the open or active
            // button to its left, and the remaining width goes to the text.
            int bx = iconButtonRight(ctx, r - 6, y + 7, ICON_CROSS, mouseX, mouseY,
                    () -> WkgChatManager.leaveGroup(g.id(), () -> toast("Gruppe verlassen.", C_GREEN), err -> toast(err, C_RED)));
            // The "Aktiv" button has no action and only marks the current target.
            bx = isActive
                    ? buttonRight(ctx, bx - 4, y + 7, "Aktiv", C_GREEN, mouseX, mouseY, null)
                    : buttonRight(ctx, bx - 4, y + 7, "Öffnen", C_ACCENT, mouseX, mouseY,
                    () -> WkgChatManager.join(new WkgChatManager.ConversationTarget(g.id(), g.name(), true)));
            // Text width ends 38 px before the leftmost button, measured from the row's left edge.
            int tw = bx - conX - 38;
            ctx.method_51439(field_22793, class_2561.method_43470(trim(g.name(), tw)).method_27694(s -> s.method_10982(true)), conX + 32, y + 6, C_TEXT, false);
            // The member count is followed by the last-message preview from lastLine and trimmed
            // to the same width as the name.
            ctx.method_51433(field_22793, trim(g.members().size() + " Mitglieder" + lastLine(g), tw), conX + 32, y + 18, C_MUTED, false);
            y += 34;
        }
        endList(ctx);
    }

    private void renderCreateGroup(class_332 ctx, int top, int mouseX, int mouseY) {
        int r = conX + conW;
        chip(ctx, conX, top, "← Abbrechen", false, mouseX, mouseY, () -> creatingGroup = false);
        top += 20;
        // Keeps the text field aligned inside the 16 px box drawn below it.
        nameField.method_46419(top + 4);
        ctx.method_25294(conX, top, r, top + 16, 0x66000000);
        // The box border uses the accent colour while the text field has focus.
        ctx.method_73198(conX, top, conW, 16, nameField.method_25370() ? C_ACCENT : C_LINE);
        top += 22;

        List<WkgFriendsManager.Friend> friends = WkgFriendsManager.getSnapshot().friends();
        // Leaves room for the create button plus a 6 px gap above it.
        int listBottom = bodyBottom() - BUTTON_H - 6;
        if (friends.isEmpty()) {
            ctx.method_51433(field_22793, "Füge zuerst Freunde hinzu.", conX, top + 4, C_MUTED, false);
        } else {
            int y = beginList(ctx, conX, top, conW, listBottom - top, friends.size() * 24);
            for (WkgFriendsManager.Friend f : friends) {
                boolean picked = groupMembers.contains(f.userId());
                row(ctx, conX, y, conW, 20, mouseX, mouseY, picked ? C_GREEN : 0);
                avatar(ctx, conX + 4, y + 2, 16, f.displayName(), !f.isOnline());
                ctx.method_51433(field_22793, f.displayName(), conX + 26, y + 6, C_TEXT, false);
                buttonRight(ctx, r - 4, y + 2, picked ? "✔ Dabei" : "Hinzufügen", picked ? C_GREEN : C_MUTED, mouseX, mouseY, () -> {
                    // remove returns false when the id was not picked, so one click toggles the
                    // friend in or out.
                    if (!groupMembers.remove(f.userId())) groupMembers.add(f.userId());
                });
                y += 24;
            }
            endList(ctx);
        }
        int by = bodyBottom() - BUTTON_H;
        // Shows how many friends are picked so far, e.g. "Gruppe erstellen (2)".
        String label = "Gruppe erstellen (" + groupMembers.size() + ")";
        button(ctx, conX, by, label, C_GREEN, mouseX, mouseY, () -> {
            String name = groupName.trim();
            // The name is trimmed first, so " A " becomes "A" (length 1) and is rejected, like an
            // empty name.
            if (name.length() < 2) { toast("Gib der Gruppe einen Namen.", C_RED); return; }
            if (groupMembers.isEmpty()) { toast("Wähle mindestens einen Freund aus.", C_RED); return; }
            // Create mode ends and the success toast shows once the backend has created the group.
            // Failures show up only through the error callback.
            WkgChatManager.createGroup(name, new ArrayList<>(groupMembers), () -> {
                creatingGroup = false;
                toast("Gruppe " + name + " erstellt.", C_GREEN);
            }, err -> toast(err, C_RED));
        });
    }

    // ── direct chats ──────────────────────────────────────────────────
    private void renderDirect(class_332 ctx, int top, int mouseX, int mouseY) {
        int r = conX + conW;
        List<WkgChatManager.Conversation> dms = WkgChatManager.getConversations().stream()
                .filter(c -> !c.isGroup()).toList();

        // The friend picker replaces the direct-chat list until a friend is chosen or the user
        // goes back.
        if (pickingFriend) {
            chip(ctx, conX, top, "← Zurück", false, mouseX, mouseY, () -> pickingFriend = false);
            top += 20;
            List<WkgFriendsManager.Friend> friends = WkgFriendsManager.getSnapshot().friends();
            if (friends.isEmpty()) {
                ctx.method_51433(field_22793, "Füge zuerst Freunde hinzu.", conX, top + 4, C_MUTED, false);
                return;
            }
            int y = beginList(ctx, conX, top, conW, bodyBottom() - top, friends.size() * 24);
            for (WkgFriendsManager.Friend f : friends) {
                row(ctx, conX, y, conW, 20, mouseX, mouseY, 0);
                avatar(ctx, conX + 4, y + 2, 16, f.displayName(), !f.isOnline());
                ctx.method_51433(field_22793, f.displayName(), conX + 26, y + 6, f.isOnline() ? C_TEXT : C_MUTED, false);
                buttonRight(ctx, r - 4, y + 2, "Chatten", C_ACCENT, mouseX, mouseY, () -> {
                    // The picker closes right away; openDirect reports failures only through its
                    // error callback, shown as a red toast.
                    pickingFriend = false;
                    WkgChatManager.openDirect(f.userId(), f.displayName(), err -> toast(err, C_RED));
                });
                y += 24;
            }
            endList(ctx);
            return;
        }

        // Scroll is reset because the friend list replaces the direct-chat list.
        button(ctx, conX, top, "+ Neuer Direktchat", C_GREEN, mouseX, mouseY, () -> {
            pickingFriend = true; scroll = 0;
        });
        top += 22;
        if (dms.isEmpty()) {
            ctx.method_51433(field_22793, WkgChatManager.isLoaded() ? "Noch keine Direktchats." : "Lade Direktchats...",
                    conX, top + 4, C_MUTED, false);
            return;
        }
        WkgChatManager.Target active = WkgChatManager.getActive();
        int y = beginList(ctx, conX, top, conW, bodyBottom() - top, dms.size() * 34);
        for (WkgChatManager.Conversation dm : dms) {
            boolean isActive = active instanceof WkgChatManager.ConversationTarget ct && ct.chatId().equals(dm.id());
            row(ctx, conX, y, conW, ROW_H, mouseX, mouseY, isActive ? C_GREEN : 0);
            avatar(ctx, conX + 5, y + 5, 20, dm.name(), false);
            int bx = isActive
                    ? buttonRight(ctx, r - 6, y + 7, "Aktiv", C_GREEN, mouseX, mouseY, null)
                    : buttonRight(ctx, r - 6, y + 7, "Öffnen", C_ACCENT, mouseX, mouseY,
                    () -> WkgChatManager.join(new WkgChatManager.ConversationTarget(dm.id(), dm.name(), false)));
            // Without a leave cross, the text width here is measured from the open or active
            // button alone.
            int tw = bx - conX - 38;
            ctx.method_51439(field_22793, class_2561.method_43470(trim(dm.name(), tw)).method_27694(s -> s.method_10982(true)), conX + 32, y + 6, C_TEXT, false);
            // The preview is "sender: text" when both are known, just the text when the sender is
            // null, and a placeholder when there is no last text.
            String last = dm.lastText() != null ? (dm.lastSender() != null ? dm.lastSender() + ": " : "") + dm.lastText() : "Noch keine Nachrichten";
            ctx.method_51433(field_22793, trim(last, tw), conX + 32, y + 18, C_MUTED, false);
            y += 34;
        }
        endList(ctx);
    }

    /**
     * Returns an empty string when there is no last message, so the row shows only the member
     * count; otherwise it returns a separator and the preview, e.g. " · sender: text".
     */
    private static String lastLine(WkgChatManager.Conversation c) {
        if (c.lastText() == null) return "";
        return " · " + (c.lastSender() != null ? c.lastSender() + ": " : "") + c.lastText();
    }
}
