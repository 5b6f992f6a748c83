// Stand-in for Minecraft's ToastManager: shows toasts on the console.
package net.minecraft;

import standin.game.Game;

public class ToastManager {
	void show(class_2561 title, class_2561 description) {
		Game.print("[toast] " + Game.plain(title) + " | " + (description != null ? Game.plain(description) : ""));
	}
}
