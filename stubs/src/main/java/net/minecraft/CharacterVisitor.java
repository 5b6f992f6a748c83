// Stand-in for Minecraft's CharacterVisitor: receives one styled codepoint of an OrderedText.
package net.minecraft;

@FunctionalInterface
public interface CharacterVisitor {
	boolean accept(int index, class_2583 style, int codePoint);
}
