// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each play payload channel, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
	private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>(), S2C = new PayloadTypeRegistry<>();
	private final Map<class_2960, class_9139<? super B, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

	public static PayloadTypeRegistry<class_9129> playC2S() { return C2S; }

	public static PayloadTypeRegistry<class_9129> playS2C() { return S2C; }

	/**
	 * Returns nothing here, while Fabric's register returns the registered payload type.
	 */
	public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
		if (codecs.putIfAbsent(id.comp_2242(), codec) != null) throw new IllegalArgumentException("Packet type " + id + " is already registered!");
	}

	@SuppressWarnings("unchecked")
	public class_9139<B, class_8710> get(class_2960 id) { return (class_9139<B, class_8710>) codecs.get(id); }
}
