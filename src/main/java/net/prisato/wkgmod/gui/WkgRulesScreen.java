package net.prisato.wkgmod.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Zeigt das Regelwerk eines Projekts. Einfaches Markdown wird beruecksichtigt:
 * Zeilen mit fuehrendem {@code #} werden als Ueberschrift (Akzentfarbe, fett) dargestellt,
 * {@code -}/{@code *}/{@code +}-Zeilen als Aufzaehlung und {@code >}-Zeilen grau als Zitat.
 * Hervorhebungen und Links erscheinen als reiner Text; der Text wird wortweise umgebrochen.
 */
public class WkgRulesScreen extends WkgHubScreen {

    private final String projectName;
    private final String rules;

    /** Eine vorberechnete, umgebrochene Zeile mit Farbe und Abstand davor. */
    private record Line(class_5481 text, int color, int gapBefore) {
    }

    private List<Line> lines = List.of();

    public WkgRulesScreen(class_437 parent, String projectName, String rules) {
        super(class_2561.method_43470("Regelwerk"), parent);
        this.projectName = projectName;
        // null becomes "", so layout yields no lines and the placeholder text is shown.
        this.rules = rules != null ? rules : "";
    }

    @Override
    protected Tab tab() {
        return Tab.CURRENT;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Recomputed in init because the wrap width depends on conW.
        lines = layout(conW - 8);
    }

    /**
     * Bereitet das Regelwerk Zeile fuer Zeile auf. Fuehrende {@code #} werden entfernt und
     * ergeben eine Ueberschrift, Zeilen mit fuehrendem {@code -}/{@code *}/{@code +} bekommen
     * einen Aufzaehlungspunkt, {@code >} markiert ein Zitat.
     * Leerzeilen bleiben als Abstand erhalten.
     */
    private List<Line> layout(int width) {
        List<Line> out = new ArrayList<>();
        int gap = 0;
        // \r is removed so CRLF text splits into clean lines.
        for (String raw : rules.replace("\r", "").split("\n")) {
            String line = raw.strip();
            if (line.isEmpty()) {
                // Several blank lines in a row still give only one 5 px gap.
                gap = 5; // echte Leerzeile = Abstand
                continue;
            }
            int color = C_TEXT;
            class_2583 style = class_2583.field_24360;
            if (line.startsWith("#")) {
                line = line.replaceFirst("^#+\\s*", "");
                color = C_ACCENT;
                style = style.method_10982(true);
                gap = Math.max(gap, 6);
            } else if (line.matches("^[-*+]\\s+.*")) {
                line = "• " + line.replaceFirst("^[-*+]\\s+", "");
            } else if (line.startsWith(">")) {
                line = line.replaceFirst("^>\\s*", "");
                color = C_MUTED;
            }
            // Hervorhebungen entfernen, Links auf ihren Text reduzieren.
            line = line.replace("**", "").replace("__", "").replace("`", "")
                    .replaceAll("\\[([^]]+)]\\([^)]+\\)", "$1");
            for (class_5481 part : field_22793.method_1728(class_2561.method_43470(line).method_10862(style), width)) {
                out.add(new Line(part, color, gap));
                // Only the first wrapped part of a line gets the gap.
                gap = 0;
            }
            // Also resets the gap when wrapping yields no parts.
            gap = 0;
        }
        return out;
    }

    @Override
    protected void renderPage(class_332 ctx, int mouseX, int mouseY, float delta) {
        int right = conX + conW;

        // Ueberschrift + Zurueck-Button.
        heading(ctx, trim("Regelwerk · " + projectName, conW - 90));
        int w = field_22793.method_1727("← Zurück") + 12;
        chip(ctx, right - w, conY, "← Zurück", false, mouseX, mouseY, () -> {
            if (field_22787 != null) {
                field_22787.method_1507(new WkgCurrentProjectScreen(parent));
            }
        });

        int top = conY + 20;
        if (lines.isEmpty()) {
            ctx.method_51433(field_22793, "Für dieses Projekt ist kein Regelwerk hinterlegt.",
                    conX, top + 6, C_MUTED, false);
            return;
        }

        // Inhaltshoehe vorausberechnen.
        int height = 0;
        for (Line l : lines) {
            // 11 px per line must match the step in the drawing loop.
            height += l.gapBefore() + 11;
        }

        // Leicht aufgehellter Hintergrund hinter dem Text.
        ctx.method_25294(conX, top, right, bodyBottom(), C_ROW);

        // Liste mit 4 px Innenabstand.
        int y = beginList(ctx, conX + 4, top + 4, conW - 8, bodyBottom() - top - 8, height);
        for (Line l : lines) {
            y += l.gapBefore();
            ctx.method_51430(field_22793, l.text(), conX + 4, y, l.color(), false);
            y += 11;
        }
        endList(ctx);
    }
}
