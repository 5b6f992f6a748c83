/*
 * Feeds successive friend snapshots to the private notifyChanges inside Game.run and checks the
 * toasts printed. The cases are the first load, friends coming online, new requests and
 * notifications turned off.
 */
package net.prisato.wkgmod.friends;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

import standin.game.Game;

class WkgFriendsManagerTest {

	/**
	 * Each friend's id is its last character and its status comes from the prefix. So "on1" then
	 * "afk1" is one friend going afk, and "x2" then "on2" is one friend coming online.
	 */
	static WkgFriendsManager.Snapshot snap(List<String> friends, String... incoming) {
		return new WkgFriendsManager.Snapshot(friends.stream().map(s -> new WkgFriendsManager.Friend(s.substring(s.length() - 1), s, null,
				s.startsWith("on") ? "online" : s.startsWith("afk") ? "afk" : "offline", "spielt " + s, 0, null, null, null)).toList(),
				List.of(incoming).stream().map(n -> new WkgFriendsManager.Person(n, n, null)).toList(), List.of(), 1);
	}

	// rules: friend toasts (none on first load, newly online friends and new requests, none while notifications are off)
	@Test void toasts() throws Exception {
		Method notify = WkgFriendsManager.class.getDeclaredMethod("notifyChanges", WkgFriendsManager.Snapshot.class);
		notify.setAccessible(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Game.run(List.of(), () -> {
				try {
					WkgFriendsManager.reset();
					// First snapshot: no toast, though on1 is online and r1 is pending.
					notify.invoke(null, snap(List.of("on1", "x2", "x3"), "r1"));
					notify.invoke(null, snap(List.of("afk1", "on2", "x3", "on4"), "r1", "r2", "r3"));
					WkgFriendsManager.setNotificationsEnabled(false);
					// With notifications off, on3 and r4 bring no toast.
					notify.invoke(null, snap(List.of("on3"), "r1", "r2", "r3", "r4"));
					WkgFriendsManager.setNotificationsEnabled(true);
					notify.invoke(null, snap(List.of("on3"), "r5"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}, new ByteArrayInputStream("tick".getBytes()), new PrintStream(out, true, StandardCharsets.UTF_8));
		} finally {
			// Manager state is static, so it is reset for other tests.
			WkgFriendsManager.reset();
			WkgFriendsManager.setNotificationsEnabled(true);
		}
		String s = out.toString(StandardCharsets.UTF_8);
		// Four pieces mean exactly three toasts, so the last snapshot adds none.
		assertTrue(s.contains("> tick\n[toast] on2 ist jetzt online | spielt on2\n[toast] on4 ist jetzt online | spielt on4\n"
				+ "[toast] Neue Freundschaftsanfrage | von r3\n") && s.split("toast").length == 4, s);
	}
}
