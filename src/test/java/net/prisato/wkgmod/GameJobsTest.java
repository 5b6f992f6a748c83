/*
 * Drives jobs 1 to 11 end to end. Each test gets a fresh GameRun, which provides a backend and a
 * temporary game folder. The test plays a script of commands in a child JVM and checks the printed
 * text, mostly with inOrder so that messages must appear in sequence. Script lines go to the game,
 * except "until" lines, which GameRun holds back until the text appears; GameRun.LOGIN_DONE uses
 * this to wait for the login. The login test also drives the OAuth callback in this JVM, and
 * presence reads the backend's state by reflection.
 */
package net.prisato.wkgmod;

import static net.prisato.wkgmod.GameRun.field;
import static net.prisato.wkgmod.GameRun.inOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;
import standin.backend.BackendServer;
import standin.game.Game;

/** Jobs 1 to 11 of shared/jobs.md through the stand-in game (child JVM, mixins applied) and its backend; the login errors in process. */
class GameJobsTest {
	/**
	 * Set in start for each test; projectCommands replaces it mid-test, so stop ends whichever run
	 * is current.
	 */
	GameRun g;

	@BeforeEach
	void start() throws Exception {
		g = new GameRun();
	}

	@AfterEach
	void stop() {
		g.stop();
	}

	/**
	 * GameRun seeded this file with the backend URLs; tests append to it or read back what the mod
	 * saved.
	 */
	Path config() {
		return g.gameDir.resolve("config/wkg-mod.properties");
	}

	@Test // job 1: start reads the config, registers commands and key K, applies the mixins
	void startsTheMod() throws Exception {
		// APPEND keeps the seeded URL lines, so the mod still talks to this test's backend.
		Files.writeString(config(), "log_on_join=true\n", StandardOpenOption.APPEND);
		// "key K" followed by "screen" prints the open screen's class, which shows that the key
		// binding was registered.
		String out = g.play("/handshake log", "chatscreen", "esc", "key K", "screen");
		assertTrue(out.contains("ist aktuell: AKTIVIERT"), out);
		assertTrue(out.contains("➤ Server-Chat"), out); // ChatScreenMixin
		assertTrue(out.contains("[screen WkgAccountScreen]"), out);
	}

	@Test // job 2: K opens the hub on the account tab, K/Escape close it, tabs switch only with a login
	void hub() throws Exception {
		// Before the login, clicking Projekte stays on the account tab, and K or Escape closes the
		// hub; after the login, the tab clicks switch screens.
		String out = g.play("key K", "click Projekte", "screen", "key K", "screen", "key K", "esc", "screen",
				"/wkg login", GameRun.LOGIN_DONE, "key K", "click Projekte", "screen", "click Freunde", "screen", "key K", "screen");
		// Each "[screen " line is cut after its 8-character prefix, leaving the class name or
		// "none" with its closing bracket.
		assertEquals(List.of("WkgAccountScreen]", "none]", "none]", "WkgProjectsScreen]", "WkgFriendsScreen]", "none]"),
				out.lines().filter(l -> l.startsWith("[screen ")).map(l -> l.substring(8)).toList(), out);
	}

	@Test // job 3: /wkg-account login and the screen's button log in; wrong state, missing code, timeout
	void login() throws Exception {
		// The first login goes through the screen's button and the second through the command,
		// after a logout in between.
		String out = g.play("key K", "click Mit Prisato-Account anmelden", "until [browser] ✔ Prisato Account Verifiziert!", "wait 1000",
				"/wkg-account logout", "/wkg-account login", GameRun.LOGIN_DONE);
		inOrder(out, "[browser] ✔ Prisato Account Verifiziert!", "Erfolgreich abgemeldet", "Erfolgreich angemeldet als tester");
		// The account file is written in the game folder, so the login was stored with userId u1.
		assertTrue(Files.readString(g.gameDir.resolve("config/wkg-account.json")).contains("\"userId\": \"u1\""));

		// In process: the callback's error paths (the browser stand-in does not open the default https site).
		Field gameOut = Game.class.getDeclaredField("out");
		gameOut.setAccessible(true);
		Object oldOut = gameOut.get(null);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		gameOut.set(null, new PrintStream(printed, true, StandardCharsets.UTF_8));
		List<String> errors = new CopyOnWriteArrayList<>();
		try {
			WkgApi.setWebsiteBaseUrl(null);
			WkgAccountManager.startOAuthFlow(a -> errors.add("success"), errors::add);
			// Group 1 is the URL-encoded callback address up to the next '&'; group 2 runs from
			// "state=" to the next whitespace.
			Matcher m = Pattern.compile("redirect_uri=([^&]+)&.*state=(\\S+)").matcher(printed.toString(StandardCharsets.UTF_8));
			assertTrue(m.find(), printed.toString());
			String callback = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
			HttpClient http = HttpClient.newHttpClient();
			// A state of x does not match the flow's state, so the callback answers 400 and the
			// errors list stays empty: the flow keeps waiting.
			HttpResponse<String> wrongState = http.send(HttpRequest.newBuilder(URI.create(callback + "?code=c&state=x")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(400, wrongState.statusCode());
			assertEquals(List.of(), errors); // a stray request does not end the login
			// The right state without a code parameter also gets 400, and this time ends the flow
			// with an error.
			HttpResponse<String> noCode = http.send(HttpRequest.newBuilder(URI.create(callback + "?state=" + m.group(2))).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(400, noCode.statusCode());
			// The error is reported after the page is served, so this polls for up to 50 × 100 ms
			// = 5 s.
			for (int i = 0; errors.isEmpty() && i < 50; i++) Thread.sleep(100); // reported after the page
			assertEquals(List.of("Kein OAuth-Code im Browser-Callback empfangen."), errors);

			// A second flow checks the timeout; errors already holds one entry, so the timeout
			// message is expected at index 1.
			WkgAccountManager.startOAuthFlow(a -> errors.add("success"), errors::add);
			// loginTimeout is read by reflection, and its remaining delay must be above 290 s.
			ScheduledFuture<?> timeout = (ScheduledFuture<?>) field(WkgAccountManager.class, "loginTimeout").get(null);
			assertTrue(timeout.getDelay(TimeUnit.SECONDS) > 290, "timeout " + timeout.getDelay(TimeUnit.SECONDS));
			((Runnable) timeout).run();
			assertEquals("Zeitüberschreitung – die Anmeldung im Browser wurde nicht abgeschlossen.", errors.get(1));
			assertNull(field(WkgAccountManager.class, "localServer").get(null));
		} finally {
			// Both are static and shared with later tests, so they are reset even when an
			// assertion fails.
			WkgAccountManager.stopLocalServer();
			gameOut.set(null, oldOut);
		}
	}

	@Test // job 4: info, the stored account after a restart, the three logouts, chat reset on logout
	void accountAndLogout() throws Exception {
		// This session stores the account; the next session starts logged in from that file, which
		// covers the restart case.
		g.play("/wkg login", GameRun.LOGIN_DONE);
		// Opening a group under Chat makes "say eins" go to that group; "/wkg logout" then resets
		// the target, so "say zwei" goes to the server chat.
		String out = g.play("/wkg-account info", "connect-plain x.localhost", "key K", "click Chat", "wait 800",
				"click Gruppen", "wait 500", "click Öffnen", "wait 500", "esc", "say eins", "/wkg logout", "say zwei",
				"/wkg-account info", "/wkg-account logout");
		assertTrue(out.contains("Benutzername: tester"), out);
		assertTrue(out.contains("Du schreibst jetzt in"), out);
		assertFalse(out.contains("[server-chat] eins"), out);
		// After the logout, both the info command and the account logout find no account.
		inOrder(out, "/wkg logout", "Erfolgreich abgemeldet", "[server-chat] zwei", "Du bist aktuell nicht angemeldet.",
				"Kein aktiver Account zum Abmelden gefunden.");
		// Covers the other two logouts, the account command and the screen's Abmelden button;
		// after the last one the account file must be gone.
		out = g.play("/wkg login", GameRun.LOGIN_DONE, "/wkg-account logout", "/wkg login", GameRun.LOGIN_DONE, "key K", "wait 500",
				"click Abmelden", "screen");
		inOrder(out, "Erfolgreich abgemeldet", "Erfolgreich angemeldet", "[screen WkgAccountScreen]", "Nicht angemeldet");
		assertFalse(Files.exists(g.gameDir.resolve("config/wkg-account.json")));
	}

	@Test // job 5: the account screen's profile, counts, play time, toggles (saved) and refresh
	void accountScreen() throws Exception {
		String out = g.play("/wkg login", GameRun.LOGIN_DONE, "connect alpha.localhost Alpha", "recv wkg:mod project=alpha;name=Alpha",
				"key K", "wait 1000", "screen", "click An", "click An", "/wkg project join beta", "wait 800", "screen",
				"click Aktualisieren", "wait 800", "screen");
		// Splitting at "[screen " gives the text before the first shot plus one part per shot, so
		// three screen commands make 4 parts.
		String[] shots = out.split("\\[screen ");
		assertEquals(4, shots.length, out);
		// The expected values of the first shot come from the seed file and from the project
		// answer sent with recv.
		for (String s : List.of("500 💎", "[PRO] Tester", "2 / 3", "Alpha\n", "5 Std. 12 Min.", "#FF38BDF8 2\n", "An\n")) {
			assertTrue(shots[1].contains(s), s + "\n" + out);
		}
		// The second shot, taken after joining beta, still shows 2 and no longer shows An; the
		// count changes only after Aktualisieren, which shot 3 confirms.
		assertTrue(shots[2].contains("#FF38BDF8 2\n") && !shots[2].contains("An\n"), out);
		assertTrue(shots[3].contains("#FF38BDF8 3\n"), out); // joined beta, seen after the refresh
		String cfg = Files.readString(config());
		// Both toggles that were clicked off were written to the config file.
		assertTrue(cfg.contains("friend_notifications=false") && cfg.contains("share_server=false"), cfg);
	}

	@Test // job 6: handshake and wkg:mod sent on join, ACK states, /handshake status and log (saved) with join messages
	void handshake() throws Exception {
		// The status is checked before joining, after joining, after each recv answer and after
		// disconnect, which returns it to "Kein Handshake gesendet".
		String out = g.play("/handshake status", "connect a.localhost A", "/handshake status", "recv handshaker:handshake \\x02",
				"/handshake status", "/handshake log true", "recv handshaker:handshake \\x03", "/handshake status",
				"disconnect", "/handshake status");
		inOrder(out, "Kein Handshake gesendet", "[server handshaker:handshake] \\x01wkg-mod", "[server wkg:mod] \\x01wkg-mod",
				"NICHT BESTÄTIGT", "BESTÄTIGT & AKTIV", "jetzt AKTIVIERT",
				"Handshake-System ist auf diesem Server deaktiviert.", "vom Administrator DEAKTIVIERT", "Kein Handshake gesendet");
		assertFalse(out.contains("erfolgreich vom Server verifiziert"), out); // join log was off then
		assertTrue(Files.readString(config()).contains("log_on_join=true"));
		// A new session reads log_on_join=true from the saved config, so an OK answer now prints
		// the verification line.
		out = g.play("connect a.localhost A", "recv handshaker:handshake OK");
		assertTrue(out.contains("Handshake erfolgreich vom Server verifiziert"), out);
	}

	@Test // job 7: a challenge (first byte 4) is answered with version 2 and nonce|signature|mods
	void handshakeChallenge() throws Exception {
		// The first recv carries only the marker; the second carries a nonce and is answered.
		String out = g.play("connect a.localhost A", "recv handshaker:handshake \\x04", "recv handshaker:handshake \\x04 n0nce ");
		assertTrue(out.contains("[server handshaker:handshake] \\x02n0nce||wkg-mod\n"), out); // the key is empty
		// Splitting gives one more part than there are matches; the two matches are the join
		// handshake and the challenge answer.
		assertEquals(2, out.split("\\[server handshaker:handshake]").length - 1, out); // a bare marker is ignored
	}

	@Test // job 8: every wkg:mod answer takes effect; leaving the server resets them
	void modAnswers() throws Exception {
		// One recv carries every key; name=A=B shows that only the first '=' in a token separates
		// key and value.
		String out = g.play("/wkg login", GameRun.LOGIN_DONE, "connect x.localhost X", "wait 500",
				"recv wkg:mod \\x02OK;project=p7;project_doc=alpha;name=A=B;joined=true;nametag=nt_sunset;"
						+ "player_cosmetics=Bob:nt_rainbow;all_cosmetics=Alice:nt_glitch,Emma:nt_pulse;"
						+ "channels=general:Allgemein,trade:Handel;active_channel=trade;disabled_cmds=tp",
				"wait 800", "/wkg project", "chatmsg Tester hi", "chatmsg Emma hey", "chatmsg Bob yo", "chatscreen", "esc",
				"key K", "screen", "esc", "recv wkg:mod open_effects=", "screen", "esc",
				"disconnect", "/wkg project", "chatscreen", "esc", "connect-plain y.localhost", "/tp x");
		// The chat lines of Tester, Emma and Bob carry the nametags from nametag, all_cosmetics
		// and player_cosmetics; the order then runs through the effects screen and the reset after
		// disconnect.
		inOrder(out, "Projekt-Name: A=B", "Projekt-ID: p7", "Du bist Mitglied",
				" #F97316\"T\"", "\"E\"", "\"B\"", "➤ Server #Handel", "✪ Events", "[screen WkgEffectsScreen]",
				"kein Projekt erkannt", "➤ Server-Chat", "[server-chat] /tp x");
		// Emma's and Bob's lines each need a '<' part and then a six-hex-digit colour before their
		// initial.
		assertTrue(out.matches("(?s).*#------\"<\" #[0-9A-F]{6}\"E\".*#------\"<\" #[0-9A-F]{6}\"B\".*"), out);
		assertTrue(out.matches("(?s).*✪ Events\n[^\n]*#FF4ADE80 \\d\n.*"), out); // events of project_doc alpha
	}

	@Test // job 9: a command listed in disabled_cmds is not sent and the player is told
	void disabledCommands() throws Exception {
		// The list "tp, Home" blocks /tp x and /minecraft:home, so case and namespace are ignored;
		// /spawn passes, and an empty list unblocks /tp again.
		String out = g.play("connect a.localhost A", "recv wkg:mod disabled_cmds=tp, Home", "/tp x", "/minecraft:home",
				"/spawn", "recv wkg:mod disabled_cmds=", "/tp y");
		// Exactly two refusals, one for /tp x and one for /minecraft:home.
		assertEquals(2, out.split("\\[chat] \\[WKG-Mod] Dieser Befehl ist auf diesem Server deaktiviert.").length - 1, out);
		assertFalse(out.contains("[server-chat] /tp x") || out.contains("[server-chat] /minecraft"), out);
		inOrder(out, "[server-chat] /spawn", "[server-chat] /tp y");
	}

	@Test // job 10: /wkg project, /project, /projekt: info and join with their error cases
	void projectCommands() throws Exception {
		// The first three commands run logged out and without a project; after the login, the Beta
		// server's answer sets joined=false.
		String out = g.play("/projekt join", "/project join beta", "/project info", "/wkg login", GameRun.LOGIN_DONE,
				"connect beta.localhost Beta", "recv wkg:mod project=beta;name=Beta;joined=false", "/project",
				"/projekt join", "wait 800", "/wkg project info", "/wkg project join nope", "wait 800", "/projekt join alpha", "wait 800");
		inOrder(out, "Auf diesem Server wurde kein Projekt erkannt. Nutze /wkg project join <id>.",
				"Du musst angemeldet sein, um einem Projekt beizutreten.", "Auf diesem Server wurde kein Projekt erkannt.",
				"Projekt-Name: Beta", "Noch nicht beigetreten", "✔ Du bist jetzt Mitglied von Beta!",
				"[server wkg:mod] \\x01project_joined;beta", "Du bist Mitglied dieses Projekts.",
				"Beitritt fehlgeschlagen: Projekt nicht gefunden: nope", "Beitritt fehlgeschlagen: Du bist bereits Mitglied von Alpha.");
		// stop only ends the backend; the new GameRun brings a fresh backend from the seed and a
		// new game folder.
		g.stop();
		g = new GameRun(); // Tester is no member of Beta again: joining it on another project's server
		out = g.play("/wkg login", GameRun.LOGIN_DONE, "connect gamma.localhost G", "recv wkg:mod project=zelt;name=Zelt;joined=false",
				"/project join beta", "wait 800", "/project info");
		// Joining by id works on another project's server, and info still describes that server's
		// project.
		inOrder(out, "✔ Du bist jetzt Mitglied von Beta!", "Projekt-Name: Zelt", "Noch nicht beigetreten");
	}

	@Test // job 11: presence for menu, singleplayer, server, project, share toggle, refresh at start, offline; friends see it
	void presence() throws Exception {
		// The backend runs in this JVM and prints its presence log to System.out, which is
		// captured here.
		PrintStream oldOut = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
		String first, second, friendView, offlineView;
		try {
			g.play("/wkg login", GameRun.LOGIN_DONE, "singleplayer", "wait 300", "connect alpha.localhost Alpha", "wait 300",
					"recv wkg:mod project=alpha;name=Alpha", "wait 300", "key K", "click An", "click An", "wait 300", "esc",
					"disconnect", "wait 300");
			first = log.toString(StandardCharsets.UTF_8);
			friendView = friendsOf("u2");
			// reset empties the capture, so second holds only the lines of the logout session.
			log.reset();
			g.play("wait 800", "/wkg logout", "wait 800");
			second = log.toString(StandardCharsets.UTF_8);
			offlineView = friendsOf("u2");
		} finally {
			System.setOut(oldOut);
		}
		String p = "[backend] presence Tester: ";
		// Each line shows status, type, id and quoted activity, then the server when it is shared;
		// after the share toggle is clicked off, the project line has no server part.
		inOrder(first, p + "online singleplayer singleplayer \"spielt Singleplayer\"\n",
				p + "online server alpha.localhost \"auf Alpha Server\" server alpha.localhost\n",
				p + "online project alpha \"spielt Alpha\" server alpha.localhost\n",
				p + "online project alpha \"spielt Alpha\"\n", p + "online main_menu \"im Hauptmenü\"\n");
		// The new session first refreshes presence to the main menu; the logout then sends offline
		// and revokes the token.
		inOrder(second, p + "online main_menu", p + "offline", "logout: token of Tester revoked");
		assertTrue(friendView.contains("\"minecraftName\":\"Tester\",\"status\":\"online\",\"activity\":\"im Hauptmenü\""), friendView);
		assertTrue(offlineView.contains("\"minecraftName\":\"Tester\",\"status\":\"offline\""), offlineView);
	}

	/** The friends list as user {@code id} gets it from the backend stand-in. */
	String friendsOf(String id) throws Exception {
		Object state = field(BackendServer.class, "state").get(g.backend);
		Method friends = state.getClass().getDeclaredMethod("friends", String.class);
		friends.setAccessible(true);
		return friends.invoke(state, id).toString();
	}
}
