// Stand-in for Minecraft's ChatInputSuggestor (class_4717): its suggestion window is open while a command is typed.
package net.minecraft;

public class class_4717 {
	private final class_342 field;

	class_4717(class_342 field) { this.field = field; }

	public boolean method_53867() { return field.method_1882().startsWith("/"); }
}
