// Stand-in for Minecraft's ClientPlayerEntity (ClientPlayer): name, position, rotation, and chat messages to the player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import standin.game.Game;

public class ClientPlayer {
	private final GameProfile profile;

	ClientPlayer(GameProfile profile) { this.profile = profile; }

	public class_2561 method_5477() { return class_2561.method_43470(profile.name()); }

	public double method_23317() { return 0.5; }

	public double method_23318() { return 64.0; }

	public double method_23321() { return 0.5; }

	public float method_36454() { return 0.0F; }

	public float method_36455() { return 0.0F; }

	/** sendMessage: to the chat, or with overlay to the action bar. */
	public void method_7353(class_2561 message, boolean overlay) {
		if (overlay) Game.print("[overlay] " + Game.plain(message));
		else Game.chat(message);
	}
}
