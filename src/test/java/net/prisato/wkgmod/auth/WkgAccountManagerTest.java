/*
 * Checks when a stored account file is accepted. load clears the session, writes the JSON to
 * config/wkg-account.json in the working directory and calls loadAccount. An expiry of 0 loads the
 * account, an expiry of 1 is rejected and its file deleted, and unparsable JSON leaves no account.
 */
package net.prisato.wkgmod.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WkgAccountManagerTest {
	static final Path FILE = Path.of("config", "wkg-account.json");

	static void load(String json) throws Exception {
		WkgAccountManager.clearLocalSession();
		Files.createDirectories(FILE.getParent());
		Files.writeString(FILE, json);
		WkgAccountManager.loadAccount();
	}

	@Test
	void storedAccountLoadsOnlyWithValidToken() throws Exception {
		try {
			load("{\"userId\":\"u1\",\"username\":\"tester\",\"accessToken\":\"t\",\"accessTokenExpiresAt\":0}");
			assertTrue(WkgAccountManager.isLoggedIn());
			assertEquals("tester", WkgAccountManager.getCurrentAccount().getUsername());
			load("{\"userId\":\"u1\",\"accessToken\":\"t\",\"accessTokenExpiresAt\":1}");
			assertNull(WkgAccountManager.getCurrentAccount());
			assertFalse(Files.exists(FILE));
			load("{broken");
			assertNull(WkgAccountManager.getCurrentAccount());
		} finally {
			// The session is static, so it is cleared for the tests that follow.
			WkgAccountManager.clearLocalSession();
			FILE.getParent().toFile().delete();
		}
	}
}
