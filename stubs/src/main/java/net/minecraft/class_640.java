// Stand-in for Minecraft's PlayerListEntry (class_640): a tab-list entry with its profile and skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
	private final GameProfile profile;

	public class_640(String name) { this.profile = new GameProfile(name); }

	public GameProfile method_2966() { return profile; }

	public SkinTextures method_52810() { return new SkinTextures(profile.name()); }
}
