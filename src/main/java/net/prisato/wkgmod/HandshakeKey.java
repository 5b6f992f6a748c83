/*
 * Holds two package-visible static byte arrays in a class that cannot be instantiated.
 */
package net.prisato.wkgmod;

/**
 * Handshake-Schlüssel der WKG-Schnittstelle.
 */
final class HandshakeKey {
    static final byte[] KEY_PRIMARY = {};
    static final byte[] KEY_SECONDARY = {};

    private HandshakeKey() {
    }
}
