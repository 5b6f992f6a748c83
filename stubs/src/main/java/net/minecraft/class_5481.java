// Stand-in for Minecraft's OrderedText (class_5481): a sequence of styled codepoints, visited in order.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
	boolean accept(CharacterVisitor visitor);
}
