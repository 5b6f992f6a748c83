// Stand-in for Minecraft's SignedMessage: the stand-in server sends unsigned chat, so none exists.
package net.minecraft;

public class SignedMessage {
	private SignedMessage() {}
}
