// Stand-in for Minecraft's ClickableWidget: position, size, visibility and focus of a widget.
package net.minecraft;

public abstract class ClickableWidget {
	public boolean field_22764 = true;
	protected int x, y, width, height;
	private boolean focused;

	/**
	 * Takes no message text, unlike the constructor of Minecraft's ClickableWidget.
	 */
	protected ClickableWidget(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void method_46419(int y) { this.y = y; }

	public boolean method_25370() { return focused; }

	public void setFocused(boolean focused) { this.focused = focused; }

	boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; }

	abstract void render(class_332 context);

	void onClick() {}

	boolean keyPressed(class_11908 input) { return false; }

	boolean charTyped(int codepoint) { return false; }
}
