// Stand-in for Minecraft's Text (class_2561): a styled text tree (content, style, siblings).
package net.minecraft;

import java.util.List;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
	static class_5250 method_43470(String literal) { return new class_5250(literal); }

	static class_5250 method_43473() { return new class_5250(""); }

	class_2583 method_10866();

	List<class_2561> method_10855();

	/** copyContentOnly: the same content, without style and siblings. */
	class_5250 method_27662();

	/** asOrderedText: the styled codepoints, § codes in literals applied as legacy formatting. */
	class_5481 asOrderedText();
}
