/*
 * Runs three scripted sessions on one GameRun, started and logged in once before all tests, and
 * checks each screen dump. identity covers removing and equipping name tags and wearing a tag sold
 * only in the store. store covers arming and confirming purchases and the resulting balances.
 * events covers leaving, joining, the day filter and the website links. The game and its login are
 * shared between the tests.
 */
package net.prisato.wkgmod.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.prisato.wkgmod.GameRun;

/** Jobs 19 to 21 through the stand-in game, logged in once; the event reminder rule is in WkgEventsManagerTest. */
class ShopAndEventsJobsTest {
	static GameRun run;

	@BeforeAll
	static void start() throws Exception {
		run = new GameRun();
		// Logging in here once means every test reuses that session.
		run.play("/wkg login", GameRun.LOGIN_DONE);
	}

	@AfterAll
	static void stop() {
		run.stop();
	}

	/** What the n-th {@code screen} command printed. */
	static String screen(String out, int n) {
		String[] s = out.split("> screen\n");
		// Fails with the full output when fewer than n + 1 screens were printed.
		assertTrue(s.length > n + 1, out);
		// Cut at the next echoed command so that later steps do not leak into this screen.
		return s[n + 1].split("\n> ")[0];
	}

	@Test // job 19: identity tab lists owned name tags and effects with previews; remove and equip; a store-only tag worn
	void identity() throws Exception {
		String out = run.play("connect-plain x.localhost", "wait 1000", "key K", "wait 300", "click Identity", "wait 1000", "screen",
				"click Ablegen", "wait 500", "wait 500", "screen", "click Anlegen", "wait 500", "wait 500", "screen",
				"click Effekte", "screen", "click Tags 2", "click Anlegen", "wait 500", "wait 500", "screen", "esc", "chatmsg Tester hallo");
		// Screens in order: the worn name tag, after removing it, after putting it back, and the
		// effects list.
		String worn = screen(out, 0), off = screen(out, 1), on = screen(out, 2), fx = screen(out, 3);
		assertTrue(worn.contains("NameTags 1") && worn.contains(" Ozean\n")
				&& worn.contains("angelegt\n") && worn.contains(" Ablegen\n"), out);
		assertTrue(off.contains("Ozean abgelegt") && off.contains(" Anlegen\n") && off.contains("im Inventar"), out);
		assertTrue(on.contains("Ozean angelegt") && on.contains(" Ablegen\n"), out);
		assertTrue(fx.contains("Sternenregen") && fx.contains("✦ Tester ist gelandet ✦"), out);
		// TEAM is no tag of the cosmetics catalog, only a store item
		assertTrue(screen(out, 4).contains("TEAM angelegt") && out.contains("[chat] <[TEAM] Tester> hallo"), out);
	}

	@Test // job 20: store categories and prices, buy on the second click (shards, candy), owned and community, web shop
	void store() throws Exception {
		String out = run.play("wait 1000", "key K", "wait 300", "click Store", "wait 1000", "screen",
				"click 200 💎", "screen", "click Kaufen?", "wait 500", "wait 500", "screen", "click Pakete", "screen",
				"click Wochenangebot", "click 60 🍬", "click Kaufen?", "wait 500", "wait 500", "screen", "click Web-Shop");
		String tags = screen(out, 0), armed = screen(out, 1), bought = screen(out, 2);
		// With 500 shards, the 200 price is drawn in a different colour from the 2000 one.
		assertTrue(tags.contains("500 💎") && tags.contains("75 🍬") && tags.contains("Wochenangebot")
				&& tags.contains("PRO ✔") && tags.contains("Im Besitz") && tags.contains("#FF38BDF8 200 💎")
				&& tags.contains("#FF5B6575 2000 💎"), out);
		// The first click on the price only arms the purchase; the confirmation text names the
		// item and the price.
		assertTrue(armed.contains("Kaufen?") && armed.contains("Nochmal klicken, um BAUMEISTER für 200 💎 zu kaufen.")
				&& armed.contains("500 💎"), out);
		// 500 shards minus 200 leaves the 300 shown.
		assertTrue(bought.contains("Gekauft: BAUMEISTER für 200 Shards.") && bought.contains("300 💎")
				&& bought.contains("BAUMEISTER ✔"), out);
		assertTrue(screen(out, 3).contains("🔒 Community"), out);
		// 75 candy minus 60 leaves 15.
		assertTrue(screen(out, 4).contains("Gekauft: Donnerschlag für 60 Candy.") && screen(out, 4).contains("15 🍬"), out);
		assertTrue(out.contains("[browser] " + run.base() + "/shop\n"), out);
	}

	@Test // job 21: events tab on a project server: states, leave and join, details, day filter, website or create link
	void events() throws Exception {
		String out = run.play("connect alpha.localhost Alpha", "recv wkg:mod \\x02project=alpha;project_doc=alpha;name=Alpha",
				"wait 500", "key K", "wait 300", "click Events", "wait 500", "screen",
				"click Abmelden", "wait 500", "wait 500", "screen", "click Teilnehmen", "wait 500", "wait 500", "click Details",
				"screen", "click Heute", "screen", "click Website",
				"recv wkg:mod \\x02project=gamma;project_doc=gamma;name=Gamma", "wait 500", "wait 500", "screen", "click Erstellen");
		String all = screen(out, 0), left = screen(out, 1), joined = screen(out, 2), today = screen(out, 3);
		assertTrue(all.contains("Gemeinsamer Abbau") && all.contains("von Emma · 2/10 dabei") && all.contains("✔ Angemeldet")
				&& all.contains("Bau-Wettbewerb") && all.contains("Ausgebucht") && all.contains("PvP-Turnier")
				&& all.contains("Wartet auf Freigabe"), out);
		// Leaving drops the count from 2/10 to 1/10.
		assertTrue(left.contains("Abgemeldet.") && left.contains("1/10 dabei") && left.contains("Teilnehmen"), out);
		assertTrue(joined.contains("Du bist bei „Gemeinsamer Abbau“ dabei!") && joined.contains("2/10 dabei")
				&& joined.contains("Bringt Spitzhacken mit.") && joined.contains("Weniger"), out);
		assertTrue(today.contains("#FF0B0F14 Heute"), out);
		// With Heute selected, the other two events are gone.
		assertFalse(today.contains("Bau-Wettbewerb") || today.contains("PvP-Turnier"), out);
		// Website opens the events page of the current project, alpha.
		assertTrue(out.contains("[browser] " + run.base() + "/creator/project/alpha/events\n"), out);
		// After the project switches to gamma, the button reads "Erstellen ↗" and opens the page
		// for a new event.
		assertTrue(screen(out, 4).contains("Erstellen ↗"), out);
		assertTrue(out.contains("[browser] " + run.base() + "/creator/project/gamma/events/new\n"), out);
	}
}
