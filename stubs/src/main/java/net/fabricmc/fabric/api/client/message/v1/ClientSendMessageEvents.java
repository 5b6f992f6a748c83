// Stand-in for Fabric API's ClientSendMessageEvents: ALLOW_CHAT and ALLOW_COMMAND may stop what the player sends.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
	public static final Event<AllowChat> ALLOW_CHAT = Event.create(ls -> message -> {
		for (AllowChat l : ls) if (!l.allowSendChatMessage(message)) return false;
		return true;
	});
	public static final Event<AllowCommand> ALLOW_COMMAND = Event.create(ls -> command -> {
		for (AllowCommand l : ls) if (!l.allowSendCommandMessage(command)) return false;
		return true;
	});

	private ClientSendMessageEvents() {}

	@FunctionalInterface
	public interface AllowChat {
		boolean allowSendChatMessage(String message);
	}

	@FunctionalInterface
	public interface AllowCommand {
		boolean allowSendCommandMessage(String command);
	}
}
