// Stand-in for Minecraft's MultiplayerScreen (class_500): closing goes back to its parent.
package net.minecraft;

public class class_500 extends class_437 {
	private final class_437 parent;

	public class_500(class_437 parent) {
		super(class_2561.method_43470("Play Multiplayer"));
		this.parent = parent;
	}

	@Override
	public void method_25419() { field_22787.method_1507(parent); }
}
