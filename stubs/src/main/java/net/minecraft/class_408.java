// Stand-in for Minecraft's ChatScreen (class_408): the chat input field and its command suggestor.
package net.minecraft;

public class class_408 extends class_437 {
	protected class_342 field_2382;
	class_4717 field_21616;
	private final String initial;

	public class_408(String text) {
		super(class_2561.method_43470("Chat screen"));
		this.initial = text;
	}

	@Override
	protected void method_25426() {
		field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43470("chat"));
		field_2382.method_1858(false);
		field_2382.method_1880(256);
		field_2382.method_1852(initial);
		method_37063(field_2382);
		setFocused(field_2382);
		field_21616 = new class_4717(field_2382);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
		super.method_25394(context, mouseX, mouseY, delta);
	}
}
