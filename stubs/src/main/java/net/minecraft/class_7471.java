// Stand-in for Minecraft's SignedMessage (class_7471): the stand-in server sends unsigned chat, so none exists.
package net.minecraft;

public class class_7471 {
	private class_7471() {}
}
