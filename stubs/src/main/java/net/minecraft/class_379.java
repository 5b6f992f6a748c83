// Stand-in for Minecraft's glyph metrics (class_379): the advance of a glyph.
package net.minecraft;

@FunctionalInterface
public interface class_379 {
	float method_16798(boolean bold);
}
