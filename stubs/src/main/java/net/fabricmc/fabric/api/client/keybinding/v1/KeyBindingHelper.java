// Stand-in for Fabric API's KeyBindingHelper: registers a key binding (the stand-in binding counts its presses itself).
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
	private KeyBindingHelper() {}

	public static class_304 registerKeyBinding(class_304 keyBinding) { return keyBinding; }
}
