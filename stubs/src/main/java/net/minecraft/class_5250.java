// Stand-in for Minecraft's MutableText (class_5250): a literal text with style and siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
	private final String content;
	private class_2583 style = class_2583.field_24360;
	private final List<class_2561> siblings = new ArrayList<>();

	class_5250(String content) { this.content = content; }

	public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }

	public class_5250 append(String literal) { return method_10852(class_2561.method_43470(literal)); }

	public class_5250 method_10862(class_2583 s) { style = s; return this; }

	public class_5250 method_27694(UnaryOperator<class_2583> f) { style = f.apply(style); return this; }

	public class_5250 method_54663(int rgb) { style = style.method_36139(rgb); return this; }

	@Override
	public class_2583 method_10866() { return style; }

	@Override
	public List<class_2561> method_10855() { return siblings; }

	@Override
	public class_5250 method_27662() { return new class_5250(content); }

	@Override
	public String getString() {
		StringBuilder sb = new StringBuilder(content);
		for (class_2561 s : siblings) sb.append(s.getString());
		return sb.toString();
	}

	@Override
	public class_5481 asOrderedText() {
		return visitor -> visit(visitor, class_2583.field_24360, new int[1]);
	}

	private boolean visit(CharacterVisitor visitor, class_2583 parent, int[] index) {
		class_2583 start = style.withParent(parent);
		class_2583 cur = start;
		for (int i = 0; i < content.length(); ) {
			int cp = content.codePointAt(i);
			i += Character.charCount(cp);
			if (cp == '§' && i < content.length()) {
				class_2583 next = class_2583.legacy(cur, start, content.charAt(i));
				if (next != null) { cur = next; i++; continue; }
			}
			if (!visitor.accept(index[0]++, cur, cp)) return false;
		}
		for (class_2561 s : siblings) {
			if (!((class_5250) s).visit(visitor, start, index)) return false;
		}
		return true;
	}

	/**
	 * Gives the plain string here, unlike Minecraft, whose toString is a debug form naming the
	 * content, style and siblings.
	 */
	@Override
	public String toString() { return getString(); }
}
