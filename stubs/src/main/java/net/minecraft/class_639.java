// Stand-in for Minecraft's ServerAddress (class_639): host and port parsed from "host[:port]".
package net.minecraft;

public record class_639(String host, int port) {
	public static boolean method_36224(String address) {
		try {
			method_2950(address);
			return !address.isBlank();
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static class_639 method_2950(String address) {
		String a = address.trim();
		// Splits at the last colon, without Minecraft's handling of bracketed IPv6 addresses.
		int c = a.lastIndexOf(':');
		if (c < 0) return new class_639(a, 25565);
		int port = Integer.parseInt(a.substring(c + 1));
		if (port < 1 || port > 65535) throw new IllegalArgumentException("port");
		return new class_639(a.substring(0, c), port);
	}
}
