/*
 * Checks EmojiRegistry's alias replacement, which ignores case and leaves unknown aliases as
 * written, and its first-match search.
 */
package net.prisato.wkgmod.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EmojiRegistryTest {
	@Test
	void aliasesBecomeEmojisAndUnknownOnesStay() {
		assertEquals("hi \uD83D\uDE42 \uD83D\uDE42 :nope: :f:",
				EmojiRegistry.convertAliasesToUnicode("hi :smile: :SMILE: :nope: :press_f:"));
		EmojiRegistry.EmojiMatch m = EmojiRegistry.findFirstEmoji("a :joy: \uD83D\uDE42");
		// ":joy: starts at index 2 and spans 5 characters.
		assertEquals("joy 2 5", m.emoji.id() + " " + m.index + " " + m.length);
	}
}
