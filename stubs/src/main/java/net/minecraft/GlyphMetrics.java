// Stand-in for Minecraft's glyph metrics (GlyphMetrics): the advance of a glyph.
package net.minecraft;

@FunctionalInterface
public interface GlyphMetrics {
	float method_16798(boolean bold);
}
