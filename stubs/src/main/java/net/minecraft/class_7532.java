// Stand-in for Minecraft's PlayerSkinDrawer (class_7532): draws a player's face (recorded as "skin <name>").
package net.minecraft;

public class class_7532 {
	public static void method_52722(class_332 context, SkinTextures skin, int x, int y, int size) {
		context.skin(skin.playerName(), x, y);
	}
}
