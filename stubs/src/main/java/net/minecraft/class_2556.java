// Stand-in for Minecraft's MessageType (class_2556) and its Parameters (class_7602) of a received chat message.
package net.minecraft;

public class class_2556 {
	public record class_7602(class_2561 name) {}
}
