/*
 * Serves a fixed catalog from a loopback HttpServer and loads it through
 * WkgCosmeticsManager.loadCosmeticsFrom. It checks the parsed entries and the error text for a
 * 404, an invalid body and a refused connection. It also checks that the catalog from the good
 * load still answers after those failures.
 */
package net.prisato.wkgmod.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class WkgCosmeticsManagerTest {
	/**
	 * t3 has no colour and t4 an unparsable one; both read back as ffffff.
	 */
	static final String CATALOG = "{\"data\":{\"nametags\":[{\"id\":\"n1\",\"name\":\"N\",\"colors\":[\"#ff0000\",\"#0000ff\"],"
			+ "\"animation\":\"wave\",\"rarity\":\"epic\",\"event\":\"xmas\",\"calendarOnly\":true}],\"tags\":[{\"id\":\"t1\","
			+ "\"name\":\"T\",\"color\":\"#00ff00\"},{\"id\":\"t3\"},{\"id\":\"t4\",\"color\":\"nix\"}]}}";
	final class_310 mc = new class_310();

	/**
	 * Waits up to 500 rounds of one client tick and 10 ms, about 5 s. It returns the callback's
	 * value: null on success, an error text on failure, or "timeout" if the callback never came.
	 */
	String load(String uri) throws Exception {
		CompletableFuture<String> done = new CompletableFuture<>();
		WkgCosmeticsManager.loadCosmeticsFrom(URI.create(uri), done::complete);
		for (int i = 0; i < 500 && !done.isDone(); i++) {
			mc.tick();
			Thread.sleep(10);
		}
		return done.getNow("timeout");
	}

	@Test
	void catalogIsParsedAndAFailedLoadKeepsIt() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			// /ok gets the catalog; /gone gets "nope" with 404, and /bad gets "nope" with 200.
			byte[] b = (p.equals("/ok") ? CATALOG : "nope").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(p.equals("/gone") ? 404 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		String u = "http://127.0.0.1:" + s.getAddress().getPort();
		try {
			assertNull(load(u + "/ok"));
			NameTagStyle n = WkgCosmeticsManager.getNameTagStyle("n1");
			assertEquals("[#ff0000, #0000ff] wave epic xmas true", n.getColors() + " " + n.getAnimation() + " "
					+ WkgCosmeticsManager.getRarity("n1") + " " + WkgCosmeticsManager.getEvent("n1") + " " + WkgCosmeticsManager.isCalendarOnly("n1"));
			assertEquals("00ff00 ffffff ffffff", String.format("%06x %06x %06x", WkgCosmeticsManager.getTag("t1").color,
					WkgCosmeticsManager.getTag("t3").color, WkgCosmeticsManager.getTag("t4").color));
			assertEquals("HTTP 404", load(u + "/gone"));
			assertEquals("Ungültiger Katalog", load(u + "/bad"));
			assertEquals("Keine Verbindung", load("http://127.0.0.1:1/"));
			WkgCosmeticsManager.setPlayerNameTag("Zed", "n1");
			// t1 is still found after three failed loads.
			WkgCosmeticsManager.setPlayerTag("Zed", WkgCosmeticsManager.getTag("t1"));
			assertEquals("[T] Zed", WkgCosmeticsManager.formatName("Zed").getString());
		} finally {
			// Zed's entries are cleared even when an assertion fails.
			WkgCosmeticsManager.setPlayerNameTag("Zed", null);
			WkgCosmeticsManager.setPlayerTag("Zed", null);
			s.stop(0);
		}
	}
}
