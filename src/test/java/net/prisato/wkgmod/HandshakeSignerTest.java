package net.prisato.wkgmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HandshakeSignerTest {
	@Test
	void withoutKeyTheSignatureIsEmpty() {
		assertEquals("", HandshakeSigner.sign("abc123", "Tester", "wkg-mod"));
	}
}
