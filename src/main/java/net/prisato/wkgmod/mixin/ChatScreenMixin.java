package net.prisato.wkgmod.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_4717;
import net.prisato.wkgmod.chat.WkgChatManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Zeichnet im Chat-Screen ein Ziel-Label, das anzeigt, wohin die Eingabe geht
 * (externer WKG-Chat oder Spiel-Chat).
 */
@Mixin(class_408.class)
public abstract class ChatScreenMixin extends class_437 {

	protected ChatScreenMixin(class_2561 title) {
		super(title);
	}

	@Shadow protected class_342 field_2382;
	@Shadow class_4717 field_21616;

	/**
	 * Injected at the end of render, so the label is drawn over the vanilla chat screen.
	 */
	@Inject(method = "method_25394", at = @At("TAIL"))
	private void wkg$drawTarget(class_332 context, int mouseX, int mouseY, float deltaTicks, CallbackInfo ci) {
		try {
			// Befehle/Suggestions nicht stören
			if (field_2382 != null && field_2382.method_1882().startsWith("/")) return;
			// Also stays hidden while the command suggestion window is open.
			if (field_21616 != null && field_21616.method_53867()) return;

			// A non-null active external chat switches both the pill and text colors.
			boolean external = WkgChatManager.getActive() != null;
			String label = "➤ " + WkgChatManager.inputLabel();

			// 8 px padding: the pill starts at x=2 and the text at x=6, leaving 4 px on each side.
			int w = class_310.method_1551().field_1772.method_1727(label) + 8;
			// 27 px above the bottom edge with a 12 px tall pill. This keeps it above the input
			// field.
			int y = this.field_22790 - 27;
			// dezente Pille links über dem Eingabefeld
			context.method_25294(2, y, 2 + w, y + 12, external ? 0xCC1E3A4C : 0xAA000000);
			context.method_51433(class_310.method_1551().field_1772, label, 6, y + 2,
					external ? 0xFF7DD3FC : 0xFFAAAAAA, false);
		} catch (Throwable ignored) {}
	}
}
