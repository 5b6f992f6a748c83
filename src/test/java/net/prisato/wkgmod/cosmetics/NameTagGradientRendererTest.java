/*
 * Renders name tags with NameTagGradientRenderer and reads back each code point's colour to check
 * interpolation, invalid-colour handling and the mark on animated glyphs.
 */
package net.prisato.wkgmod.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

class NameTagGradientRendererTest {
	static class_2561 render(String text, String animation, String... colors) {
		return NameTagGradientRenderer.render(text, new NameTagStyle("n", "N", List.of(colors), animation, null));
	}

	static String runs(class_2561 t) {
		StringBuilder b = new StringBuilder();
		t.asOrderedText().accept((i, s, cp) -> {
			b.appendCodePoint(cp).append(s.describe()).append(' ');
			return true;
		});
		return b.toString().trim();
	}

	@Test
	void coloursSpreadOverTheCharactersAndAnimatedGlyphsAreMarked() {
		// "zz" is dropped, which leaves red, green and blue across five letters: a, c and e take
		// them exactly, and b and d sit halfway, 0x80 per channel.
		assertEquals("a#FF0000 b#808000 c#00FF00 d#008080 e#0000FF", runs(render("abcde", "none", "#ff0000", "zz", "#00ff00", "#0000ff")));
		assertEquals("x#FFFFFF", runs(render("x", null, "nix")));
		class_2561 w = render("ab", "wave", "#38bdf8");
		assertEquals(new TextEffects.Effect(TextEffects.Kind.WAVE, 1),
				TextEffects.lookup(w.method_10855().get(1).method_10866().method_10973()));
	}
}
