/*
 * Checks WkgImages against a local HTTP server. An icon or banner lookup gives null while its load
 * is in progress, and gives a sized image once ticking the client has let the load finish. A file
 * written beforehand under config/wkg-mod-cache/icons, named by the SHA-1 of its URL, is expected
 * to be used without any request. A URL that gets a 404 is expected to be requested only once. The
 * server counts each 404 it sends, and the cache folders are deleted afterwards.
 */
package net.prisato.wkgmod.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class WkgImagesTest {
	final class_310 mc = new class_310();

	/**
	 * Encodes a blank ARGB image of the given size as PNG bytes. Only the sizes are checked, so
	 * the pixels don't matter.
	 */
	static byte[] png(int w, int h) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", b);
		return b.toByteArray();
	}

	/** Waits (ticking the client) until the image is ready; its size. */
	String size(Supplier<WkgImages.Image> get) throws Exception {
		// Waits at most 250 rounds with 20 ms sleeps, at least five seconds in all, then returns
		// "none", so a stalled load fails the comparison instead of hanging.
		for (int i = 0; i < 250; i++) {
			mc.tick();
			WkgImages.Image img = get.get();
			if (img != null) return img.width() + "x" + img.height();
			Thread.sleep(20);
		}
		return "none";
	}

	@Test
	void loadedInTheBackgroundCroppedDiskCachedAndFailuresNotRetried() throws Exception {
		AtomicInteger misses = new AtomicInteger();
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", ex -> {
			// Only /wide (200x100) and /small (16x8) exist. Any other path counts as a miss and
			// gets a 404 with no body, since the length is -1.
			byte[] b = ex.getRequestURI().getPath().equals("/wide") ? png(200, 100)
					: ex.getRequestURI().getPath().equals("/small") ? png(16, 8) : null;
			if (b == null) misses.incrementAndGet();
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null) ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		String u = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		Path cache = Path.of("config", "wkg-mod-cache");
		// The name is the hex SHA-1 of the full URL followed by ".img", so this file belongs to u
		// + "cached".
		Path cached = cache.resolve("icons").resolve(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
				.digest((u + "cached").getBytes(StandardCharsets.UTF_8))) + ".img");
		Files.createDirectories(cached.getParent());
		Files.write(cached, png(8, 8));
		try {
			assertNull(WkgImages.icon(u + "wide")); // loading
			// The 200x100 icon is expected as 64x64, the 16x8 icon as 16x16, the 200x100 banner as
			// 320x80, and the cached 8x8 file unchanged.
			assertEquals("64x64 16x16 320x80 8x8", size(() -> WkgImages.icon(u + "wide")) + " " + size(() -> WkgImages.icon(u + "small"))
					+ " " + size(() -> WkgImages.banner(u + "wide")) + " " + size(() -> WkgImages.icon(u + "cached")));
			assertNull(WkgImages.icon(u + "gone"));
			Thread.sleep(500);
			// The lookup is still null 500 ms after the failure. Together with the miss count of
			// 1, this shows the failed URL is not fetched again.
			assertNull(WkgImages.icon(u + "gone"));
			Thread.sleep(500);
			assertEquals(1, misses.get()); // the cached file was not fetched, the missing one fetched once
		} finally {
			s.stop(0);
			try (Stream<Path> files = Files.walk(cache)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			cache.getParent().toFile().delete();
		}
	}
}
