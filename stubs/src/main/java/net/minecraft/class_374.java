// Stand-in for Minecraft's ToastManager (class_374): shows toasts on the console.
package net.minecraft;

import standin.game.Game;

public class class_374 {
	void show(class_2561 title, class_2561 description) {
		Game.print("[toast] " + Game.plain(title) + " | " + (description != null ? Game.plain(description) : ""));
	}
}
