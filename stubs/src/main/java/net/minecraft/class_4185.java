// Stand-in for Minecraft's ButtonWidget (class_4185): a labelled button built with a builder; a click runs its action.
package net.minecraft;

public class class_4185 extends ClickableWidget {
	private final class_2561 message;
	private final PressAction action;

	private class_4185(int x, int y, int w, int h, class_2561 message, PressAction action) {
		super(x, y, w, h);
		this.message = message;
		this.action = action;
	}

	public static Builder method_46430(class_2561 message, PressAction action) { return new Builder(message, action); }

	/**
	 * A flat grey fill stands in for the button sprite in this stub, unlike Minecraft, which draws
	 * the button texture.
	 */
	@Override
	void render(class_332 context) {
		class_327 r = class_310.method_1551().field_1772;
		context.method_25294(x, y, x + width, y + height, 0xFF404040);
		context.method_51439(r, message, x + (width - r.method_27525(message)) / 2, y + (height - 8) / 2, 0xFFFFFFFF, true);
	}

	@Override
	void onClick() { action.onPress(this); }

	public interface PressAction {
		void onPress(class_4185 button);
	}

	public static class Builder {
		private final class_2561 message;
		private final PressAction action;
		private int x, y, w = 150, h = 20;

		Builder(class_2561 message, PressAction action) {
			this.message = message;
			this.action = action;
		}

		public Builder method_46434(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			return this;
		}

		public class_4185 method_46431() { return new class_4185(x, y, w, h, message, action); }
	}
}
