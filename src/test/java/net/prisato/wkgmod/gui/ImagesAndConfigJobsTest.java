/*
 * Plays a scripted session through GameRun and follows project icons, event banners and friends'
 * heads. Each first shows as a letter tile, then as a texture once loaded, and ends up as a file
 * in the cache directory under the run's game folder.
 */
package net.prisato.wkgmod.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.prisato.wkgmod.GameRun;

/** Job 24 through the stand-in game. */
class ImagesAndConfigJobsTest {
	GameRun run;

	@BeforeEach
	void start() throws Exception {
		run = new GameRun();
	}

	@AfterEach
	void stop() {
		run.stop();
	}

	/**
	 * Counts entries in one subdirectory of the run's image cache.
	 */
	long files(String dir) throws Exception {
		try (Stream<Path> s = Files.list(run.gameDir.resolve("config/wkg-mod-cache").resolve(dir))) {
			return s.count();
		}
	}

	@Test // job 24: project icons, event banners and player heads load in the background, letter tiles until then, cached on disk
	void images() throws Exception {
		String out = run.play("/wkg login", GameRun.LOGIN_DONE, "key K", "wait 300", "click Projekte", "screen", "wait 800", "screen",
				"connect alpha.localhost", "recv wkg:mod \\x02project=alpha;project_doc=alpha;name=Alpha", "wait 500",
				"key K", "wait 300", "click Events", "wait 300", "screen", "wait 800", "screen",
				"click Freunde", "screen", "wait 2000", "screen");
		// s[0] is the output before the first screen; each later entry holds one screen's text and
		// everything after it up to the next screen.
		String[] s = out.split("> screen\n");
		assertTrue(s[1].contains(" #FF0B0F14 A\n") && s[1].contains(" #FF0B0F14 G\n") && !s[1].contains("texture wkg-mod:dyn/"), out);
		assertFalse(s[2].contains(" #FF0B0F14 A\n") || s[2].contains(" #FF0B0F14 G\n"), out);
		// After 800 ms, three textures replace the letter tiles.
		assertEquals(3, s[2].split("texture wkg-mod:dyn/").length - 1, out);
		assertTrue(!s[3].contains("texture wkg-mod:dyn/") && s[4].contains("texture wkg-mod:dyn/"), out);
		// Three icons and one banner were written to disk.
		assertEquals(3, files("icons"), out);
		assertEquals(1, files("banners"), out);
		// the friends' heads come from the profile and session API stand-in (the backend as https proxy)
		assertTrue(s[5].contains(" #FF0B0F14 A\n") && !s[5].contains("texture wkg-mod:dyn/"), out);
		// After 2 s the heads replace the tiles.
		assertFalse(s[6].contains(" #FF0B0F14 A\n"), out);
		assertEquals(3, s[6].split("texture wkg-mod:dyn/").length - 1, out);
		assertTrue(Files.isRegularFile(run.gameDir.resolve("config/wkg-mod-cache/heads/alice.png")), out);
	}
}
