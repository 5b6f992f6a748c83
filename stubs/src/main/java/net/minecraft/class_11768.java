// Stand-in for Minecraft's baked glyph (class_11768): fixed-width metrics (6 px, bold 7) and a drawable per use.
package net.minecraft;

public class class_11768 {
	private final int codepoint;

	class_11768(int codepoint) { this.codepoint = codepoint; }

	public GlyphMetrics method_73398() { return bold -> bold ? 7.0F : 6.0F; }

	public class_11767.class_12238 drawable(float x, float y, int argb) {
		return new class_11767.class_12238() {
			@Override
			public void draw(class_332 context, float dx, float dy, int c) { context.drawGlyph(x + dx, y + dy, c, codepoint); }

			@Override
			public int color() { return argb; }
		};
	}
}
