// Stand-in for Minecraft's SoundManager: the stand-in game is silent.
package net.minecraft;

public class SoundManager {
	public void method_4873(class_1109 sound) {}
}
