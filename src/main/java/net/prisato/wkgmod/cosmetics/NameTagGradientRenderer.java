package net.prisato.wkgmod.cosmetics;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

/**
 * Zeichnet einen Text mit den Farben eines {@link NameTagStyle} als Verlauf über die
 * Zeichen. Animierte Stile markieren jede Glyphe über {@link TextEffects}, damit sie
 * beim Zeichnen live bewegt bzw. umgefärbt wird.
 */
public final class NameTagGradientRenderer {

    private NameTagGradientRenderer() {
    }

    public static class_5250 render(String text, NameTagStyle style) {
        class_5250 out = class_2561.method_43473();
        if (text == null || text.isEmpty()) return out;
        int[] colors = parseColors(style.getColors());
        TextEffects.Kind kind = TextEffects.kindOf(style.getAnimation());
        int[] cps = text.codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            // A single character gets the first stop, the last character the last stop.
            double t = cps.length <= 1 ? 0 : (double) i / (cps.length - 1);
            int rgb = TextEffects.mark(interpolate(colors, t), kind, i);
            out.method_10852(class_2561.method_43470(new String(Character.toChars(cps[i])))
                    .method_10862(class_2583.field_24360.method_36139(rgb)));
        }
        return out;
    }

    /** Hex-Strings wie {@code #38bdf8}; ungültige werden übersprungen, keine gibt Weiß. */
    static int[] parseColors(List<String> colors) {
        int[] out = colors.stream().mapToInt(NameTagGradientRenderer::parseHex).filter(c -> c >= 0).toArray();
        return out.length > 0 ? out : new int[]{0xFFFFFF};
    }

    /** Example: "#38bdf8" gives 0x38BDF8; an unparseable value gives -1. */
    static int parseHex(String value) {
        try {
            return Integer.parseInt(value.trim().replace("#", ""), 16) & 0xFFFFFF;
        } catch (Exception e) {
            return -1;
        }
    }

    private static int interpolate(int[] colors, double t) {
        if (colors.length == 1) return colors[0];
        double pos = t * (colors.length - 1);
        int i = Math.min((int) pos, colors.length - 2);
        double f = pos - i;
        int a = colors[i];
        int b = colors[i + 1];
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bl = (int) Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return (r << 16) | (g << 8) | bl;
    }
}
