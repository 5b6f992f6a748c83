package net.prisato.wkgmod.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

class WkgRulesScreenTest {
	static List<String> draw(String rules) {
		class_310 mc = new class_310();
		mc.method_1507(new WkgRulesScreen(null, "Alpha", rules));
		class_332 ctx = new class_332();
		mc.field_1755.method_25394(ctx, -1, -1, 0);
		return ctx.lines();
	}

	@Test
	void markdownBecomesStyledWrappedLines() {
		List<String> lines = draw("## Regeln\n\n- Sei **nett**\n* " + "wort ".repeat(20) + "\n> Zitat mit [Link](http://x/y)");
		String out = String.join("\n", lines);
		assertTrue(out.contains("#FF38BDF8 Regeln\n"), out);
		assertTrue(out.contains("#FFFFFFFF • Sei nett\n"), out);
		assertTrue(out.contains("#FF8B95A3 Zitat mit Link"), out);
		assertEquals(2, lines.stream().filter(l -> l.matches(".* #FFFFFFFF (• )?wort( wort)*")).count(), out);
		assertTrue(String.join("\n", draw(null)).contains("kein Regelwerk hinterlegt"));
	}
}
