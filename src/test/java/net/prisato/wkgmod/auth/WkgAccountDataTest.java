package net.prisato.wkgmod.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WkgAccountDataTest {
	@Test
	void tokenValidity() {
		WkgAccountData a = new WkgAccountData();
		assertFalse(a.hasValidToken());
		a.setAccessToken(" ");
		assertFalse(a.hasValidToken());
		a.setAccessToken("t");
		assertTrue(a.hasValidToken()); // 0: no expiry
		a.setAccessTokenExpiresAt(System.currentTimeMillis() - 1000);
		assertFalse(a.hasValidToken());
		a.setAccessTokenExpiresAt(System.currentTimeMillis() + 60_000);
		assertTrue(a.hasValidToken());
	}
}
