/*
 * Shows the project server the player is currently on: a header with icon, name and membership
 * pill, a short description, stat cards, action buttons and a scrollable list of online players.
 * Opening the screen triggers a throttled detail load and a friend refresh, and each frame reads
 * whatever detail is cached at that moment. Each tick sends the player back to the account screen
 * once no project is current. Joining goes through the account manager, notifies the server and
 * then forces fresh detail and list loads; the static cache fields are shared by every instance of
 * the screen.
 */
package net.prisato.wkgmod.gui;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.prisato.wkgmod.WkgMod;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.cosmetics.WkgCosmeticsManager;
import net.prisato.wkgmod.friends.WkgFriendsManager;
import net.prisato.wkgmod.net.WkgApi;
import net.prisato.wkgmod.projects.WkgProjectsManager;

/**
 * "Aktuelles Projekt": overview of the server the player is on. Projekt-Detail (Regelwerk, Stats,
 * Beitritt, Seite) kommt aus {@link WkgProjectsManager}; dazu die Liste der gerade online
 * spielenden Spieler mit Freunde-zuerst-Sortierung und einem Freunde-Flair.
 */
public class WkgCurrentProjectScreen extends WkgHubScreen {

    /** Cached detail load, refreshed when the displayed project changes or after 30 seconds. */
    private static String lastLoadedId = null;
    /**
     * Epoch millis of the last detail request; zero makes the next init reload regardless of age,
     * which join relies on.
     */
    private static long lastRefresh = 0;

    public WkgCurrentProjectScreen(class_437 parent) {
        super(class_2561.method_43470("WKG Projekt"), parent);
    }

    @Override protected Tab tab() { return Tab.CURRENT; }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The web id keys detail loading, while tick and render test the plain project id.
        String id = WkgMod.getCurrentProjectWebId();
        if (id != null
                && (!id.equals(lastLoadedId) || System.currentTimeMillis() - lastRefresh > 30_000)) {
            lastLoadedId = id;
            lastRefresh = System.currentTimeMillis();
            // The success callback is empty because renderPage pulls the cached detail each frame;
            // only errors are routed, onto the client thread.
            WkgProjectsManager.loadDetail(id, d -> {}, e -> runOnClient(this::backToAccountIfLoggedOut));
            // freshen the friend list for the online-players flair/sorting
            WkgFriendsManager.refresh(s -> {}, e -> {});
        }
    }

    /** Returns to the account screen once the player is no longer on a project server. */
    @Override
    public void method_25393() {
        super.method_25393();
        // Checked every tick, so leaving the project server closes this screen without user
        // action.
        if (WkgMod.getCurrentProjectId() == null && this.field_22787 != null) {
            this.field_22787.method_1507(new WkgAccountScreen(parent));
        }
    }

    @Override
    protected void renderPage(class_332 ctx, int mouseX, int mouseY, float delta) {
        String id = WkgMod.getCurrentProjectId();
        String webId = WkgMod.getCurrentProjectWebId();
        // Nothing is drawn without a current project id; the tick handler then navigates away.
        if (id == null) return;
        WkgProjectsManager.Detail d = WkgProjectsManager.getDetail(webId);
        // Name fallback order: backend detail name, then the mod's locally known name, then the
        // raw id.
        String name = d != null && d.name() != null ? d.name()
                : WkgMod.getCurrentProjectName() != null
                        ? WkgMod.getCurrentProjectName() : id;
        // Joined detection also accepts the locally known join state
        boolean member = WkgMod.isCurrentProjectJoined() || (d != null && d.isMember());
        int right = conX + conW;

        // --- Header: icon, name, status pill ---
        projectIcon(ctx, d != null ? d.iconUrl() : null, name, conX, conY, 28);
        String status = member ? "\u2714 Mitglied" : "Nicht beigetreten";
        // The x returned by pill is used as the right limit for name and subtitle; trimming to
        // pillX - conX - 44 keeps both clear of the pill.
        int pillX = pill(ctx, right, conY + 7, status, member ? C_GREEN : C_YELLOW);
        ctx.method_51439(field_22793,
                class_2561.method_43470(trim(name, pillX - conX - 44)).method_27694(s -> s.method_10982(true)),
                conX + 36, conY + 4, C_TEXT, false);
        // Before the detail arrives the subtitle reads as loading; afterwards it prefers the owner
        // case over the owner name.
        String sub = d == null ? "Lade Projekt..."
                : d.isOwner() ? "Dein Projekt"
                : (d.ownerName() != null ? "von " + d.ownerName() : "Projekt");
        ctx.method_51433(field_22793, trim(sub, pillX - conX - 44), conX + 36, conY + 17, C_MUTED, false);

        int y = conY + 34;
        // --- Description ---
        if (d != null && d.description() != null && !d.description().isBlank()) {
            // Whitespace is collapsed before wrapping to the content width; at most two 10-pixel
            // lines are shown, then a 4-pixel gap.
            List<class_5481> lines = field_22793.method_1728(
                    class_2561.method_43470(d.description().replaceAll("\\s+", " ").trim()), conW);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                ctx.method_51430(field_22793, lines.get(i), conX, y, C_MUTED, false);
                y += 10;
            }
            y += 4;
        }

        // --- Primary stat cards: online · members · play time ---
        int cw = (conW - 12) / 3;
        List<class_640> players = onlinePlayers();
        WkgProjectsManager.Stats stats = d != null ? d.stats() : null;
        card(ctx, conX, y, cw, 30, "Gerade online",
                class_2561.method_43470(String.valueOf(players.size())).method_54663(C_GREEN));
        card(ctx, conX + cw + 6, y, cw, 30, "Mitglieder",
                class_2561.method_43470(d != null && d.memberCount() > 0
                        ? String.valueOf(d.memberCount()) : "\u2013").method_54663(C_ACCENT));
        card(ctx, conX + 2 * (cw + 6), y, cw, 30, "Deine Spielzeit hier",
                class_2561.method_43470(stats != null ? playtime(stats.playtimeSeconds()) : "\u2013"));
        y += 34;
        // --- Secondary stats from the backend ---
        if (stats != null) {
            card(ctx, conX, y, cw, 30, "Level",
                    class_2561.method_43470(String.valueOf(stats.level())).method_54663(C_PURPLE));
            card(ctx, conX + cw + 6, y, cw, 30, "Kills",
                    class_2561.method_43470(String.valueOf(stats.kills())));
            card(ctx, conX + 2 * (cw + 6), y, cw, 30, "Tode",
                    class_2561.method_43470(String.valueOf(stats.deaths())));
            y += 34;
        }

        // --- Actions ---
        y += 2;
        int x = conX;
        // Each button's returned value plus a 4-pixel gap moves x, so later buttons shift left
        // when the join button is absent.
        if (!member) {
            x += button(ctx, x, y, "Projekt beitreten", C_GREEN, mouseX, mouseY,
                    () -> join(id, name)) + 4;
        }
        x += button(ctx, x, y, "Regelwerk", C_ACCENT, mouseX, mouseY,
                d != null ? () -> {
                    if (this.field_22787 != null) this.field_22787.method_1507(
                            new WkgRulesScreen(parent, name, d.rules()));
                } : null) + 4;
        // "Projektseite": the web path when the backend named it, otherwise the join route
        // with the id URL-encoded.
        String pagePath = d != null && d.pagePath() != null ? d.pagePath()
                : "/join/" + URLEncoder.encode(webId, StandardCharsets.UTF_8);
        x += button(ctx, x, y, "Projektseite \u2197", C_ACCENT, mouseX, mouseY,
                () -> class_156.method_668()
                        .method_673(WkgApi.website(pagePath))) + 4;
        // The last button is drawn only if its text width plus 14 pixels of padding still fits
        // before the right edge.
        if (x + field_22793.method_1727("Alle Projekte") + 14 <= right) {
            button(ctx, x, y, "Alle Projekte", C_MUTED, mouseX, mouseY, () -> {
                if (this.field_22787 != null) this.field_22787.method_1507(new WkgProjectsScreen(parent));
            });
        }

        // --- Online players ---
        y += 26;
        ctx.method_51439(field_22793,
                class_2561.method_43470("Aktive Spieler (" + players.size() + ")")
                        .method_27694(s -> s.method_10982(true)),
                conX, y, C_TEXT, false);
        y += 13;
        // The list is skipped when nobody is online or fewer than 20 pixels of body remain.
        if (players.isEmpty() || y + 20 > bodyBottom()) return;
        List<String> friendNames = friendNames();
        int rowH = 22;
        // The list gets the remaining body height as viewport and players.size() * 22 as content
        // height, e.g. five players make 110 pixels; rows are placed from the returned y.
        int ly = beginList(ctx, conX, y, conW, bodyBottom() - y, players.size() * rowH);
        for (class_640 entry : players) {
            String playerName = entry.method_2966().name();
            row(ctx, conX, ly, conW, rowH - 2, mouseX, mouseY, 0);
            avatar(ctx, conX + 3, ly + 2, 16, playerName, false);
            ctx.method_51439(field_22793, WkgCosmeticsManager.formatName(playerName), conX + 24, ly + 6, C_TEXT, false);
            // Both sides are lowercased with the root locale, so the friend match ignores case.
            if (friendNames.contains(playerName.toLowerCase(Locale.ROOT))) {
                pill(ctx, right - 4, ly + 3, "Freund", C_GREEN);
            }
            ly += rowH;
        }
        endList(ctx);
    }

    /** Online players, friends sorted to the top, then alphabetical. */
    private List<class_640> onlinePlayers() {
        // Without a network handler, as when not connected, the list is empty.
        class_634 handler =
                this.field_22787 != null ? this.field_22787.method_1562() : null;
        if (handler == null) return List.of();
        List<String> friends = friendNames();
        // The handler's collection is copied into a new list so sorting never touches it.
        List<class_640> list = new ArrayList<>(handler.method_2880());
        // Boolean keys sort false first, so players whose lowercased name is a friend name come
        // before others, then each group goes alphabetically ignoring case.
        list.sort(Comparator
                .comparing((class_640 e) -> !friends.contains(
                        e.method_2966().name().toLowerCase(Locale.ROOT)))
                .thenComparing(e -> e.method_2966().name().toLowerCase(Locale.ROOT)));
        return list;
    }

    /**
     * Friends without a Minecraft name are skipped; the list is rebuilt from the current snapshot
     * on every call, which happens twice per frame.
     */
    private static List<String> friendNames() {
        List<String> names = new ArrayList<>();
        for (WkgFriendsManager.Friend f : WkgFriendsManager.getSnapshot().friends()) {
            if (f.minecraftName() != null) names.add(f.minecraftName().toLowerCase(Locale.ROOT));
        }
        return names;
    }

    private void join(String id, String name) {
        // Success work is posted to the client thread; failures only show a red toast.
        WkgAccountManager.joinProject(id,
                msg -> runOnClient(() -> {
                    toast(msg, C_GREEN);
                    // tell the server about the join
                    try {
                        ClientPlayNetworking.send(
                                new WkgMod.ModFeaturePayload(
                                        "project_joined;" + id));
                    } catch (Exception ignored) {}
                    lastRefresh = 0; // reload detail → membership flips to "Mitglied"
                    // Detail is requested directly here, not through init, using the web id
                    // current at callback time.
                    WkgProjectsManager.loadDetail(WkgMod.getCurrentProjectWebId(),
                            d -> {}, e -> {});
                    // membership changed → refresh the project list
                    WkgProjectsManager.refresh(s -> {}, e -> {});
                }),
                err -> toast(err, C_RED));
    }

    /** "1 Std. 20 Min." / ... — breakdown of whole minutes. */
    private static String playtime(long seconds) {
        // Seconds are cut to whole minutes, e.g. 4800 s gives 80 minutes, h 1 and m 20, so "1 Std.
        // 20 Min."; 3600 s gives "1 Std."; anything under 60 s, including negatives, gives the
        // under-a-minute text.
        long minutes = seconds / 60;
        if (minutes <= 0) return "unter 1 Min.";
        if (minutes < 60) return minutes + " Min.";
        long h = minutes / 60;
        long m = minutes % 60;
        return m == 0 ? h + " Std." : h + " Std. " + m + " Min.";
    }
}
