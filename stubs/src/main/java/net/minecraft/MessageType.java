// Stand-in for Minecraft's MessageType and its Parameters of a received chat message.
package net.minecraft;

public class MessageType {
	public record Parameters() {}
}
