// Stand-in for Fabric API's ClientCommandRegistrationCallback: where mods register client commands.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
	Event<ClientCommandRegistrationCallback> EVENT = Event.create(ls -> (dispatcher, access) -> {
		for (ClientCommandRegistrationCallback l : ls) l.register(dispatcher, access);
	});

	/** registryAccess stands for the game's CommandRegistryAccess, which no stand-in command needs. */
	void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
