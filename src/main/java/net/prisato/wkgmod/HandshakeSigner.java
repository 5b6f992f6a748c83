/*
 * Computes an HMAC-SHA256 signature over the challenge fields joined by "|" and keyed with the two
 * HandshakeKey parts concatenated, returning it as lowercase hex. When the combined key has no
 * bytes, or the MAC step throws, it logs and returns an empty string instead.
 */
package net.prisato.wkgmod;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signiert die Handshake-Challenge: HMAC-SHA256 über {@code nonce|playerName|mods} mit dem
 * Schlüssel aus {@link HandshakeKey} (KEY_PRIMARY, dann KEY_SECONDARY).
 */
final class HandshakeSigner {
    /**
     * Set on the first missing-key warning so later calls skip logging it again.
     */
    private static volatile boolean missingKeyLogged = false;

    private HandshakeSigner() {
    }

    /** Hex-Signatur, oder leer, wenn kein Schlüssel vorhanden ist (der Server lehnt dann ab). */
    static String sign(String nonce, String playerName, String mods) {
        // The key is rebuilt on each call, primary bytes first, then secondary; parts of 16 and 16
        // bytes give a 32-byte key.
        byte[] key = new byte[HandshakeKey.KEY_PRIMARY.length + HandshakeKey.KEY_SECONDARY.length];
        System.arraycopy(HandshakeKey.KEY_PRIMARY, 0, key, 0, HandshakeKey.KEY_PRIMARY.length);
        System.arraycopy(HandshakeKey.KEY_SECONDARY, 0, key, HandshakeKey.KEY_PRIMARY.length, HandshakeKey.KEY_SECONDARY.length);
        // Checked before SecretKeySpec, which rejects an empty key with an exception.
        if (key.length == 0) {
            if (!missingKeyLogged) {
                missingKeyLogged = true;
                WkgMod.LOGGER.warn("[WKG-Mod] Kein Handshake-Schlüssel vorhanden – Challenge wird ohne Signatur beantwortet.");
            }
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // For nonce "n1", player "Steve", mods "a,b" the signed bytes are the UTF-8 of
            // "n1|Steve|a,b"; the 32-byte MAC becomes 64 hex characters.
            byte[] sig = mac.doFinal((nonce + "|" + playerName + "|" + mods).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(sig);
        } catch (Exception e) {
            WkgMod.LOGGER.error("[WKG-Mod] Handshake-Signatur fehlgeschlagen", e);
            return "";
        }
    }
}
