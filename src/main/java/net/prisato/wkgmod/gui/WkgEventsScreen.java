/*
 * Draws the events tab each frame straight from WkgEventsManager's store: a row of day chips, then
 * the events filtered by the chosen day, laid out as cards in a scrollable list. Every card height
 * is measured with cardHeight before any card is drawn, because beginList needs the total height
 * first. drawCard must then use the same spacing, or the scroll range and the cards will not
 * match. The day filter, the expanded card and the event with a request in flight are kept in
 * static fields, so they survive reopening the screen. Join and leave go through setJoined, which
 * locks the card's button until a callback returns.
 */
package net.prisato.wkgmod.gui;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_10799;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.prisato.wkgmod.WkgMod;
import net.prisato.wkgmod.events.WkgEventsManager;
import net.prisato.wkgmod.net.WkgApi;

/**
 * Events tab: the event calendar from the API, filterable by day, with join/leave, rich event
 * cards (banner, stats, prizes, description) and a "create event" shortcut in the header.
 */
public class WkgEventsScreen extends WkgHubScreen {

    /**
     * Number of day chips after "Alle": today plus the next six. Fewer appear when the row runs
     * out of width.
     */
    private static final int DAYS = 7;
    private static final Locale DE = Locale.GERMAN;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /** Day filter; null = all upcoming. Survives re-opening the screen. */
    private static LocalDate selectedDay = null;
    /**
     * Id of the one expanded card, or null. cardHeight and drawCard both compare against it, so
     * the measured and drawn heights change together.
     */
    private static String expandedId = null;
    /**
     * While set, that card shows a "..." pill in place of its join or leave button, so it cannot
     * be clicked twice.
     */
    private static String busyId = null; // event with an in-flight join/leave request

    public WkgEventsScreen(class_437 parent) {
        super(class_2561.method_43470("WKG Events"), parent);
    }

    @Override
    protected Tab tab() {
        return Tab.EVENTS;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        WkgEventsManager.refresh(null); // freshen up; cards are drawn from the store each frame
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Runs on each update, so the screen switches to the account screen as soon as either
        // project id becomes null, as long as the client reference is set.
        if ((WkgMod.getCurrentProjectId() == null || WkgEventsManager.getProjectId() == null)
                && this.field_22787 != null) {
            this.field_22787.method_1507(new WkgAccountScreen(parent));
        }
    }

    @Override
    protected void renderPage(class_332 ctx, int mouseX, int mouseY, float delta) {
        String projectId = WkgEventsManager.getProjectId();
        // With no project nothing is drawn; the update hook above moves away from this screen.
        if (projectId == null) return;
        int right = conX + conW;

        heading(ctx, "Events");
        // The label and the target path both depend on canCreate. When true, the button opens
        // "/creator/project/<id>/events/new"; otherwise it opens "/creator/project/<id>/events".
        buttonRight(ctx, right, conY - 2,
                WkgEventsManager.canCreate() ? "Erstellen ↗" : "Website ↗", C_ACCENT, mouseX, mouseY,
                () -> class_156.method_668()
                        .method_673(WkgApi.website("/creator/project/" + projectId
                                + (WkgEventsManager.canCreate() ? "/events/new" : "/events"))));

        ZoneId zone = ZoneId.systemDefault();
        // "Today" is based on the manager's now() in the system zone. The chips, dayLabel and the
        // "started" check all use that same clock.
        LocalDate today = Instant.ofEpochMilli(WkgEventsManager.now()).atZone(zone).toLocalDate();
        List<WkgEventsManager.Event> all = WkgEventsManager.getEvents();

        // Day chips; stops once the row is full.
        int y = conY + 16;
        int x = conX;
        // chip returns the chip's width, and 3 px of gap is added after it. Changing the filter
        // resets the scroll so the list starts at the top.
        x += chip(ctx, x, y, "Alle", selectedDay == null, mouseX, mouseY, () -> {
            selectedDay = null;
            scroll = 0;
        }) + 3;
        for (int i = 0; i < DAYS; i++) {
            LocalDate day = today.plusDays(i);
            // Chips after the first show the German short weekday with any dots removed, a space,
            // then the day of the month and a dot.
            String label = i == 0 ? "Heute"
                    : day.getDayOfWeek().getDisplayName(TextStyle.SHORT, DE).replace(".", "")
                    + " " + day.getDayOfMonth() + ".";
            // A chip gets a trailing "•" when at least one loaded event starts on that day. Each
            // chip scans the full list.
            boolean has = all.stream().anyMatch(event -> dayOf(event, zone).equals(day));
            String text = has ? label + "•" : label;
            int w = this.field_22793.method_1727(text) + 12;
            // The width is measured as text plus 12 px. A chip that would pass the right edge ends
            // the row, so later days are dropped rather than wrapped.
            if (x + w > right) break;
            x += chip(ctx, x, y, text, day.equals(selectedDay), mouseX, mouseY, () -> {
                selectedDay = day;
                scroll = 0;
            }) + 3;
        }
        y += 20;

        // Filter and measure.
        List<WkgEventsManager.Event> shown = new ArrayList<>();
        for (WkgEventsManager.Event e : all) {
            // The filter compares calendar dates in the same zone as the chips. A stored
            // selectedDay is applied even when it is no longer one of the chips shown.
            if (selectedDay != null && !dayOf(e, zone).equals(selectedDay)) continue;
            shown.add(e);
        }
        if (shown.isEmpty()) {
            // Message priority: a load error, then the loading text, then the empty text for all
            // events or for the chosen day.
            String msg = WkgEventsManager.getError() != null ? WkgEventsManager.getError()
                    : !WkgEventsManager.isLoaded() ? "Lade Events..."
                    : selectedDay == null ? "Aktuell sind keine Events geplant."
                    : "An diesem Tag sind keine Events geplant.";
            ctx.method_51433(this.field_22793, trim(msg, conW), conX, y + 6,
                    WkgEventsManager.getError() != null ? C_RED : C_MUTED, false);
            return;
        }
        int cardW = conW - 6;
        List<Integer> heights = new ArrayList<>();
        int total = 0;
        // Each card adds its height plus a 6 px gap. For example, two cards of 63 px give a total
        // of 138.
        for (WkgEventsManager.Event e : shown) {
            int h = cardHeight(e, cardW);
            heights.add(h);
            total += h + 6;
        }
        // The y of the first card comes from beginList. Each card then moves down by its height
        // plus 6, and endList must follow.
        int ly = beginList(ctx, conX, y, conW, bodyBottom() - y, total);
        for (int i = 0; i < shown.size(); i++) {
            drawCard(ctx, shown.get(i), conX, ly, cardW, heights.get(i), zone, mouseX, mouseY);
            ly += heights.get(i) + 6;
        }
        endList(ctx);
    }

    /**
     * Converts the start instant to a date in the given zone. An event near midnight can fall on
     * different days in different zones.
     */
    private static LocalDate dayOf(WkgEventsManager.Event e, ZoneId zone) {
        return Instant.ofEpochMilli(e.startsAt()).atZone(zone).toLocalDate();
    }

    /** Banner height: a quarter of the card width, at most 60. */
    private int bannerHeight(WkgEventsManager.Event e, int w) {
        // BANNER_H / BANNER_W (80 / 320) keeps the banner's aspect, a quarter of the width with
        // integer division: w = 200 gives 50, w = 300 gives 75 capped to 60.
        return e.bannerUrl() != null ? Math.min(w * WkgImages.BANNER_H / WkgImages.BANNER_W, 60) : 0;
    }

    /**
     * A non-blank description is preferred over the summary. Runs of whitespace collapse to single
     * spaces, the text wraps to w - 12, and at most 6 lines are kept.
     */
    private List<class_5481> detailLines(WkgEventsManager.Event e, int w) {
        String text = e.description() != null && !e.description().isBlank() ? e.description() : e.summary();
        if (text == null || text.isBlank()) return List.of();
        List<class_5481> lines = this.field_22793
                .method_1728(class_2561.method_43470(text.replaceAll("\\s+", " ").trim()), w - 12);
        return lines.subList(0, Math.min(6, lines.size()));
    }

    private int cardHeight(WkgEventsManager.Event e, int w) {
        // The fixed part is banner + 6 + three 11 px text rows + 16 for the button row + 8, which
        // is 63 px without a banner. With w = 200 and a banner it is 50 + 63 = 113.
        int h = bannerHeight(e, w) + 6 + 11 + 11 + 11 + 16 + 8;
        if (e.id().equals(expandedId)) {
            // Expanded extra: 10 px per detail line plus 4, and 10 px per non-zero prize plus 4 when
            // there are prizes, matching drawCard's details block.
            h += detailLines(e, w).size() * 10 + 4;
            // Only positive prizes take a line, but the extra 4 px is added whenever the list is
            // non-empty. This matches the spacing in drawCard.
            if (!e.prizes().isEmpty()) h += (int) e.prizes().stream().filter(p -> p > 0).count() * 10 + 4;
        }
        return h;
    }

    private void drawCard(class_332 ctx, WkgEventsManager.Event e, int x, int y, int w, int h, ZoneId zone,
            int mouseX, int mouseY) {
        // Joined cards are marked green, and that wins over official yellow. Otherwise 0 is
        // passed.
        row(ctx, x, y, w, h, mouseX, mouseY,
                e.joined() ? C_GREEN : e.official() ? C_YELLOW : 0);

        int bh = bannerHeight(e, w);
        if (bh > 0) {
            // Until the banner image is available, a tinted rectangle fills the banner area.
            WkgImages.Image img = WkgImages.banner(e.bannerUrl());
            if (img != null) {
                ctx.method_25293(class_10799.field_56883, img.id(), x + 1, y + 1, 0.0F, 0.0F,
                        w - 2, bh - 1, img.width(), img.height(), img.width(), img.height(), -1);
            } else {
                ctx.method_25294(x + 1, y + 1, x + w - 1, y + bh, 0x2238BDF8); // loading placeholder
            }
        }

        int cy = y + bh + 5;
        int tx = x + 6;

        // Line 1: title (official highlighted) + time pill top-right.
        ZonedDateTime start = Instant.ofEpochMilli(e.startsAt()).atZone(zone);
        String time = start.format(TIME) + " Uhr";
        // pill is anchored at the right edge and returns its left x. The title is trimmed to end 4
        // px before that point.
        int timeX = pill(ctx, x + w - 5, cy - 2, time, C_ACCENT);
        String badge = e.official() ? "★ " : "";
        ctx.method_51439(this.field_22793, class_2561
                        .method_43470(trim(badge + e.title(), timeX - tx - 4))
                        .method_27694(s -> s.method_10982(true)),
                tx, cy, e.official() ? C_YELLOW : C_TEXT, false);
        cy += 11;

        // Line 2: day (only without a day filter) · category · location.
        String meta = (selectedDay == null ? dayLabel(start.toLocalDate(), zone) + " · " : "")
                + e.category()
                + (e.location() != null && !e.location().isBlank() ? " · " + e.location() : "");
        ctx.method_51433(this.field_22793, trim(meta, w - 12), tx, cy, C_MUTED, false);
        cy += 11;

        // Line 3: organizer + participants (+ prize pool right).
        String people = "von " + (e.organizer() != null ? e.organizer() : "?") + " · "
                + e.participants() + (e.maxParticipants() != null ? "/" + e.maxParticipants() : "") + " dabei";
        // When there is a prize pool, 70 px on the right are kept free for the shard total.
        ctx.method_51433(this.field_22793, trim(people, w - 12 - (e.prizeTotal() > 0 ? 70 : 0)), tx, cy, C_DIM, false);
        if (e.prizeTotal() > 0) {
            String prize = "✦ " + e.prizeTotal() + " Shards";
            ctx.method_51433(this.field_22793, prize, x + w - 6 - this.field_22793.method_1727(prize), cy, C_YELLOW, false);
        }
        // Together the three text rows advance 11 + 11 + 12 = 34 px.
        cy += 12;

        // Details (when expanded): description + numbered shard prizes.
        if (e.id().equals(expandedId)) {
            for (class_5481 line : detailLines(e, w)) {
                ctx.method_51430(this.field_22793, line, tx, cy, C_TEXT, false);
                cy += 10;
            }
            cy += 4;
            // The place number follows the list index, and zero prizes are skipped. For example,
            // prizes [100, 0, 50] show "Platz 1: 100" and "Platz 3: 50".
            for (int i = 0; i < e.prizes().size(); i++) {
                if (e.prizes().get(i) > 0) {
                    ctx.method_51433(this.field_22793, "Platz " + (i + 1) + ": " + e.prizes().get(i) + " Shards",
                            tx, cy, C_YELLOW, false);
                    cy += 10;
                }
            }
            if (!e.prizes().isEmpty()) cy += 4;
        }

        // Bottom row: details toggle + join/leave status.
        int bx = tx;
        bx += button(ctx, bx, cy, e.id().equals(expandedId) ? "Weniger" : "Details", C_MUTED,
                mouseX, mouseY, () -> expandedId = e.id().equals(expandedId) ? null : e.id()) + 4;
        boolean started = e.startsAt() <= WkgEventsManager.now();
        // The first matching case wins: pending approval, already started, request in flight,
        // joined (leave button), and otherwise join or full.
        if (e.pending()) {
            pill(ctx, x + w - 5, cy + 1, "Wartet auf Freigabe", C_YELLOW);
        } else if (started) {
            pill(ctx, x + w - 5, cy + 1, "Läuft gerade", C_GREEN);
        } else if (e.id().equals(busyId)) {
            pill(ctx, x + w - 5, cy + 1, "...", C_MUTED);
        } else if (e.joined()) {
            buttonRight(ctx, x + w - 5, cy, "Abmelden", C_RED, mouseX, mouseY, () -> setJoined(e, false));
            // The pill sits left of the "Abmelden" button, at its label width plus 18 px.
            pill(ctx, x + w - 5 - this.field_22793.method_1727("Abmelden") - 18, cy + 1, "✔ Angemeldet", C_GREEN);
        } else {
            // An event counts as full only when a maximum is set and reached. The button is then
            // drawn with a null action.
            boolean full = e.maxParticipants() != null && e.participants() >= e.maxParticipants();
            buttonRight(ctx, x + w - 5, cy, full ? "Ausgebucht" : "Teilnehmen", C_GREEN, mouseX, mouseY,
                    full ? null : () -> setJoined(e, true));
        }
    }

    /**
     * Unlike the chip labels, this label says "Morgen" for tomorrow and adds the month, for
     * example "... 5.3." for March 5.
     */
    private static String dayLabel(LocalDate day, ZoneId zone) {
        LocalDate today = Instant.ofEpochMilli(WkgEventsManager.now()).atZone(zone).toLocalDate();
        if (day.equals(today)) return "Heute";
        if (day.equals(today.plusDays(1))) return "Morgen";
        return day.getDayOfWeek().getDisplayName(TextStyle.SHORT, DE).replace(".", "")
                + " " + day.getDayOfMonth() + "." + day.getMonthValue() + ".";
    }

    private void setJoined(WkgEventsManager.Event e, boolean join) {
        // Set before the request; the success and the error callback clear it.
        busyId = e.id();
        WkgEventsManager.setJoined(e.id(), join,
                () -> {
                    busyId = null;
                    toast(join ? "Du bist bei „" + e.title() + "“ dabei!" : "Abgemeldet.", C_GREEN);
                },
                err -> {
                    busyId = null;
                    toast(err, C_RED);
                });
    }
}
