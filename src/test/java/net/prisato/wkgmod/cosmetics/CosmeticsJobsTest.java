package net.prisato.wkgmod.cosmetics;

import static net.prisato.wkgmod.GameRun.inOrder;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.prisato.wkgmod.GameRun;

/** Jobs 22 and 23 through the stand-in game (child JVM, so TextRendererDrawerMixin and PlayerListHudMixin apply). */
class CosmeticsJobsTest {
	static GameRun run;

	@BeforeAll
	static void start() throws Exception {
		run = new GameRun();
	}

	@AfterAll
	static void stop() {
		run.stop();
	}

	@Test // job 22: /wkgeffekte and /animationen list every animation and the catalog, select, dev catalog reload, open_effects
	void effectsPreview() throws Exception {
		String out = run.play("wait 1000", "/wkgeffekte", "screen", "click Sonnenuntergang", "click Katalog: lokal", "screen",
				"esc", "/animationen", "screen", "connect alpha.localhost", "recv wkg:mod \\x02open_effects=nt:nt_frost", "screen");
		String[] s = out.split("> screen\n");
		inOrder(s[1], "Alle Animationen einzeln", "Welle", "Hüpfen", "Regenbogen", "Pulsieren", "Schimmer", "Glitch",
				"Name-Effekte (5)", "Tags (4)", "LEGENDE", "❄ Weihnachten 2026 – Name-Effekte (4)", "Zuckerstange", "Tannengrün",
				"Frost", "Schneefall", "❄ Weihnachten 2026 – Tags (3)", "XMAS", "ELF", "SANTA");
		assertTrue(s[1].contains("Animation \"wave\" · AnimatedGlyph (Position)") && s[1].contains("Katalog: live (gaming.example)"), out);
		assertTrue(s[2].contains("nt_sunset · none → Statisch · Selten") && s[2].contains("lokal (localhost:9002)"), out);
		assertTrue(s[3].startsWith("[screen WkgEffectsScreen]") && s[4].contains("nt_frost · shimmer → Schimmer · Legendär"), out);
	}

	@Test // job 23: name tags and tags on names in chat and the tab list; animated names drawn live
	void namesInChatAndTabList() throws Exception {
		run.play("/wkg login", GameRun.LOGIN_DONE);
		String out = run.play("wait 1000", "connect alpha.localhost", "wait 500",
				"recv wkg:mod \\x02project=alpha;name=Alpha;all_cosmetics=Alice:nt_sunset,Bob:nt_rainbow",
				"chatmsg Alice hallo", "chatmsg Tester hi", "chatmsg Carla moin", "gamemsg Bob kam rein",
				"players Tester Bob Carla", "tablist", "key K", "wait 300", "click ● Alpha", "wait 300", "screen", "wait 300", "screen");
		assertTrue(out.contains("[chat] <Alice> hallo\n  runs: #------\"<\" #F97316\"A\" #F66837\"l\" #F35E58\"i\" #EF5378\"c\""
				+ " #EC4899\"e\" #------\"> hallo\"\n"), out);
		assertTrue(out.contains("[chat] <[PRO] Tester> hi\n  runs: #------\"<\" #FACC15+bold\"[PRO]\" #------\" \" #0BA1E8\"T\""), out);
		assertTrue(out.contains("[chat] <Carla> moin\n> ") && out.contains("[chat] Bob kam rein\n  runs: #EB4340\"B\" #23C359\"o\""), out);
		assertTrue(out.contains("[tab] [PRO] Tester\n  runs: #FACC15+bold\"[PRO]\"") && out.contains("[tab] Bob\n  runs: #EB4340\"B\"")
				&& out.contains("[tab] Carla\n> "), out);
		// Bob's rainbow name in the project's player list: its first glyph's colour changes while it is drawn
		Matcher m = Pattern.compile("\n\\S+ \\S+ (#\\w+) Bob\n").matcher(out);
		assertTrue(m.find(), out);
		String first = m.group(1);
		assertTrue(m.find(), out);
		assertNotEquals(first, m.group(1), out);
	}
}
