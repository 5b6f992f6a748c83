// Stand-in for Minecraft's TextFieldWidget (class_342): editable text with max length, placeholder and change listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends ClickableWidget {
	private final class_327 renderer;
	private String text = "";
	private int maxLength = 32;
	private boolean drawsBackground = true;
	private class_2561 placeholder;
	private Consumer<String> listener;

	public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 narration) {
		super(x, y, width, height);
		this.renderer = renderer;
	}

	public void method_1858(boolean drawsBackground) { this.drawsBackground = drawsBackground; }

	public void method_1880(int maxLength) {
		this.maxLength = maxLength;
		if (text.length() > maxLength) method_1852(text);
	}

	public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

	public void method_1863(Consumer<String> listener) { this.listener = listener; }

	public String method_1882() { return text; }

	public void method_1852(String value) {
		String next = value.length() > maxLength ? value.substring(0, maxLength) : value;
		if (next.equals(text)) return;
		text = next;
		if (listener != null) listener.accept(text);
	}

	@Override
	void render(class_332 context) {
		int tx = x, ty = y;
		if (drawsBackground) {
			context.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
			context.method_25294(x, y, x + width, y + height, 0xFF000000);
			tx += 4;
			ty += (height - 8) / 2;
		}
		if (text.isEmpty() && placeholder != null) context.method_51439(renderer, placeholder, tx, ty, 0xFF707070, true);
		else context.method_51433(renderer, text, tx, ty, 0xFFE0E0E0, true);
	}

	/**
	 * Only Backspace, removing the last codepoint, is handled in this stub, unlike Minecraft,
	 * whose field also moves a cursor and handles selection, Delete and clipboard keys.
	 */
	@Override
	boolean keyPressed(class_11908 input) {
		if (input.key() != class_11908.BACKSPACE || text.isEmpty()) return false;
		method_1852(text.substring(0, text.offsetByCodePoints(text.length(), -1)));
		return true;
	}

	@Override
	boolean charTyped(int codepoint) {
		if (codepoint < 32 || codepoint == 127 || codepoint == '§') return false;
		if (text.length() < maxLength) method_1852(text + Character.toString(codepoint));
		return true;
	}
}
