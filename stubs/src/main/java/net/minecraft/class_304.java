// Stand-in for Minecraft's KeyBinding (class_304) and its Category (class_11900): counts presses of its key.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
	private static final List<class_304> ALL = new CopyOnWriteArrayList<>();
	private final int code;
	private int timesPressed;

	public class_304(String translationKey, int code, class_11900 category) {
		this.code = code;
		ALL.add(this);
	}

	/** wasPressed: consumes one press. */
	public boolean method_1436() {
		if (timesPressed == 0) return false;
		timesPressed--;
		return true;
	}

	public boolean method_1417(class_11908 input) { return input.key() == code; }

	/** onKeyPressed: every binding of that key counts a press. */
	public static void press(int code) {
		for (class_304 k : ALL) if (k.code == code) k.timesPressed++;
	}

	public record class_11900() {
		public static class_11900 method_74698(class_2960 id) { return new class_11900(); }
	}
}
