// Stand-in for Fabric API's ClientPlayNetworking: global payload receivers, and sending through the registered
// codecs (a sent payload is printed as "[server <channel>] <bytes>", non-printables as \xNN).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import standin.game.Game;

public final class ClientPlayNetworking {
	private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

	private ClientPlayNetworking() {}

	/**
	 * No check is made here that the type has a registered S2C codec, while Fabric throws when
	 * none is registered.
	 */
	public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
	}

	public static boolean canSend(class_8710.class_9154<?> type) {
		class_634 handler = class_310.method_1551().method_1562();
		return handler != null && handler.channels.contains(type.comp_2242());
	}

	public static void send(class_8710 payload) {
		if (class_310.method_1551().method_1562() == null) throw new IllegalStateException("Cannot send packets when not in game!");
		class_2960 id = payload.method_56479().comp_2242();
		class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().get(id);
		if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered for sending");
		class_9129 buf = new class_9129();
		codec.encode(buf, payload);
		Game.print("[server " + id + "] " + Game.escape(buf.written()));
	}

	/** A payload from the server: decoded with the registered S2C codec and handed to its receiver. */
	@SuppressWarnings("unchecked")
	public static void receive(class_2960 id, byte[] data) {
		class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playS2C().get(id);
		PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
		if (codec == null || handler == null) {
			Game.print("[game] no receiver for " + id);
			return;
		}
		class_310 client = class_310.method_1551();
		handler.receive(codec.decode(new class_9129(data)), () -> client);
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends class_8710> {
		void receive(T payload, Context context);
	}

	/**
	 * Only client() is offered here, while Fabric's Context also gives the player and a response
	 * sender.
	 */
	@FunctionalInterface
	public interface Context {
		class_310 client();
	}
}
