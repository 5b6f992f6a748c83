// Stand-in for Minecraft's TextColor (class_5251): an RGB text colour.
package net.minecraft;

public final class class_5251 {
	private final int rgb;

	private class_5251(int rgb) { this.rgb = rgb & 0xFFFFFF; }

	public static class_5251 fromRgb(int rgb) { return new class_5251(rgb); }

	public int method_27716() { return rgb; }

	@Override
	public boolean equals(Object o) { return o instanceof class_5251 c && c.rgb == rgb; }

	@Override
	public int hashCode() { return rgb; }

	/**
	 * Always hex here; Minecraft prints a formatting colour's name.
	 */
	@Override
	public String toString() { return String.format("#%06X", rgb); }
}
