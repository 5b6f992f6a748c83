/*
 * Checks what the current-project screen draws from the three project fields of WkgMod alone, with
 * no project detail loaded. The fields are set by reflection and the screen is rendered into a
 * fresh class_332 whose recorded lines are searched. The screen is then ticked after the id is
 * cleared, and it is expected to switch to WkgAccountScreen. The fields are reset in finally so
 * that later tests start with no project.
 */
package net.prisato.wkgmod.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.prisato.wkgmod.WkgMod;

import org.junit.jupiter.api.Test;

class WkgCurrentProjectScreenTest {
	final class_310 mc = new class_310();

	/** What the server's wkg:mod answer would have set. */
	static void project(String id, String name, boolean joined) throws Exception {
		// Each pair names a static field and its value, so set takes null as its target, and
		// setAccessible allows the write even if the field is not public.
		for (Object[] f : new Object[][]{{"currentProjectId", id}, {"currentProjectName", name}, {"currentProjectJoined", joined}}) {
			Field x = WkgMod.class.getDeclaredField((String) f[0]);
			x.setAccessible(true);
			x.set(null, f[1]);
		}
	}

	/**
	 * A new screen is opened on each call so that it reflects the current fields. The trailing
	 * newline lets a check such as "#FFFFFFFF p9\n" match the last line as a whole.
	 */
	String draw() {
		mc.method_1507(new WkgCurrentProjectScreen(null));
		class_332 ctx = new class_332();
		mc.field_1755.method_25394(ctx, -1, -1, 0);
		return String.join("\n", ctx.lines()) + "\n";
	}

	@Test
	void withoutDetailTheServerSideStateIsShown() throws Exception {
		try {
			project("p9", null, false);
			String out = draw();
			for (String s : new String[]{"#FFFFFFFF p9\n", "Lade Projekt...", "Nicht beigetreten", "#FF38BDF8 –", "Projekt beitreten"}) {
				assertTrue(out.contains(s), s + "\n" + out);
			}
			project("p9", "Zeta", true);
			out = draw();
			assertTrue(out.contains("#FFFFFFFF Zeta\n") && out.contains("✔ Mitglied"), out);
			assertFalse(out.contains("Projekt beitreten"), out);
			project(null, null, false);
			mc.field_1755.method_25393();
			assertInstanceOf(WkgAccountScreen.class, mc.field_1755);
		} finally {
			project(null, null, false);
		}
	}
}
