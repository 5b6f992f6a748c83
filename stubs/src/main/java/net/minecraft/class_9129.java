// Stand-in for Minecraft's RegistryByteBuf (class_9129): a growable byte buffer with read and write positions.
package net.minecraft;

import java.util.Arrays;

public class class_9129 {
	private byte[] data;
	private int reader, writer;

	/**
	 * Built from bytes alone here, unlike Minecraft's, which wraps a Netty buffer and carries a
	 * registry manager.
	 */
	public class_9129() { this(new byte[0]); }

	public class_9129(byte[] bytes) {
		data = bytes.clone();
		writer = bytes.length;
	}

	public byte readByte() {
		if (reader >= writer) throw new IndexOutOfBoundsException("readerIndex(" + reader + ") + length(1) exceeds writerIndex(" + writer + ")");
		return data[reader++];
	}

	public int readableBytes() { return writer - reader; }

	public class_9129 method_52997(int value) { return method_52983(new byte[]{(byte) value}); }

	public class_9129 method_52983(byte[] bytes) {
		if (writer + bytes.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writer + bytes.length));
		System.arraycopy(bytes, 0, data, writer, bytes.length);
		writer += bytes.length;
		return this;
	}

	public class_9129 method_52979(byte[] target) {
		if (reader + target.length > writer) throw new IndexOutOfBoundsException("not enough readable bytes");
		System.arraycopy(data, reader, target, 0, target.length);
		reader += target.length;
		return this;
	}

	public byte[] written() { return Arrays.copyOf(data, writer); }
}
