/*
 * Tests the event reminder rule. It builds events through the private toEvent, plants them with a
 * load time and a logged-in account in WkgEventsManager's static fields, and runs its private tick
 * twice inside Game.run. The printed chat lines and toasts show which events get a reminder and
 * how the minutes are given.
 */
package net.prisato.wkgmod.events;

import static net.prisato.wkgmod.GameRun.field;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

import net.prisato.wkgmod.auth.WkgAccountData;
import net.prisato.wkgmod.auth.WkgAccountManager;
import standin.game.Game;

class WkgEventsManagerTest {

	// rules: event reminders (joined events within 10 minutes, once each, minutes rounded up, location)
	@Test void reminders() throws Exception {
		Method toEvent = WkgEventsManager.class.getDeclaredMethod("toEvent", JsonObject.class), tick = WkgEventsManager.class.getDeclaredMethod("tick");
		toEvent.setAccessible(true);
		tick.setAccessible(true);
		long now = System.currentTimeMillis();
		// r1 starts in 70 s, which rounds up to 2 min, and r2 is exactly 10 min away. late is 11
		// min away, other is not joined and past has already begun, so none of those three is
		// expected.
		List<WkgEventsManager.Event> events = new ArrayList<>();
		// id, start in ms from now, joined, location
		for (Object[] e : new Object[][] {{"r1", 70_000, true, "Spawn"}, {"r2", 600_000, true, null}, {"late", 11 * 60_000, true, null},
				{"other", 60_000, false, null}, {"past", -1000, true, null}}) {
			JsonObject o = JsonParser.parseString("{title:'" + e[0] + "',startsAt:" + (now + (int) e[1]) + ",joined:" + e[2] + "}").getAsJsonObject();
			o.addProperty("id", "rem-" + e[0]);
			// Gson stores a null location as JsonNull, so r2's line ends without a place.
			o.addProperty("location", (String) e[3]);
			events.add((WkgEventsManager.Event) toEvent.invoke(null, o));
		}
		WkgAccountData a = new WkgAccountData();
		a.setUserId("u1");
		a.setAccessToken("t");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			WkgEventsManager.onProjectServer("rem");
			field(WkgEventsManager.class, "loadedAt").set(null, now);
			field(WkgEventsManager.class, "events").set(null, events);
			field(WkgAccountManager.class, "currentAccount").set(null, a);
			Game.run(List.of(), () -> {
				try {
					tick.invoke(null);
					// A second tick must not repeat any reminder.
					tick.invoke(null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}, new ByteArrayInputStream("singleplayer".getBytes()), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		} finally {
			// Cleared in finally because the account field is static and shared with other tests.
			field(WkgAccountManager.class, "currentAccount").set(null, null);
			WkgEventsManager.onProjectServer(null);
		}
		String out = bytes.toString(StandardCharsets.UTF_8);
		assertTrue(out.contains("[chat] [WKG-Event] r1 startet in 2 Min. – Spawn\n") && out.contains("[toast] Event in 2 Min. | r1")
				&& out.contains("[chat] [WKG-Event] r2 startet in 10 Min.\n") && out.contains("[toast] Event in 10 Min. | r2"), out);
		// Three pieces mean exactly two toasts in all.
		assertEquals(3, out.split("\\[toast]").length, out);
	}
}
