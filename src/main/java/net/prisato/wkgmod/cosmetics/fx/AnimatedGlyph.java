package net.prisato.wkgmod.cosmetics.fx;

import java.awt.Color;

import net.minecraft.class_11767;
import net.minecraft.class_11768;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.prisato.wkgmod.cosmetics.TextEffects;
import net.prisato.wkgmod.mixin.TextRendererAccessor;

/**
 * Gesammelte Glyphe eines animierten Textes: zeichnet das Original mit dem Effekt
 * zum aktuellen Zeitpunkt – verschoben (Welle, Hüpfen, Glitch), umgefärbt
 * (Regenbogen, Pulsieren, Schimmer) oder kurz als anderer Buchstabe (Glitch).
 */
public class AnimatedGlyph implements class_11767.class_12238 {
    private final class_11767.class_12238 original;
    private final TextEffects.Effect effect;
    private final int baseRgb;
    private final int codepoint;
    private final float glyphX;
    private final float glyphY;
    private final float advance;

    public AnimatedGlyph(class_11767.class_12238 original, TextEffects.Effect effect, int baseRgb, int codepoint,
                         float glyphX, float glyphY, float advance) {
        this.original = original;
        this.effect = effect;
        this.baseRgb = baseRgb;
        this.codepoint = codepoint;
        this.glyphX = glyphX;
        this.glyphY = glyphY;
        this.advance = advance;
    }

    @Override
    public void draw(class_332 context, float dx, float dy, int argb) {
        double t = System.nanoTime() / 1.0e9;
        // The phase follows the glyph's x position, so a wave runs smoothly over the whole name.
        double phase = (glyphX + advance / 2) * 0.35;
        // A shadow (or any other dimmed copy) is drawn in another colour than the glyph's own; its
        // recoloured variant is darkened the same way.
        boolean dimmed = (argb & 0xFFFFFF) != baseRgb;
        int rgb = argb & 0xFFFFFF;
        float ox = 0;
        float oy = 0;
        switch (effect.kind()) {
            case WAVE -> oy = (float) Math.sin(t * 5 - phase) * 2f;
            case BOUNCE -> oy = (float) -Math.abs(Math.sin(t * 4 - phase * 0.5)) * 3f;
            case RAINBOW -> rgb = Color.HSBtoRGB((float) ((t * 0.5 - phase * 0.1) % 1.0 + 1.0), 0.7f, 1f) & 0xFFFFFF;
            case PULSE -> rgb = scale(baseRgb, 0.55 + 0.45 * (0.5 + 0.5 * Math.sin(t * 4)));
            // A bright band sweeps over the text about every two seconds.
            case SHIMMER -> rgb = mix(baseRgb, 0xFFFFFF,
                    Math.max(0, 1 - Math.abs(((t * 60 - glyphX) % 120 + 120) % 120 - 20) / 12));
            case GLITCH -> {
                // Every 80 ms each glyph rolls anew; about one in five jumps and one in eight swaps letters.
                long roll = ((long) (t * 12.5) * 31 + effect.index()) * 0x9E3779B97F4A7C15L;
                int r = (int) (roll >>> 40);
                if (r % 5 == 0) {
                    ox = (r >> 3) % 2 == 0 ? -1 : 1;
                    oy = (r >> 4) % 2 == 0 ? -1 : 1;
                }
                if (r % 8 == 1) {
                    int color = (argb & 0xFF000000) | (dimmed ? rgb : scale(baseRgb, 1.3));
                    class_11768 swapped = ((TextRendererAccessor) class_310.method_1551().field_1772)
                            .wkg$getFonts().glyph(codepoint);
                    swapped.drawable(glyphX, glyphY, color).draw(context, dx + ox, dy + oy, color);
                    return;
                }
            }
            default -> {
            }
        }
        if (dimmed && rgb != (argb & 0xFFFFFF)) rgb = scale(rgb, 0.25);
        original.draw(context, dx + ox, dy + oy, (argb & 0xFF000000) | rgb);
    }

    @Override
    public int color() {
        return original.color();
    }

    private static int scale(int rgb, double f) {
        int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * f);
        int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * f);
        int b = (int) Math.min(255, (rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }

    private static int mix(int a, int b, double f) {
        return scale(a, 1 - f) + scale(b, f);
    }
}
