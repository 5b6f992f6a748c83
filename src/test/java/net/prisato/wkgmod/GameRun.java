package net.prisato.wkgmod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/**
 * Test helper: runs the stand-in game with the mod in a child JVM (so the launcher applies the mixins), fed a script
 * of game commands, against a backend stand-in started in this JVM. The game folder's config points the mod at it.
 */
final class GameRun {

	static final Path SEED = Path.of("stubs", "backend-seed.json");

	final BackendServer backend;
	final Path gameDir;

	GameRun() throws Exception {
		backend = BackendServer.start(0, SEED);
		gameDir = Files.createTempDirectory("wkg-game");
		Files.createDirectories(gameDir.resolve("config"));
		String base = "http://localhost:" + backend.port();
		Files.writeString(gameDir.resolve("config/wkg-mod.properties"),
				"website_url=" + base + "\nlive_api_url=" + base + "\n");
	}

	String base() {
		return "http://localhost:" + backend.port();
	}

	/** Runs one game session with these commands (one a line) and returns what it printed. */
	String play(String... commands) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "standin.launcher.Launcher")
				.directory(gameDir.toFile())
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
		p.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		byte[] out = p.getInputStream().readAllBytes();
		if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
		return new String(out, StandardCharsets.UTF_8);
	}

	void stop() {
		backend.stop();
	}
}
