// Stand-in for Minecraft's ConnectScreen (class_412): connecting joins the server (taken as one running the WKG plugin).
package net.minecraft;

import java.util.List;

import standin.game.Game;

public class class_412 extends class_437 {
	private class_412() { super(class_2561.method_43470("Connecting")); }

	public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay, Object cookies) {
		Game.print("[game] connecting to " + info.field_3761);
		client.method_1507(new class_412());
		client.join(info, Game.PLUGIN_CHANNELS);
	}
}
