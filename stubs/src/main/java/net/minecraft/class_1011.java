// Stand-in for Minecraft's NativeImage (class_1011): an ARGB image, read from PNG with ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
	private final BufferedImage image;

	/**
	 * useStb is ignored.
	 */
	public class_1011(int width, int height, boolean useStb) {
		this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}

	private class_1011(BufferedImage image) { this.image = image; }

	public static class_1011 method_49277(byte[] png) throws IOException {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		if (img == null) throw new IOException("Bad PNG");
		return new class_1011(img);
	}

	public int method_4307() { return image.getWidth(); }

	public int method_4323() { return image.getHeight(); }

	public int method_61940(int x, int y) { return image.getRGB(x, y); }

	public void method_61941(int x, int y, int argb) { image.setRGB(x, y, argb); }

	/**
	 * Does nothing here, while Minecraft's NativeImage frees its native pixel memory on close.
	 */
	@Override
	public void close() {}
}
