// Stand-in for Minecraft's PositionedSoundInstance (class_1109): a sound to play.
package net.minecraft;

public class class_1109 {
	private class_1109() {}

	public static class_1109 method_47978(class_2960 sound, float pitch) { return new class_1109(); }
}
