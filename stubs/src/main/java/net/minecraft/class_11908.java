// Stand-in for Minecraft's KeyInput (class_11908): a pressed key's GLFW code.
package net.minecraft;

public record class_11908(int key) {
	public static final int ESCAPE = 256, BACKSPACE = 259;
}
