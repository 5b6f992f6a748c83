/*
 * Renders tag markup with WkgMiniText.render, which replaces {player} with "Zo". Each code point
 * is listed with its style's description, to check that tags nest and close, that <foo> adds no
 * style, and how a gradient spreads over its text.
 */
package net.prisato.wkgmod.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

class WkgMiniTextTest {
	static String runs(String mini) {
		StringBuilder b = new StringBuilder();
		WkgMiniText.render(mini, "Zo").asOrderedText().accept((i, s, cp) -> {
			b.appendCodePoint(cp).append(s.describe()).append(' ');
			return true;
		});
		return b.toString().trim();
	}

	@Test
	void tagsNestCloseAndGradientsSpreadOverTheirRun() {
		assertEquals("A#FF0099+bold B#FF0099 r#FF5555+bold w#FFFFFF y#FFFFFF",
				runs("<#ff0099><b>A</b>B</#ff0099><red><b>r</red>w<foo>y"));
		// Five letters over three stops: a, c and e take the stops, and b and d take the halfway
		// mixes, such as #808000 between red and green.
		assertEquals("a#FF0000+italic b#808000+italic c#00FF00+italic d#008080+italic e#0000FF+italic Z#FFFFFF o#FFFFFF",
				runs("<i><gradient:#ff0000:#00ff00:#0000ff>abcde</gradient></i>{player}"));
	}
}
