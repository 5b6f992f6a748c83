/*
 * Checks that the mod's config survives a load and save. roundTrip writes the given text to
 * config/wkg-mod.properties in the working directory, calls the private loadConfig by reflection
 * and then saveConfig, and reads the file back. The finally block deletes the file and its folder.
 */
package net.prisato.wkgmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ConfigTest {
	static final Path FILE = Path.of("config", "wkg-mod.properties");

	/** Loads the file as the mod does at start, saves it again and returns what was written. */
	static String roundTrip(String in) throws Exception {
		Files.createDirectories(FILE.getParent());
		Files.writeString(FILE, in);
		Method load = WkgMod.class.getDeclaredMethod("loadConfig");
		load.setAccessible(true);
		load.invoke(new WkgMod());
		WkgMod.saveConfig();
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(FILE)) {
			p.load(r);
		}
		// A TreeMap sorts the keys, so the string compared below does not depend on the Properties
		// hash order.
		return new TreeMap<>(p).toString();
	}

	@Test
	void everyKeySurvivesAndDefaultUrlsAreNotWritten() throws Exception {
		try {
			// All six keys come back; website_url loses its trailing slash, while live_api_url is
			// kept as given.
			assertEquals("{friend_notifications=false, live_api_url=http://localhost:2, log_on_join=true, share_server=false, "
					+ "show_server_chat=false, website_url=http://localhost:1}", roundTrip("log_on_join=true\nfriend_notifications=false\n"
					+ "share_server=false\nshow_server_chat=false\nwebsite_url=http://localhost:1/\nlive_api_url=http://localhost:2\n"));
			// Empty input gives the four toggles their defaults, and neither URL key is written.
			assertEquals("{friend_notifications=true, log_on_join=false, share_server=true, show_server_chat=true}", roundTrip(""));
		} finally {
			Files.deleteIfExists(FILE);
			FILE.getParent().toFile().delete();
		}
	}
}
