package net.prisato.wkgmod.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.prisato.wkgmod.GameRun;

class HubTabsJobsTest {
	private static final String ALPHA = "recv wkg:mod \\x02project=alpha;name=Alpha";
	private GameRun run;

	@BeforeEach
	void start() throws Exception {
		run = new GameRun();
	}

	@AfterEach
	void stop() {
		run.stop();
	}

	private String play(Map<String, Runnable> cues, String... commands) throws Exception {
		return run.play(cues, GameRun.loggedIn(commands));
	}

	private static int count(String out, String text) {
		return out.split(text, -1).length - 1;
	}

	// Job 12: current project tab: detail, stats, online players (friends first), page link, join, all projects.
	@Test
	void currentProjectTab() throws Exception {
		String out = play(Map.of(), "connect alpha.localhost Alpha", ALPHA, "players Zed Carla Emma Bob",
				"key K", "click ● Alpha", "wait 1000", "screen", "click Projektseite", "wait 500",
				"connect beta.localhost Beta", "recv wkg:mod \\x02project=beta;name=Beta", "key K", "click ● Beta",
				"wait 1000", "screen", "click Projekt beitreten", "wait 1000", "wait 1000", "screen", "click Alle Projekte", "screen");
		assertTrue(out.contains("Gemeinsames Survival-Projekt mit Stadtbau.") && out.contains("von Alice"), out);
		assertTrue(out.contains("12 Std. 34 Min.") && out.contains(" 37\n") && out.contains("Aktive Spieler (4)"), out);
		// friends (Bob, Emma) before the others, each part alphabetical
		assertTrue(out.indexOf(" Bob\n") < out.indexOf(" Emma\n") && out.indexOf(" Emma\n") < out.indexOf(" Carla\n")
				&& out.indexOf(" Carla\n") < out.indexOf(" Zed\n") && count(out, "Freund\n") == 2, out);
		assertTrue(out.contains("/join/alpha\n") && out.contains("[browser] Projekt Alpha"), out);
		assertTrue(out.contains("Nicht beigetreten") && out.contains("[server wkg:mod] \\x01project_joined;beta"), out);
		assertTrue(out.lastIndexOf("✔ Mitglied") > out.indexOf("project_joined;beta") && out.contains("Du bist jetzt Mitglied von Beta!"), out);
		assertTrue(out.contains("[screen WkgProjectsScreen]"), out);
	}

	private static String frame(class_310 client) {
		class_332 ctx = new class_332();
		client.field_1755.method_25394(ctx, 0, 0, 0);
		return String.join("\n", ctx.lines()) + "\n";
	}

	// Job 13: rules screen: headings, bullets, quotes and links as text, wrapped; back to the project; scrolling.
	@Test
	void rulesScreen() throws Exception {
		String out = play(Map.of(), "connect alpha.localhost Alpha", ALPHA, "key K", "click ● Alpha", "wait 1000",
				"click Regelwerk", "screen", "click Zurück", "screen");
		assertTrue(out.contains("#FF38BDF8 Regelwerk Alpha\n") && out.contains("#FF38BDF8 Allgemein\n"), out);
		assertTrue(out.contains("#FFFFFFFF Willkommen auf Alpha!\n") && out.contains("#FFFFFFFF • Sei freundlich zu allen Spielern.\n"), out);
		assertTrue(out.contains("#FF8B95A3 Wer gegen die Regeln verstößt, wird vom Projekt\n")
				&& out.contains("#FF8B95A3 ausgeschlossen.\n") && out.contains(" Mehr auf der Projektseite.\n"), out);
		assertTrue(out.contains("> click Zurück\n> screen\n[screen WkgCurrentProjectScreen]"), out);
		// long rules scroll (in process: the seed's rules fit)
		class_310 client = new class_310();
		client.method_1507(new WkgRulesScreen(null, "Lang",
				IntStream.rangeClosed(1, 40).mapToObj(i -> "* Regel " + i).collect(Collectors.joining("\n"))));
		String top = frame(client);
		client.field_1755.method_25401(400, 250, 0, -50);
		String end = frame(client);
		assertTrue(top.contains("• Regel 1\n") && !top.contains("• Regel 40\n"), top);
		assertTrue(end.contains("• Regel 40\n") && !end.contains("• Regel 1\n"), end);
		client.method_1507(new WkgRulesScreen(null, "Leer", null));
		assertTrue(frame(client).contains("kein Regelwerk hinterlegt"), frame(client));
	}

	// Job 14: projects tab: roles, members, servers; refresh; connect to a project's server.
	@Test
	void projectsTab() throws Exception {
		String out = play(Map.of(), "singleplayer", "key K", "click ▣ Projekte", "wait 1000", "screen",
				"/wkg project join beta", "wait 1000", "click ↻", "wait 1000", "screen",
				"click Beitreten", "wait 300", "key K", "click ▣ Projekte", "screen");
		assertTrue(out.contains(" Alpha  Mitglied\n") && out.contains(" Gamma  Besitzer\n") && out.contains(" Beta\n"), out);
		assertTrue(out.contains("4 Mitglieder · von Alice") && out.contains("1 Mitglied · gamma.localhost"), out);
		assertTrue(out.contains("2 Mitglieder · von Dave"), out);
		// the join by command shows only after the refresh button
		assertTrue(out.contains(" Beta  Mitglied\n") && out.contains("3 Mitglieder · von Dave"), out);
		assertTrue(out.contains("[game] connecting to alpha.localhost") && out.contains("Verbunden"), out);
	}

	// Job 15: friends tab: list with status, activity and time, remove with confirmation, 10 s refresh, requests
	// (accept, decline, withdraw), add by name (short names refused), join a friend's server.
	// An action's answer reloads the list on the next tick: two waits let both arrive.
	@Test
	void friendsTab() throws Exception {
		String out = play(Map.of("> wait 10500", () -> run.post("/stub/request", "{\"from\":\"emma\",\"to\":\"tester\"}")),
				"key K", "click ☺ Freunde", "wait 1000", "screen", "click 621 206", "screen", "click Sicher?", "wait 700",
				"wait 10500", "wait 300", "screen",
				"click Anfragen", "click Annehmen", "wait 700", "wait 700", "screen", "click 621 138", "wait 700", "wait 700",
				"click 621 138", "wait 700", "wait 700", "screen",
				"click Name hinzufügen", "type D", "click Hinzufügen", "screen", "type ave", "click Hinzufügen", "wait 700", "wait 700",
				"screen", "click Alle", "click Projekt beitreten");
		assertTrue(out.contains(" Alice · VIP\n") && out.contains(" baut am Spawn · seit") && out.contains(" AFK · im Hauptmenü · seit 1 Std.\n")
				&& out.contains(" Emma · BAUMEISTER\n") && out.contains(" offline\n") && out.contains("Alle 3\n"), out);
		// removed after "Sicher?"; the request that Emma then sends shows with the 10 s refresh
		assertTrue(out.contains(" Sicher?\n") && out.contains("Alle 2\n") && out.contains("Anfragen 3\n"), out);
		// Carla accepted, then Emma's request declined and the one to Dave withdrawn
		assertTrue(out.contains("Du bist jetzt mit Carla befreundet.") && out.contains("Anfrage mit Dave entfernt.")
				&& out.contains("Keine offenen Anfragen."), out);
		assertTrue(out.contains("Bitte einen Namen eingeben.") && out.contains("Anfrage an Dave gesendet.") && out.contains("Anfragen 1\n"), out);
		assertTrue(out.contains("[game] connecting to alpha.localhost"), out);
	}

	// Job 16: friend toasts: a friend coming online and a new request, none on the first load, none when turned off.
	@Test
	void friendToasts() throws Exception {
		String emmaOn = "{\"user\":\"emma\",\"status\":\"online\",\"activity\":\"angelt\"}";
		Runnable carla = () -> run.post("/stub/request", "{\"from\":\"carla\",\"to\":\"tester\"}");
		String out = play(Map.of(
						"> wait 1001", () -> { carla.run(); run.post("/stub/presence", emmaOn); },
						"> wait 1002", () -> run.post("/stub/presence", "{\"user\":\"emma\",\"status\":\"offline\"}"),
						"> wait 1003", () -> { carla.run(); run.post("/stub/presence", emmaOn); }),
				// first load, then Carla's request declined
				"key K", "click ☺ Freunde", "wait 1000", "click Anfragen", "click 621 138", "wait 700", "wait 700",
				"wait 1001", "click ◆ Account", "click ☺ Freunde", "wait 1000",
				// notifications off
				"click ◆ Account", "click 620 257", "wait 1002", "click ☺ Freunde", "wait 1000",
				"click 621 138", "wait 700", "wait 700",
				"wait 1003", "click ◆ Account", "click ☺ Freunde", "wait 1000", "screen");
		assertTrue(out.contains("[toast] Emma ist jetzt online | angelt") && out.contains("[toast] Neue Freundschaftsanfrage | von Carla"), out);
		assertFalse(out.contains("Alice ist jetzt online"), out);
		assertTrue(count(out, "ist jetzt online") == 1 && count(out, "Neue Freundschaftsanfrage") == 1 && out.contains("Anfragen 2\n"), out);
	}
}
