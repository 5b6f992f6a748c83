/*
 * Replaces the text returned for each player-list entry with the tag and name-tag styling used in
 * chat. It first transforms the text using the profile's name, then applies tag styles. Any error
 * is swallowed, so the list always keeps rendering.
 */
package net.prisato.wkgmod.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;
import net.prisato.wkgmod.cosmetics.ChatNameTagTransformer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Format der Tab-/Spielerliste: dieselben Tags/Namenschilder wie im Chat.
 */
@Mixin(class_355.class)
public class PlayerListHudMixin {

    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void wkg$formatTabName(class_640 entry, CallbackInfoReturnable<class_2561> cir) {
        try {
            class_2561 original = cir.getReturnValue();
            // Without a returned text, a profile or a usable name, the vanilla text stays
            // unchanged.
            if (original == null || entry == null || entry.method_2966() == null) return;
            String playerName = entry.method_2966().name();
            if (playerName == null || playerName.isBlank()) return;
            class_2561 transformed = ChatNameTagTransformer.transformTabName(original, playerName);
            class_2561 styled = ChatNameTagTransformer.applyTagStyles(transformed);
            // The check compares object identity, so the return value is replaced only when the
            // transformers produced a new, non-null text.
            if (styled != null && styled != original) {
                cir.setReturnValue(styled);
            }
        } catch (Throwable t) {
            // still – Fehler dürfen das Rendern der Tab-Liste nie abbrechen
        }
    }
}
