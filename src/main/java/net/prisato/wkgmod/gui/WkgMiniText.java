/*
 * Converts a MiniMessage-like string into a styled text tree. After `{player}` is substituted, a
 * regex walks the tags and appends the text between them, styled from a stack of open frames.
 * Opening tags push a color, gradient, bold or italic frame. A closing tag pops back to the most
 * recent frame with the same name, dropping every frame opened after it. `append` resolves the
 * stack bottom-up, so the latest color or gradient wins and each replaces the other, while bold
 * and italic accumulate; gradient text is colored per code point by linear interpolation between
 * the stops.
 */
package net.prisato.wkgmod.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Kleine MiniMessage-Teilmenge fuer HUD-Texte:
 * {@code <#ff0099><b><gradient:#ff0099:#5c00cc>Text</gradient></b>}.
 * Unterstuetzt Hex-/Farbnamen, fett, kursiv und Gradient; {@code {player}} wird ersetzt.
 */
public final class WkgMiniText {

    // Tag (optional / davor), Inhalt ohne <>.
    private static final Pattern TAG = Pattern.compile("<(/?)([^<>]+)>");

    /**
     * Looked up with the whole tag content and case-sensitively, so `<RED>` finds no entry and
     * falls through as an unknown tag.
     */
    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("black", 0x000000),
            Map.entry("dark_blue", 0x0000AA),
            Map.entry("dark_green", 0x00AA00),
            Map.entry("dark_aqua", 0x00AAAA),
            Map.entry("dark_red", 0xAA0000),
            Map.entry("dark_purple", 0xAA00AA),
            Map.entry("gold", 0xFFAA00),
            Map.entry("gray", 0xAAAAAA),
            Map.entry("dark_gray", 0x555555),
            Map.entry("blue", 0x5555FF),
            Map.entry("green", 0x55FF55),
            Map.entry("aqua", 0x55FFFF),
            Map.entry("red", 0xFF5555),
            Map.entry("light_purple", 0xFF55FF),
            Map.entry("yellow", 0xFFFF55),
            Map.entry("white", 0xFFFFFF));

    private WkgMiniText() {
    }

    /** Ein Stil-Frame auf dem Stack. */
    private record Frame(String tag, Integer color, int[] gradient, boolean bold, boolean italic) {
    }

    /** Renderiert {@code miniMessage} (mit Platzhalterersetzung) zu einem Komponenten-Baum. */
    public static class_5250 render(String miniMessage, String player) {
        // Returned even for null input, so callers get a component in every case.
        class_5250 out = class_2561.method_43473();
        if (miniMessage == null) {
            return out;
        }
        // Substitution runs before tag parsing, so any tag syntax inside the substituted name is
        // parsed like the rest; `String.replace` throws on a null `player`.
        String src = miniMessage.replace("{player}", player);

        List<Frame> stack = new ArrayList<>();
        Matcher m = TAG.matcher(src);
        // The text before each tag is flushed with the stack as it stood before that tag takes
        // effect.
        int last = 0;
        while (m.find()) {
            append(out, src.substring(last, m.start()), stack);
            last = m.end();

            String raw = m.group(2);
            // The tag name is the part before the first colon: `gradient:#ff0099:#5c00cc` gives
            // `gradient`, while `#ff0099` stays whole, so `</#ff0099>` closes that color.
            String tag = raw.split(":")[0];
            if (!m.group(1).isEmpty()) {
                // schliessend
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).tag().equals(tag)) {
                        // Removes the matched frame and everything above it, so in
                        // `<b><red>x</b>y` the `y` is neither bold nor red.
                        stack.subList(i, stack.size()).clear();
                        break;
                    }
                }
                continue;
            }
            if (raw.startsWith("#")) {
                stack.add(new Frame(tag, hex(raw), null, false, false));
            } else if (NAMED.containsKey(raw)) {
                stack.add(new Frame(tag, NAMED.get(raw), null, false, false));
            } else if ("gradient".equals(tag)) {
                String[] parts = raw.split(":");
                // At least one slot is kept; a bare `<gradient>` leaves that slot at its default 0
                // (black), and a one-stop gradient renders as a plain color.
                int[] colors = new int[Math.max(1, parts.length - 1)];
                for (int i = 1; i < parts.length; i++) {
                    colors[i - 1] = hex(parts[i]);
                }
                stack.add(new Frame(tag, null, colors, false, false));
            } else if ("b".equals(tag) || "bold".equals(tag)) {
                stack.add(new Frame(tag, null, null, true, false));
            } else if ("i".equals(tag) || "italic".equals(tag)) {
                stack.add(new Frame(tag, null, null, false, true));
            }
            // Unbekannte Tags werden ignoriert, ihr Inhalt bleibt sichtbar.
        }
        // Text after the last tag is still styled by any frames that were never closed.
        append(out, src.substring(last), stack);
        return out;
    }

    private static void append(class_5250 out, String text, List<Frame> stack) {
        if (text.isEmpty()) {
            return;
        }
        Integer color = null;
        int[] gradient = null;
        boolean bold = false;
        boolean italic = false;
        for (Frame f : stack) {
            if (f.color() != null) {
                color = f.color();
                gradient = null;
            }
            if (f.gradient() != null) {
                gradient = f.gradient();
                color = null;
            }
            bold |= f.bold();
            italic |= f.italic();
        }
        final boolean isBold = bold;
        final boolean isItalic = italic;
        if (gradient == null) {
            // Plain text with no color frame falls back to white.
            int rgb = color != null ? color : 0xFFFFFF;
            out.method_10852(class_2561.method_43470(text)
                    .method_27694(s -> s.method_36139(rgb).method_10982(isBold).method_10978(isItalic)));
            return;
        }
        // Pro Zeichen ueber die Gradient-Stopps interpolieren.
        int[] cps = text.codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            // t runs from 0 at the first code point to 1 at the last; a single code point uses
            // t=0, the first stop.
            double t = cps.length <= 1 ? 0 : (double) i / (cps.length - 1);
            int rgb = interpolate(gradient, t);
            int cp = cps[i];
            // Building the string from the code point keeps surrogate pairs together in one
            // component.
            out.method_10852(class_2561.method_43470(new String(Character.toChars(cp)))
                    .method_27694(s -> s.method_36139(rgb).method_10982(isBold).method_10978(isItalic)));
        }
    }

    private static int interpolate(int[] colors, double t) {
        if (colors.length == 1) {
            return colors[0];
        }
        double pos = t * (colors.length - 1);
        // Clamping makes t=1 land on the last pair with f=1. Example with 3 stops: t=0.75 gives
        // pos=1.5, i=1, f=0.5, which is halfway between colors[1] and colors[2].
        int i = Math.min((int) pos, colors.length - 2);
        double f = pos - i;
        int start = colors[i];
        int next = colors[i + 1];
        // Each 8-bit channel is mixed separately and rounded, then the three are packed back into
        // 0xRRGGBB.
        int r = (int) Math.round(((start >> 16) & 0xFF) * (1 - f) + ((next >> 16) & 0xFF) * f);
        int g = (int) Math.round(((start >> 8) & 0xFF) * (1 - f) + ((next >> 8) & 0xFF) * f);
        int b = (int) Math.round((start & 0xFF) * (1 - f) + (next & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }

    private static int hex(String value) {
        try {
            // Every `#` is stripped before parsing. `fff` parses as 0x000FFF, not a shorthand, and
            // text that does not parse, including values too large for an int, yields white.
            return Integer.parseInt(value.replace("#", ""), 16);
        } catch (Exception e) {
            return 0xFFFFFF;
        }
    }
}
