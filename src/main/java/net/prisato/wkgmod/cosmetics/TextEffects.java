package net.prisato.wkgmod.cosmetics;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_5251;

/**
 * Live-Effekte für Text. Der {@link NameTagGradientRenderer} markiert die Glyphen
 * eines animierten Namens über ihre Stil-Farbe; {@link #lookup} findet den Effekt
 * daraus wieder, und {@code TextRendererDrawerMixin} zeichnet die Glyphe dann mit
 * {@code AnimatedGlyph}.
 *
 * <p>Markierung: die oberen 5 Bit jedes Farbkanals bleiben die echte Farbe (höchstens
 * 7 Stufen Abweichung), die unteren 3 Bit tragen die Marke: Rot {@code 011}, Grün die
 * Effekt-Art (1–7), Blau die Zeichenposition (0–7). Die 16 Formatierungsfarben haben
 * im Rot nie {@code 011}, und {@link #lookup} kennt nur Farben, die {@link #mark}
 * tatsächlich vergeben hat – eine zufällig gleiche Farbe bleibt so unanimiert.
 */
public final class TextEffects {

    /** Die Animationen; der kleingeschriebene Name ist der Wert im Katalog. */
    public enum Kind {
        NONE, WAVE, BOUNCE, RAINBOW, PULSE, SHIMMER, GLITCH
    }

    /** Effekt einer markierten Glyphe: Art und Zeichenposition (0–7). */
    public record Effect(Kind kind, int index) {
    }

    private static final int SIGNATURE = 0b011;

    /** Vergebene Marken-Farbe → Effekt. */
    private static final Map<Integer, Effect> MARKED = new ConcurrentHashMap<>();

    private TextEffects() {
    }

    /** Katalogwert ({@code animation} bzw. {@code style}) → Art; Unbekanntes gibt NONE. */
    public static Kind kindOf(String value) {
        if (value == null || value.isBlank()) return Kind.NONE;
        try {
            return Kind.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Kind.NONE;
        }
    }

    public static String displayName(Kind kind) {
        return switch (kind) {
            case NONE -> "Statisch";
            case WAVE -> "Welle";
            case BOUNCE -> "Hüpfen";
            case RAINBOW -> "Regenbogen";
            case PULSE -> "Pulsieren";
            case SHIMMER -> "Schimmer";
            case GLITCH -> "Glitch";
        };
    }

    /** Welcher Code die Art zeichnet – für die Effekt-Vorschau. */
    public static String sourceOf(Kind kind) {
        return switch (kind) {
            case NONE -> "NameTagGradientRenderer (Verlauf)";
            case WAVE, BOUNCE -> "AnimatedGlyph (Position)";
            case RAINBOW, PULSE, SHIMMER -> "AnimatedGlyph (Farbe)";
            case GLITCH -> "AnimatedGlyph (Buchstaben + Position)";
        };
    }

    /**
     * Markiert {@code rgb} für Art und Zeichenposition. NONE bleibt unmarkiert.
     * Example: 0x38BDF8 with WAVE at position 2 gives 0x3BB9FA.
     */
    static int mark(int rgb, Kind kind, int index) {
        if (kind == Kind.NONE) return rgb & 0xFFFFFF;
        int marked = (rgb & 0xF8F8F8) | (SIGNATURE << 16) | (kind.ordinal() << 8) | (index & 7);
        MARKED.putIfAbsent(marked, new Effect(kind, index & 7));
        return marked;
    }

    /** Der Effekt, für den eine markierte Glyphen-Farbe steht, sonst null. */
    public static Effect lookup(class_5251 textColor) {
        return textColor == null ? null : MARKED.get(textColor.method_27716());
    }
}
