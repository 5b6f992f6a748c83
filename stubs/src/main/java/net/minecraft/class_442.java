// Stand-in for Minecraft's TitleScreen (class_442).
package net.minecraft;

public class class_442 extends class_437 {
	public class_442() { super(class_2561.method_43470("Minecraft")); }

	/**
	 * The title is drawn as text here, not as Minecraft's logo texture.
	 */
	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_51439(field_22793, title, (field_22789 - field_22793.method_27525(title)) / 2, 40, 0xFFFFFFFF, true);
		super.method_25394(context, mouseX, mouseY, delta);
	}
}
