/*
 * Hooks the drawer's glyph-collecting method. When a glyph's style colour maps to an effect
 * through TextEffects.lookup, the hook calls the method itself so vanilla collects the glyph
 * normally. It then wraps each newly added entry of field_60707 in an AnimatedGlyph, which carries
 * the effect, the base colour, the starting pen position and the advance. The wkg$drawingEffect
 * flag makes that inner call pass straight through to vanilla.
 */
package net.prisato.wkgmod.mixin;

import java.util.List;

import net.minecraft.class_11767;
import net.minecraft.class_11768;
import net.minecraft.class_2583;
import net.prisato.wkgmod.cosmetics.TextEffects;
import net.prisato.wkgmod.cosmetics.fx.AnimatedGlyph;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Live-Effekte für Text: Glyphen, deren Stil-Farbe einem Effekt zugeordnet ist
 * ({@link TextEffects#lookup}), werden nach dem normalen Zeichnen durch
 * {@link AnimatedGlyph} ersetzt.
 */
@Mixin(targets = "net/minecraft/class_327$class_5232")
public abstract class TextRendererDrawerMixin {

    @Shadow
    float field_24250;
    @Shadow
    float field_24251;

    @Shadow
    @Final
    List<class_11767.class_12238> field_60707;

    /** Vanilla-Methode, die Glyphen sammelt. */
    @Shadow
    public abstract boolean method_72733(int i, class_2583 style, class_11768 glyph);

    /**
     * Guards against re-entry while the hook itself calls the vanilla method.
     */
    @Unique
    private boolean wkg$drawingEffect;

    @Inject(method = "method_72733(ILnet/minecraft/class_2583;Lnet/minecraft/class_11768;)Z", at = @At("HEAD"), cancellable = true)
    private void wkg$liveEffects(int i, class_2583 style, class_11768 glyph,
                                 CallbackInfoReturnable<Boolean> cir) {
        // The inner call returns without cancelling, so the vanilla body runs for it.
        if (wkg$drawingEffect) return;
        TextEffects.Effect effect = TextEffects.lookup(style.method_10973());
        if (effect == null) return;

        // The pen position is captured before the inner call, so the effect gets the position
        // where the glyph started.
        float glyphX = field_24250;
        float glyphY = field_24251;

        // Glyph normal zeichnen lassen, danach die neu hinzugekommenen Einträge ersetzen
        int before = field_60707.size();
        wkg$drawingEffect = true;
        boolean drewSomething;
        try {
            drewSomething = method_72733(i, style, glyph);
        } finally {
            // The flag is reset even if the inner call throws, so later glyphs are not skipped.
            wkg$drawingEffect = false;
        }

        // Setting the return value cancels the outer vanilla body, so the glyph is not collected
        // twice.
        cir.setReturnValue(drewSomething);
        try {
            wkg$attachEffect(effect, style, glyph, glyphX, glyphY, before);
        } catch (Throwable ignored) {
            // ein Effekt-Fehler darf nie den Text verschlucken
        }
    }

    @Unique
    private void wkg$attachEffect(TextEffects.Effect effect, class_2583 style, class_11768 glyph,
                                  float glyphX, float glyphY, int before) {
        int baseRgb = style.method_10973().method_27716();
        float advance = glyph.method_73398().method_16798(style.method_10984());
        // Effect index 0 gives code point 65 ('A'), and index 2 gives 67.
        int codepoint = 65 + effect.index();
        // Only entries added by the inner call are wrapped: with before = 5 and a size of 7,
        // indices 5 and 6.
        for (int i = before; i < field_60707.size(); i++) {
            field_60707.set(i, new AnimatedGlyph(field_60707.get(i), effect, baseRgb, codepoint,
                    glyphX, glyphY, advance));
        }
    }
}
