/*
 * Rule-level checks that share one GameRun for the whole class. Two scripts check how wkg:mod and
 * handshake answers are parsed. afkTiming calls the private AFK check directly in this JVM,
 * against a local HTTP server that records presence bodies. The current account, the AFK flag and
 * the live API URL are static, so they are set by reflection and reset in finally.
 */
package net.prisato.wkgmod;

import static net.prisato.wkgmod.GameRun.field;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.prisato.wkgmod.auth.WkgAccountData;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.presence.WkgPresenceManager;

class WkgModTest {
	static GameRun run;

	@BeforeAll static void start() throws Exception { run = new GameRun(); }

	@AfterAll static void stop() { run.stop(); }

	/** What the game printed for one command (from its echo to the next one). */
	static String at(String out, String cmd) {
		int i = out.indexOf("> " + cmd + "\n");
		return out.substring(i, out.indexOf("\n> ", i + 1));
	}

	// rules: wkg:mod answer parsing (marker byte, OK/empty tokens, name=A=B, disabled_cmds replaced, channels, all_cosmetics)
	@Test void modAnswerParsing() throws Exception {
		// The tokens test the rules: an empty token, an upper-case NAME, disabled_cmds entries
		// with spaces, a slash and mixed case, and channels without a label or without an id.
		String out = run.play(GameRun.loggedIn("connect play.example", "players Alice Bob",
				"recv wkg:mod \\x02OK;;NAME=A=B;project=alpha;disabled_cmds=tp, /Home;channels=general:Allgemein, trade,:x,voice: ;"
						+ "active_channel=general;all_cosmetics=Alice:nt_sunset,Bob:nt_sunset",
				"/wkg project info", "/minecraft:TP x", "/home", "/spawn", "chatscreen", "esc", "key K", "click Chat", "screen", "esc",
				"recv wkg:mod disabled_cmds=ess:spawn;all_cosmetics=Bob: ,Carol", "/tp x", "/spawn 2", "tablist"));
		assertTrue(out.contains("Projekt-Name: A=B"), out);
		// The second answer replaces the list, so ess:spawn blocks /spawn 2, while /tp x now
		// passes.
		for (String c : new String[] {"/minecraft:TP x", "/home", "/spawn 2"})
			assertTrue(at(out, c).contains("deaktiviert"), out);
		assertTrue(at(out, "/spawn").contains("[server-chat] /spawn") && at(out, "/tp x").contains("[server-chat] /tp x"), out);
		assertTrue(at(out, "chatscreen").contains("➤ Server #Allgemein"), out);
		String chat = at(out, "screen");
		assertTrue(chat.contains("# Allgemein") && chat.contains("# trade") && chat.contains("# voice"), out);
		// Exactly three channels are listed, so the entry ":x" with an empty id is dropped.
		assertEquals(3, chat.split("#FFFFFFFF # ").length - 1, out);
		// In the tab list Alice still has a coloured run, while Bob, given an empty value in the
		// second answer, has none.
		assertTrue(out.contains("[tab] Alice\n  runs: #F97316") && out.contains("[tab] Bob\n> quit"), out);
	}

	// rules: handshake answer (an empty payload is ignored, DISABLED comes before OK)
	@Test void handshakeAnswer() throws Exception {
		// The first recv has no payload and must leave the status at not confirmed; a payload with
		// both OK and DISABLED counts as disabled.
		String out = run.play("connect play.example", "recv handshaker:handshake", "/handshake status",
				"recv handshaker:handshake OK DISABLED", "/handshake status");
		String[] parts = out.split("> /handshake status");
		assertTrue(parts[1].contains("NICHT BEST") && parts[2].contains("DEAKTIVIERT"), out);
	}

	// rules: AFK after 5 idle minutes (presence sent once), activity brings the player back online
	@Test void afkTiming() throws Exception {
		List<String> sent = new CopyOnWriteArrayList<>();
		// Port 0 picks a free port; each presence body is recorded so the statuses sent can be
		// checked.
		HttpServer live = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		live.createContext("/api/presence", x -> {
			sent.add(new String(x.getRequestBody().readAllBytes()));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		live.start();
		class_310 client = new class_310();
		client.join(null, List.of());
		Field account = field(WkgAccountManager.class, "currentAccount");
		Method check = WkgMod.class.getDeclaredMethod("checkAfkStatus", class_310.class);
		check.setAccessible(true);
		try {
			WkgPresenceManager.setLiveApiBaseUrl("http://localhost:" + live.getAddress().getPort());
			// The presence is set while no account is present; the AFK and online bodies sent
			// later carry its activity afk-test, which the filter below looks for.
			account.set(null, null);
			WkgPresenceManager.updatePresenceImmediate("server", "s", "afk-test", "online");
			WkgAccountData a = new WkgAccountData();
			a.setUserId("u1");
			a.setAccessToken("t");
			account.set(null, a);
			field(WkgMod.class, "afkTickCounter").set(null, 0);
			field(WkgMod.class, "lastPlayerX").set(null, 7.0);
			// samples of 20 ticks: moved, idle over 5 minutes (afk), still idle (no resend), moved again (online)
			for (long idle : new long[] {0, 300_001, 300_001, -1}) {
				// 300001 ms is just over 300000 ms = 5 minutes, so that sample must be AFK. 0 is
				// not AFK, and -1 resets lastPlayerX instead, which counts as movement and gives
				// online.
				if (idle >= 0) field(WkgMod.class, "lastActivityTime").set(null, System.currentTimeMillis() - idle);
				else field(WkgMod.class, "lastPlayerX").set(null, 7.0);
				for (int i = 0; i < 20; i++) check.invoke(null, client);
				assertEquals(idle > 0, WkgMod.isPlayerAfk(), "idle " + idle);
			}
			// Sends happen off this thread, so this waits up to 5 s. Exactly afk then online
			// proves the repeated idle sample sent nothing.
			for (int i = 0; i < 50 && sent.size() < 2; i++) Thread.sleep(100);
			assertEquals(List.of("afk", "online"), sent.stream().filter(b -> b.contains("afk-test"))
					.map(b -> b.replaceAll(".*\"status\":\"(\\w+)\".*", "$1")).toList());
		} finally {
			account.set(null, null);
			field(WkgMod.class, "isAfk").set(null, false);
			WkgPresenceManager.setLiveApiBaseUrl(null);
			client.method_76795(null, false);
			live.stop(0);
		}
	}
}
