/*
 * Runs WkgProjectsManager against a local BackendServer, started on a free port and filled from a
 * seed file. Before login, a refresh reports that no one is signed in. After the OAuth flow it
 * lists three projects, and the test then checks lookup by server address, the member count and a
 * failed detail load. Finally a revoked token turns a refresh into a session-expired message,
 * which also logs the account out and empties the snapshot.
 */
package net.prisato.wkgmod.projects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.net.WkgApi;
import net.prisato.wkgmod.projects.WkgProjectsManager.Snapshot;

import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;

class WkgProjectsManagerTest {
	/**
	 * Both callbacks complete the same future, so the result is either a Snapshot or a message
	 * string, and get waits at most ten seconds.
	 */
	static Object refresh() throws Exception {
		CompletableFuture<Object> f = new CompletableFuture<>();
		WkgProjectsManager.refresh(f::complete, f::complete);
		return f.get(10, TimeUnit.SECONDS);
	}

	@Test
	void listLookupsAndTheEndOfASession() throws Exception {
		BackendServer backend = BackendServer.start(0, Path.of("stubs", "backend-seed.json"));
		WkgApi.setWebsiteBaseUrl("http://localhost:" + backend.port());
		try {
			WkgAccountManager.clearLocalSession();
			assertEquals("Nicht angemeldet.", refresh());
			CompletableFuture<Object> login = new CompletableFuture<>();
			WkgAccountManager.startOAuthFlow(login::complete, login::complete);
			login.get(10, TimeUnit.SECONDS);
			assertEquals(3, ((Snapshot) refresh()).projects().size());
			// The lookup ignores case and surrounding spaces. An unknown or blank address gives
			// null.
			assertEquals("beta", WkgProjectsManager.byServer(" BETA.Localhost ").id());
			assertNull(WkgProjectsManager.byServer("delta.localhost"));
			assertNull(WkgProjectsManager.byServer(" "));
			assertEquals(2, WkgProjectsManager.memberCount()); // alpha (member), gamma (owner)
			CompletableFuture<Object> detail = new CompletableFuture<>();
			WkgProjectsManager.loadDetail("nope", detail::complete, detail::complete);
			assertEquals("Projekt nicht gefunden: nope", detail.get(10, TimeUnit.SECONDS));
			assertEquals(3, WkgProjectsManager.getSnapshot().projects().size()); // kept
			WkgAccountManager.getCurrentAccount().setAccessToken("revoked");
			assertEquals("Sitzung abgelaufen \u2013 bitte erneut anmelden.", refresh());
			assertFalse(WkgAccountManager.isLoggedIn());
			assertEquals(Snapshot.EMPTY, WkgProjectsManager.getSnapshot());
		} finally {
			backend.stop();
			WkgAccountManager.clearLocalSession();
			WkgApi.setWebsiteBaseUrl(null);
			Path.of("config").toFile().delete();
		}
	}
}
