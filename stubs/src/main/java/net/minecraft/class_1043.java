// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): a texture made from an image.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {
	public class_1043(Supplier<String> name, class_1011 image) {}
}
