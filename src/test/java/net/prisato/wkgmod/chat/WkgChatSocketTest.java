/*
 * Drives WkgChatSocket by calling tick() by hand, recording the frames it delivers and the
 * connection losses it reports. One test times reconnects against a loopback server that answers
 * each upgrade with a fixed reply: the back-off grows, a 401 brings a longer wait, and close()
 * resets it. The other uses BackendServer to check two things: an attempt begun before logout is
 * discarded, and a server-side close is reported once.
 */
package net.prisato.wkgmod.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;

import net.prisato.wkgmod.auth.WkgAccountData;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;
import net.prisato.wkgmod.presence.WkgPresenceManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;

class WkgChatSocketTest {
	final List<JsonObject> frames = new CopyOnWriteArrayList<>();
	final AtomicInteger downs = new AtomicInteger();
	/**
	 * Frames go to frames and each reported loss increments downs; the tests assert on both.
	 */
	final WkgChatSocket socket = new WkgChatSocket(frames::add, downs::incrementAndGet);

	@AfterEach
	void reset() throws Exception {
		socket.close();
		WkgAccountManager.clearLocalSession();
		WkgPresenceManager.setLiveApiBaseUrl(null);
		WkgApi.setWebsiteBaseUrl(null);
		Path.of("config").toFile().delete();
	}

	/** A server that counts upgrade attempts and answers each with {@code reply}. */
	static AtomicInteger server(String reply) throws Exception {
		AtomicInteger hits = new AtomicInteger();
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = ss.accept()) {
					hits.incrementAndGet();
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while (!r.readLine().isEmpty()) ;
					s.getOutputStream().write(reply.getBytes());
				} catch (Exception e) {
					// next
				}
			}
		});
		t.setDaemon(true);
		t.start();
		WkgPresenceManager.setLiveApiBaseUrl("http://127.0.0.1:" + ss.getLocalPort());
		return hits;
	}

	/** Ticks at these ms from now; the attempts counted after each tick. */
	List<Integer> ticks(AtomicInteger hits, long... at) throws Exception {
		long t0 = System.currentTimeMillis();
		List<Integer> out = new ArrayList<>();
		for (long t : at) {
			// Each offset is measured from t0, so time spent in earlier ticks does not push later
			// ones back.
			Thread.sleep(Math.max(0, t0 + t - System.currentTimeMillis()));
			socket.tick();
			// Gives the attempt started by this tick time to reach the server before the count is
			// read.
			Thread.sleep(150);
			out.add(hits.get());
		}
		return out;
	}

	@Test
	void backOffGrowsARefusedUpgradeWaitsAMinuteAndCloseStartsOver() throws Exception {
		WkgAccountData a = new WkgAccountData();
		a.setUserId("u1");
		a.setAccessToken("t");
		WkgAccountManager.saveAccount(a);
		// The attempt at 0 fails and the next is due 1 s later, so 500 is early and 1300 retries.
		// The wait then doubles to 2 s, so 2600 is early and 3700 retries.
		assertEquals(List.of(1, 1, 2, 2, 3), ticks(server("x\r\n\r\n"), 0, 500, 1300, 2600, 3700)); // 1 s, then 2 s
		socket.close();
		AtomicInteger refused = server("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n");
		// After the 401 no retry comes even 1300 ms later; once close() runs, the next tick tries
		// at once.
		assertEquals(List.of(1, 1), ticks(refused, 0, 1300));
		socket.close();
		assertEquals(List.of(2), ticks(refused, 0));
	}

	@Test
	void aSupersededAttemptIsDroppedAndALostConnectionReported() throws Exception {
		BackendServer b = BackendServer.start(0, Path.of("stubs", "backend-seed.json"));
		String base = "http://localhost:" + b.port();
		WkgApi.setWebsiteBaseUrl(base);
		WkgPresenceManager.setLiveApiBaseUrl(base);
		try {
			CompletableFuture<Object> login = new CompletableFuture<>();
			WkgAccountManager.startOAuthFlow(login::complete, login::complete);
			WkgAccountData acc = (WkgAccountData) login.get(10, TimeUnit.SECONDS);
			socket.tick();
			// Logs out while the first attempt is pending; the 700 ms wait and the checks show
			// that this attempt brings neither a ready state nor frames.
			WkgAccountManager.clearLocalSession(); // logout while connecting
			socket.tick();
			Thread.sleep(700);
			assertFalse(socket.isReady());
			assertTrue(frames.isEmpty(), frames::toString);
			WkgAccountManager.saveAccount(acc);
			// The loop's update step sleeps 50 ms after each tick, which allows up to about 5 s.
			for (int i = 0; i < 100 && !socket.isReady(); i++, Thread.sleep(50)) socket.tick();
			assertEquals("[{\"t\":\"ready\"}]", frames.toString());
			// Asks the backend to close its side of the socket.
			WkgApi.HTTP.send(HttpRequest.newBuilder(URI.create(base + "/stub/socket"))
					.POST(HttpRequest.BodyPublishers.ofString("{\"open\":false}")).build(), HttpResponse.BodyHandlers.discarding());
			for (int i = 0; i < 100 && downs.get() == 0; i++) Thread.sleep(50);
			assertEquals(1, downs.get());
			assertFalse(socket.isReady());
		} finally {
			b.stop();
		}
	}
}
