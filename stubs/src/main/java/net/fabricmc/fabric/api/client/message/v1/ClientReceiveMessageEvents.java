// Stand-in for Fabric API's ClientReceiveMessageEvents: ALLOW_CHAT and MODIFY_GAME for received messages.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.MessageType;
import net.minecraft.class_2561;
import net.minecraft.SignedMessage;

public final class ClientReceiveMessageEvents {
	public static final Event<AllowChat> ALLOW_CHAT = Event.create(ls -> (message, signed, sender, params, time) -> {
		for (AllowChat l : ls) if (!l.allowReceiveChatMessage(message, signed, sender, params, time)) return false;
		return true;
	});
	public static final Event<ModifyGame> MODIFY_GAME = Event.create(ls -> (message, overlay) -> {
		for (ModifyGame l : ls) message = l.modifyReceivedGameMessage(message, overlay);
		return message;
	});

	private ClientReceiveMessageEvents() {}

	@FunctionalInterface
	public interface AllowChat {
		boolean allowReceiveChatMessage(class_2561 message, SignedMessage signedMessage, GameProfile sender,
				MessageType.Parameters params, Instant receptionTimestamp);
	}

	@FunctionalInterface
	public interface ModifyGame {
		class_2561 modifyReceivedGameMessage(class_2561 message, boolean overlay);
	}
}
