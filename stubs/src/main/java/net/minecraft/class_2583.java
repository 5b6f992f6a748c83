// Stand-in for Minecraft's Style (class_2583): colour and formatting of a piece of text, immutable.
package net.minecraft;

public final class class_2583 {
	public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);
	private static final int[] LEGACY = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
			0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

	final class_5251 color;
	final Boolean bold, italic, underlined, strikethrough, obfuscated;

	private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.obfuscated = obfuscated;
	}

	public class_5251 method_10973() { return color; }

	public boolean method_10984() { return bold == Boolean.TRUE; }

	public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, underlined, strikethrough, obfuscated); }

	public class_2583 method_10978(Boolean i) { return new class_2583(color, bold, i, underlined, strikethrough, obfuscated); }

	public class_2583 method_36139(int rgb) { return new class_2583(class_5251.fromRgb(rgb), bold, italic, underlined, strikethrough, obfuscated); }

	/** withParent: unset properties are taken from the parent. */
	public class_2583 withParent(class_2583 p) {
		return new class_2583(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
				underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
				obfuscated != null ? obfuscated : p.obfuscated);
	}

	/** The style after a legacy § code: a colour clears the formats, r goes back to start, null for no code. */
	static class_2583 legacy(class_2583 cur, class_2583 start, char code) {
		int c = Character.digit(code, 16);
		if (c >= 0) return new class_2583(class_5251.fromRgb(LEGACY[c]), false, false, false, false, false);
		return switch (Character.toLowerCase(code)) {
			case 'k' -> new class_2583(cur.color, cur.bold, cur.italic, cur.underlined, cur.strikethrough, true);
			case 'l' -> cur.method_10982(true);
			case 'm' -> new class_2583(cur.color, cur.bold, cur.italic, cur.underlined, true, cur.obfuscated);
			case 'n' -> new class_2583(cur.color, cur.bold, cur.italic, true, cur.strikethrough, cur.obfuscated);
			case 'o' -> cur.method_10978(true);
			case 'r' -> start;
			default -> null;
		};
	}

	/** Readable form for the console's colour runs: #RRGGBB (or #------) and the set formats. */
	public String describe() {
		String s = color != null ? String.format("#%06X", color.method_27716()) : "#------";
		if (method_10984()) s += "+bold";
		if (italic == Boolean.TRUE) s += "+italic";
		if (underlined == Boolean.TRUE) s += "+underline";
		if (strikethrough == Boolean.TRUE) s += "+strike";
		if (obfuscated == Boolean.TRUE) s += "+obf";
		return s;
	}
}
