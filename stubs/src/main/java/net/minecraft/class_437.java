// Stand-in for Minecraft's Screen (class_437): size, text renderer, child widgets with focus, and the
// init/render/tick/mouse/scroll/key/char/close hooks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
	protected final class_2561 title;
	protected class_310 field_22787;
	public int field_22789;
	public int field_22790;
	protected class_327 field_22793;
	private final List<ClickableWidget> children = new ArrayList<>();
	private ClickableWidget focused;

	protected class_437(class_2561 title) { this.title = title; }

	/** init(client, width, height): what the client calls when the screen is shown. */
	public final void init(class_310 client, int width, int height) {
		this.field_22787 = client;
		this.field_22793 = client.field_1772;
		this.field_22789 = width;
		this.field_22790 = height;
		method_41843();
	}

	protected void method_25426() {}

	protected final void method_41843() {
		children.clear();
		focused = null;
		method_25426();
	}

	protected <T extends ClickableWidget> T method_37063(T widget) {
		children.add(widget);
		return widget;
	}

	public ClickableWidget method_25399() { return focused; }

	/** setFocused. */
	public void setFocused(ClickableWidget widget) {
		if (focused != null) focused.setFocused(false);
		focused = widget;
		if (widget != null) widget.setFocused(true);
	}

	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		for (ClickableWidget w : children) if (w.field_22764) w.render(context);
	}

	public void method_25393() {}

	public boolean method_25402(class_11909 click, boolean doubled) {
		for (int i = children.size() - 1; i >= 0; i--) {
			ClickableWidget w = children.get(i);
			if (w.field_22764 && w.contains(click.comp_4798(), click.comp_4799())) {
				setFocused(w);
				w.onClick();
				return true;
			}
		}
		setFocused(null);
		return false;
	}

	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { return false; }

	/** keyPressed: Escape closes the screen, other keys go to the focused widget. */
	public boolean method_25404(class_11908 input) {
		// Escape closes the screen here even when method_25421 returns false, unlike Minecraft,
		// which closes only if it returns true and also moves focus with Tab.
		if (input.key() == class_11908.ESCAPE) {
			method_25419();
			return true;
		}
		return focused != null && focused.keyPressed(input);
	}

	/** charTyped: to the focused widget. */
	public boolean charTyped(int codepoint) { return focused != null && focused.charTyped(codepoint); }

	public boolean method_25421() { return true; }

	public void method_25419() { field_22787.method_1507(null); }
}
