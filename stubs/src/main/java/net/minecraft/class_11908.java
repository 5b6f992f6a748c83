// Stand-in for Minecraft's KeyInput (class_11908): a pressed key's GLFW code and modifiers.
package net.minecraft;

public record class_11908(int key, int modifiers) {
	public static final int ESCAPE = 256, BACKSPACE = 259;
}
