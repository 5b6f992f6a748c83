package net.prisato.wkgmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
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
	/** In a script: the next commands go to the game once it has printed its login line (30 s at most). */
	public static final String LOGIN_DONE = "until Erfolgreich angemeldet";
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/** The backend's key store for the profile and session API stand-in (made once by keytool), the game's trust store. */
	public static final Path KEY_STORE = Path.of("target", "standin-keystore.p12");

	public final BackendServer backend;
	public final Path gameDir;

	public GameRun() throws Exception {
		if (Files.notExists(KEY_STORE) && new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "standin", "-dname", "CN=api.mojang.com",
				"-ext", "SAN=dns:api.mojang.com,dns:sessionserver.mojang.com", "-keystore", KEY_STORE.toString(),
				"-storetype", "PKCS12", "-storepass", "changeit", "-validity", "3650").inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("keytool could not make " + KEY_STORE);
		}
		backend = BackendServer.start(0, SEED, KEY_STORE);
		gameDir = Files.createTempDirectory("wkg-game");
		Files.createDirectories(gameDir.resolve("config"));
		String base = "http://localhost:" + backend.port();
		Files.writeString(gameDir.resolve("config/wkg-mod.properties"),
				"website_url=" + base + "\nlive_api_url=" + base + "\n");
	}

	/** These commands after a login through the browser stand-in (the catalog has loaded by then). */
	public static String[] loggedIn(String... commands) {
		String[] login = {"wait 1000", "/wkg login", LOGIN_DONE};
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
	 * A script line "until <text>" is not sent: the game ticks until it has printed that text since the command before
	 * it (30 s at most), and only then gets the commands after it.
	 */
	public String play(Map<String, Runnable> cues, String... commands) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=" + backend.port(),
				"-Djavax.net.ssl.trustStore=" + KEY_STORE.toAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=changeit",
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "standin.launcher.Launcher")
				.directory(gameDir.toFile())
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
		StringBuffer out = new StringBuffer();
		Thread writer = new Thread(() -> {
			try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
				int mark = 0;
				for (String c : commands) {
					if (c.startsWith("until ")) {
						long end = System.currentTimeMillis() + 30_000;
						while (out.indexOf(c.substring(6), mark) < 0 && System.currentTimeMillis() < end) {
							w.write("tick\n"); // the game runs what the mod queued for its thread on a tick
							w.flush();
							Thread.sleep(200);
						}
						continue;
					}
					mark = out.length();
					w.write(c + "\n");
					w.flush();
				}
				w.write("quit\n");
			} catch (IOException | InterruptedException ignored) {
				// the game has ended
			}
		});
		writer.start();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				out.append(line).append('\n');
				Runnable cue = cues.get(line);
				if (cue != null) cue.run();
			}
		}
		if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
		writer.join();
		return out.toString();
	}

	/** Fails unless each part stands in {@code out} after the one before it. */
	public static void inOrder(String out, String... parts) {
		int at = 0;
		for (String part : parts) {
			at = out.indexOf(part, at);
			assertTrue(at >= 0, "missing in order: " + part + "\n" + out);
		}
	}

	/** A declared field of {@code c}, made accessible. */
	public static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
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
