// Stand-in for Minecraft's DrawContext (class_332): records what is drawn (fills, texts glyph by glyph,
// textures by id, player heads), honouring the matrix stack and scissor areas.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
	/** One recorded item: a text (its first glyph's position and colour), a texture or a head. */
	public record Draw(float x, float y, int color, String kind, StringBuilder text) {}

	public final List<Draw> draws = new ArrayList<>();
	public final List<int[]> fills = new ArrayList<>();
	private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
	private final Deque<float[]> scissors = new ArrayDeque<>();
	private Draw text;
	private boolean inText;

	public Matrix3x2fStack method_51448() { return matrices; }

	public void method_25294(int x1, int y1, int x2, int y2, int color) {
		Vector2f a = point(Math.min(x1, x2), Math.min(y1, y2)), b = point(Math.max(x1, x2), Math.max(y1, y2));
		float[] s = scissors.peek();
		if (s != null) {
			a.set(Math.max(a.x, s[0]), Math.max(a.y, s[1]));
			b.set(Math.min(b.x, s[2]), Math.min(b.y, s[3]));
		}
		if (a.x < b.x && a.y < b.y) fills.add(new int[]{(int) a.x, (int) a.y, (int) b.x, (int) b.y, color});
	}

	/** Outline of a rectangle. */
	public void method_73198(int x, int y, int w, int h, int color) {
		method_25294(x, y, x + w, y + 1, color);
		method_25294(x, y + h - 1, x + w, y + h, color);
		method_25294(x, y + 1, x + 1, y + h - 1, color);
		method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
	}

	public void method_51742(int x, int y1, int y2, int color) {
		method_25294(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
	}

	/**
	 * The shadow flag is ignored in this stub, unlike Minecraft, which also draws a darker copy of
	 * the text one pixel down and to the right when it is true.
	 */
	public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
		renderer.draw(this, class_2561.method_43470(text).asOrderedText(), x, y, color);
	}

	public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
		renderer.draw(this, text.asOrderedText(), x, y, color);
	}

	public void method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
		renderer.draw(this, text, x, y, color);
	}

	/**
	 * Only the texture id, the transformed corner and the colour are recorded here, and the UV and
	 * sizes are ignored, unlike Minecraft, which draws that region of the texture.
	 */
	public void method_25293(Object pipeline, class_2960 id, int x, int y, float u, float v, int w, int h,
			int regionW, int regionH, int textureW, int textureH, int color) {
		Vector2f p = point(x, y);
		if (visible(p.x, p.y)) draws.add(new Draw(p.x, p.y, color, "texture", new StringBuilder(id.toString())));
	}

	public void method_25302(Object pipeline, class_2960 id, int x, int y, float u, float v, int w, int h,
			int regionW, int regionH, int textureW, int textureH) {
		method_25293(pipeline, id, x, y, u, v, w, h, regionW, regionH, textureW, textureH, -1);
	}

	public void method_44379(int x1, int y1, int x2, int y2) {
		Vector2f a = point(x1, y1), b = point(x2, y2);
		float[] s = {a.x, a.y, b.x, b.y}, outer = scissors.peek();
		if (outer != null) s = new float[]{Math.max(s[0], outer[0]), Math.max(s[1], outer[1]), Math.min(s[2], outer[2]), Math.min(s[3], outer[3])};
		scissors.push(s);
	}

	public void method_44380() { scissors.poll(); }

	/** What a base glyph drawable calls; the glyph joins the text being drawn (its first visible glyph places it). */
	public void drawGlyph(float x, float y, int argb, int codepoint) {
		Vector2f p = point(x, y);
		if (!visible(p.x, p.y)) return;
		if (inText && text != null) {
			text.text().appendCodePoint(codepoint);
			return;
		}
		Draw d = new Draw(p.x, p.y, argb, "text", new StringBuilder().appendCodePoint(codepoint));
		draws.add(d);
		if (inText) text = d;
	}

	void beginText() { inText = true; text = null; }

	void endText() { inText = false; text = null; }

	void skin(String name, int x, int y) {
		Vector2f p = point(x, y);
		if (visible(p.x, p.y)) draws.add(new Draw(p.x, p.y, -1, "skin", new StringBuilder(name)));
	}

	/** The console lines of this frame, top to bottom: "y x #AARRGGBB text", "y x texture id", "y x skin name". */
	public List<String> lines() {
		List<Draw> sorted = new ArrayList<>(draws);
		sorted.sort(Comparator.comparingDouble(Draw::y).thenComparingDouble(Draw::x));
		List<String> out = new ArrayList<>();
		for (Draw d : sorted) {
			String pos = num(d.y()) + " " + num(d.x()) + " ";
			out.add(switch (d.kind()) {
				case "texture" -> pos + "texture " + d.text() + (class_310.method_1551().method_1531().exists(d.text().toString()) ? "" : " (missing)");
				case "skin" -> pos + "skin " + d.text();
				default -> pos + String.format("#%08X ", d.color()) + d.text();
			});
		}
		return out;
	}

	private static String num(float f) {
		return f == Math.round(f) ? String.valueOf(Math.round(f)) : String.format(java.util.Locale.ROOT, "%.1f", f);
	}

	private Vector2f point(float x, float y) { return matrices.transformPosition(new Vector2f(x, y)); }

	private boolean visible(float x, float y) {
		float[] s = scissors.peek();
		return s == null || x >= s[0] && x < s[2] && y >= s[1] && y < s[3];
	}
}
