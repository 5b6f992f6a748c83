package net.prisato.wkgmod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/**
 * Test helper: runs the stand-in game with the mod in a child JVM (so the launcher applies the mixins), fed a script
 * of game commands, against a backend stand-in started in this JVM. The game folder's config points the mod at it.
 */
public final class GameRun {

	public static final Path SEED = Path.of("stubs", "backend-seed.json");
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	public final BackendServer backend;
	public final Path gameDir;

	public GameRun() throws Exception {
		backend = BackendServer.start(0, SEED);
		gameDir = Files.createTempDirectory("wkg-game");
		Files.createDirectories(gameDir.resolve("config"));
		String base = "http://localhost:" + backend.port();
		Files.writeString(gameDir.resolve("config/wkg-mod.properties"),
				"website_url=" + base + "\nlive_api_url=" + base + "\n");
	}

	/** These commands after a login through the browser stand-in (the catalog has loaded by then). */
	public static String[] loggedIn(String... commands) {
		String[] login = {"wait 1000", "/wkg login", "wait 2500"};
		String[] all = new String[login.length + commands.length];
		System.arraycopy(login, 0, all, 0, login.length);
		System.arraycopy(commands, 0, all, login.length, commands.length);
		return all;
	}

	public String base() {
		return "http://localhost:" + backend.port();
	}

	/** Runs one game session with these commands (one a line) and returns what it printed. */
	public String play(String... commands) throws IOException, InterruptedException {
		return play(Map.of(), commands);
	}

	/**
	 * Like {@link #play(String...)}, and runs a cue's action as soon as the game prints that exact line (e.g. the echo
	 * "> wait 3000", while the game then waits), so a test can act as another user in the middle of a session.
	 */
	public String play(Map<String, Runnable> cues, String... commands) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "standin.launcher.Launcher")
				.directory(gameDir.toFile())
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
		p.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		StringBuilder out = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				out.append(line).append('\n');
				Runnable cue = cues.get(line);
				if (cue != null) cue.run();
			}
		}
		if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
		return out.toString();
	}

	/** POSTs a JSON body to the backend (e.g. /stub/say, to act as another user) and returns the answer. */
	public String post(String path, String json) {
		try {
			return HTTP.send(HttpRequest.newBuilder(URI.create(base() + path))
					.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		backend.stop();
	}
}
