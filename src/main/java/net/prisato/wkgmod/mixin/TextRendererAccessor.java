/*
 * Exposes the text renderer's private field_61529 through the generated getter wkg$getFonts.
 */
package net.prisato.wkgmod.mixin;

import net.minecraft.class_327;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Zugriff auf die Schriftarten des TextRenderer.
 */
@Mixin(class_327.class)
public interface TextRendererAccessor {

    @Accessor("field_61529")
    class_327.class_11602 wkg$getFonts();
}
