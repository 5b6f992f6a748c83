// Stand-in for Minecraft's TextRenderer (class_327): fixed-width glyphs (6 px, 9 px lines), widths, trimming,
// wrapping, and drawing through the class_5232 drawer that collects one drawable per glyph.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
	private final class_11602 field_61529 = new class_11602();

	public int method_1727(String text) { return width(class_2561.method_43470(text).asOrderedText()); }

	public int method_27525(class_2561 text) { return width(text.asOrderedText()); }

	private int width(class_5481 text) {
		float[] w = {0};
		text.accept((i, style, cp) -> {
			w[0] += field_61529.glyph(cp).method_73398().method_16798(style.method_10984());
			return true;
		});
		return (int) Math.ceil(w[0]);
	}

	/** trimToWidth: the longest start of text not wider than width; § codes cost nothing. */
	public String method_27523(String text, int width) {
		float w = 0;
		boolean bold = false;
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			if (cp == '§' && i + 1 < text.length()) {
				char c = Character.toLowerCase(text.charAt(i + 1));
				if (c == 'l') bold = true;
				else if (c == 'r' || Character.digit(c, 16) >= 0) bold = false;
				i += 2;
				continue;
			}
			w += field_61529.glyph(cp).method_73398().method_16798(bold);
			if (w > width) return text.substring(0, i);
			i += Character.charCount(cp);
		}
		return text;
	}

	/** wrapLines: breaks at spaces (or inside a too long word) and at line feeds. */
	public List<class_5481> method_1728(class_2561 text, int width) {
		List<int[]> cps = new ArrayList<>();
		List<class_2583> styles = new ArrayList<>();
		text.asOrderedText().accept((i, style, cp) -> { cps.add(new int[]{cp}); styles.add(style); return true; });
		List<class_5481> lines = new ArrayList<>();
		int start = 0, lastSpace = -1;
		float w = 0;
		for (int i = 0; i < cps.size(); i++) {
			int cp = cps.get(i)[0];
			if (cp == '\n') {
				lines.add(slice(cps, styles, start, i));
				start = i + 1; lastSpace = -1; w = 0;
				continue;
			}
			if (cp == ' ') lastSpace = i;
			w += field_61529.glyph(cp).method_73398().method_16798(styles.get(i).method_10984());
			if (w > width && i > start) {
				int end = lastSpace > start ? lastSpace : i;
				lines.add(slice(cps, styles, start, end));
				start = end == lastSpace ? end + 1 : end;
				lastSpace = -1;
				w = 0;
				i = start - 1;
			}
		}
		lines.add(slice(cps, styles, start, cps.size()));
		return lines;
	}

	private static class_5481 slice(List<int[]> cps, List<class_2583> styles, int from, int to) {
		return visitor -> {
			for (int i = from; i < to; i++) if (!visitor.accept(i - from, styles.get(i), cps.get(i)[0])) return false;
			return true;
		};
	}

	/** Draws text: a drawer collects a drawable per glyph, then each collected drawable draws itself. */
	void draw(class_332 context, class_5481 text, float x, float y, int color) {
		class_5232 drawer = new class_5232(x, y, color);
		text.accept((i, style, cp) -> drawer.method_72733(i, style, field_61529.glyph(cp)));
		context.beginText();
		for (class_11767.class_12238 d : drawer.field_60707) d.draw(context, 0, 0, d.color());
		context.endText();
	}

	/** The glyph drawer: collects the drawables of one text into field_60707. */
	public class class_5232 {
		float field_24250;
		float field_24251;
		final List<class_11767.class_12238> field_60707 = new ArrayList<>();
		private final int color;

		class_5232(float x, float y, int color) {
			this.field_24250 = x;
			this.field_24251 = y;
			this.color = color;
		}

		public boolean method_72733(int i, class_2583 style, class_11768 glyph) {
			class_5251 c = style.method_10973();
			int argb = c != null ? (color & 0xFF000000) | c.method_27716() : color;
			field_60707.add(glyph.drawable(field_24250, field_24251, argb));
			field_24250 += glyph.method_73398().method_16798(style.method_10984());
			return true;
		}
	}

	/** The fonts: one glyph per codepoint. */
	public static class class_11602 {
		public class_11768 glyph(int codepoint) { return new class_11768(codepoint); }
	}
}
