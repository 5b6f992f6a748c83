/*
 * Checks that TextEffects parses animation names loosely and that a marked colour carries an
 * effect kind and a position that lookup reads back.
 */
package net.prisato.wkgmod.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.class_5251;
import net.prisato.wkgmod.cosmetics.TextEffects.Effect;
import net.prisato.wkgmod.cosmetics.TextEffects.Kind;

import org.junit.jupiter.api.Test;

class TextEffectsTest {
	@Test
	void catalogValuesAndMarkedColours() {
		assertEquals(Kind.WAVE, TextEffects.kindOf(" Wave "));
		assertEquals(Kind.NONE, TextEffects.kindOf("solid"));
		assertEquals(Kind.NONE, TextEffects.kindOf(null));
		assertEquals(0x38BDF8, TextEffects.mark(0x38BDF8, Kind.NONE, 2));
		int m = TextEffects.mark(0x38BDF8, Kind.GLITCH, 10);
		// Each channel moves only slightly (38→3B, BD→BE, F8→FA), and lookup reports position 2
		// for the 10 given here.
		assertEquals(0x3BBEFA, m);
		assertEquals(new Effect(Kind.GLITCH, 2), TextEffects.lookup(class_5251.fromRgb(m)));
		assertNull(TextEffects.lookup(class_5251.fromRgb(0xFB0707))); // looks marked, never given out
		assertNull(TextEffects.lookup(null));
	}
}
