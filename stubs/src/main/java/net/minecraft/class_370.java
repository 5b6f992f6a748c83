// Stand-in for Minecraft's SystemToast (class_370): a toast of a type, printed as "[toast] title | text".
package net.minecraft;

public class class_370 {
	public static void method_27024(ToastManager manager, class_9037 type, class_2561 title, class_2561 description) {
		manager.show(title, description);
	}

	public static void method_1990(ToastManager manager, class_9037 type, class_2561 title, class_2561 description) {
		manager.show(title, description);
	}

	public static class class_9037 {
		public class_9037(long displayDuration) {}
	}
}
