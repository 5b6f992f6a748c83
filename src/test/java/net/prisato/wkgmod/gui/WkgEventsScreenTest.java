/*
 * Drives the events screen with scripted input to check its day filter. Two events are built
 * through WkgEventsManager's private toEvent and written into the manager's events field. The
 * manager's loadedAt field is set to now. The output holds three screen dumps, split at ">
 * screen": first unfiltered, then after clicking the first marked day chip, then after clicking
 * "Heute". The finally block clears the chosen day and the project, so later tests are unaffected.
 */
package net.prisato.wkgmod.gui;

import static net.prisato.wkgmod.GameRun.field;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.prisato.wkgmod.WkgMod;
import net.prisato.wkgmod.events.WkgEventsManager;
import standin.game.Game;

class WkgEventsScreenTest {

	// rules: events day filter (day chips mark days with events, a chosen day shows only its events, an empty day says so)
	@Test void dayFilter() throws Exception {
		Method toEvent = WkgEventsManager.class.getDeclaredMethod("toEvent", JsonObject.class);
		toEvent.setAccessible(true);
		// One day in milliseconds. The events start at now + 2 days and now + 3 days, so today has
		// no event.
		long day = 86_400_000L, now = System.currentTimeMillis();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			field(WkgMod.class, "currentProjectId").set(null, "p");
			WkgEventsManager.onProjectServer("evday");
			field(WkgEventsManager.class, "loadedAt").set(null, now);
			field(WkgEventsManager.class, "events").set(null, List.of(
					toEvent.invoke(null, JsonParser.parseString("{id:'t',title:'Turnier',startsAt:" + (now + 2 * day) + "}").getAsJsonObject()),
					toEvent.invoke(null, JsonParser.parseString("{id:'q',title:'Quiz',startsAt:" + (now + 3 * day) + "}").getAsJsonObject())));
			Game.run(List.of(), () -> class_310.method_1551().method_1507(new WkgEventsScreen(null)),
					new ByteArrayInputStream("screen\nclick •\nscreen\nclick Heute\nscreen".getBytes(StandardCharsets.UTF_8)),
					new PrintStream(bytes, true, StandardCharsets.UTF_8));
		} finally {
			// selectedDay is static, so a chosen day would otherwise carry over into the next
			// screen that is opened.
			field(WkgEventsScreen.class, "selectedDay").set(null, null);
			field(WkgMod.class, "currentProjectId").set(null, null);
			WkgEventsManager.onProjectServer(null);
		}
		String out = bytes.toString(StandardCharsets.UTF_8);
		String[] s = out.split("> screen");
		// Unfiltered, both events show. Splitting at "•\n" gives three pieces, so two chips carry
		// the mark, and "Heute" is not among them.
		assertTrue(s[1].contains("Turnier") && s[1].contains("Quiz") && s[1].split("•\n").length == 3 && !s[1].contains("Heute•"), out);
		// After the first marked chip is clicked, only Turnier, the event two days ahead, is left.
		assertTrue(s[2].contains("Turnier") && !s[2].contains("Quiz"), out);
		// Today has no events, so the empty-day message takes the place of the list.
		assertTrue(s[3].contains("An diesem Tag sind keine Events geplant.") && !s[3].contains("Turnier"), out);
	}
}
