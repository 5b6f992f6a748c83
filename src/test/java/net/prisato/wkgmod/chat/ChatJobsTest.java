/*
 * Runs chat jobs 17 and 18 end to end, with a fresh GameRun per test. chatTab clicks through the
 * chat tab by label and by screen coordinates, then checks the messages and the saved server-chat
 * toggle. externalChat uses play's cues to make the backend send a message or refuse the socket at
 * exact points of the script. This shows delivery over the socket first, then over HTTP polling.
 */
package net.prisato.wkgmod.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.prisato.wkgmod.GameRun;

class ChatJobsTest {
	private GameRun run;

	@BeforeEach
	void start() throws Exception {
		run = new GameRun();
	}

	@AfterEach
	void stop() {
		run.stop();
	}

	// Job 17: chat tab: server chat toggle (saved), project channels, groups, direct chats, the project server's channels.
	@Test
	void chatTab() throws Exception {
		// The coordinate clicks pick list entries without a unique label, such as Bob and the
		// group's cross, so they depend on the screen layout.
		String out = run.play(GameRun.loggedIn("singleplayer", "key K", "click ✉ Chat", "wait 1000",
				"click Server-Chat: An", "click Öffnen", "click Beitreten", "click Verlassen",
				// a new group "Runde" with Bob (second friend), opened, then left with its cross
				"click Gruppen", "click + Neue Gruppe", "click Name der Gruppe", "type Runde", "click 580 218",
				"click Gruppe erstellen", "wait 500", "screen", "click 580 210", "click 624 236", "wait 500",
				// a new direct chat with Bob
				"click Direkt", "click + Neuer Direktchat", "click 580 196", "wait 500", "screen", "esc",
				"chatmsg Alice hallo",
				"connect alpha.localhost Alpha",
				"recv wkg:mod \\x02project=alpha;name=Alpha;channels=global:Global,trade:Handel;active_channel=global",
				"key K", "click ✉ Chat", "click Kanäle", "click Wechseln"));
		assertTrue(out.contains("Server-Chat: Aus"), out);
		assertTrue(Files.readString(run.gameDir.resolve("config/wkg-mod.properties")).contains("show_server_chat=false"));
		// With the server chat switched off, Alice's server message is not shown.
		assertFalse(out.contains("<Alice> hallo"), out);
		assertTrue(out.contains("[WKG-Chat] Du schreibst jetzt in Alpha #Allgemein.")
				&& out.contains("[WKG-Chat] Du hast Alpha #Allgemein verlassen."), out);
		assertTrue(out.contains("Runde\n") && out.contains("2 Mitglieder\n"), out);
		assertTrue(out.contains("Du schreibst jetzt in Runde.") && out.contains("Du hast Runde verlassen.")
				&& out.contains("Gruppe verlassen."), out);
		assertTrue(out.contains("Du schreibst jetzt in @Bob.") && out.contains("Direkt 2"), out);
		// Wechseln on the project's channel tab sends the chosen channel, trade, to the server.
		assertTrue(out.contains("[server wkg:mod] \\x01channel;trade"), out);
	}

	// Job 18: external chat: socket, then with the socket refused HTTP and polling; the chat screen's label; leave.
	@Test
	void externalChat() throws Exception {
		String target = "\"target\":{\"type\":\"conversation\",\"chatId\":\"c1\"}";
		// The socket is opened before the session starts, so the mod first connects over it.
		run.post("/stub/socket", "{\"open\":true}");
		// Each cue fires when the game echoes its wait line. The distinct values 700, 1002 and
		// 1003 mark three points: a socket message, the socket closing, and a message that can
		// only arrive by polling.
		String out = run.play(Map.of(
						"> wait 700", () -> run.post("/stub/say", "{\"from\":\"alice\"," + target + ",\"text\":\"per Socket\"}"),
						"> wait 1002", () -> run.post("/stub/socket", "{\"open\":false}"),
						"> wait 1003", () -> run.post("/stub/say", "{\"from\":\"bob\"," + target + ",\"text\":\"per Polling\"}")),
				GameRun.loggedIn("singleplayer", "/wkg chat", "wait 1000", "click Gruppen", "click Öffnen", "esc", "wait 2000",
						"chatscreen", "esc", "say hi :smile:", "wait 700", "tick",
						"wait 1002", "wait 1003", "wait 3000", "say per http", "wait 3000",
						"/wkg chat leave", "say zurück", "chatscreen"));
		assertTrue(out.contains("➤ Bau-Team\n") && out.contains("➤ Server-Chat\n"), out);
		assertTrue(out.contains("[chat] [Bau-Team] Tester: hi 🙂"), out);
		assertFalse(out.contains("[server-chat] hi"), out);
		// over the socket the message is there at once, before the next command
		int socket = out.indexOf("[chat] [Bau-Team] Alice: per Socket");
		assertTrue(socket > 0 && socket < out.indexOf("> tick", out.indexOf("> wait 700")), out);
		// Once the socket is refused, Bob's message still arrives, and Tester's message is sent
		// over HTTP.
		assertTrue(out.contains("[chat] [Bau-Team] Bob: per Polling") && out.contains("[chat] [Bau-Team] Tester: per http"), out);
		// "/wkg chat leave" returns the target to the server chat.
		assertTrue(out.contains("Du hast Bau-Team verlassen.") && out.contains("[server-chat] zurück"), out);
	}
}
