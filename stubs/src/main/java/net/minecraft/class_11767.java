// Stand-in for Minecraft's text drawables (class_11767); class_12238 is one collected glyph drawable.
package net.minecraft;

public interface class_11767 {
	interface class_12238 {
		/** Draws the glyph moved by dx, dy in colour argb. */
		void draw(class_332 context, float dx, float dy, int argb);

		/** Its normal ARGB colour. */
		int color();
	}
}
