package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

// Stand-in for Fabric API's event that hands the client command dispatcher to the mods, under intermediary names.
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>();

    /** registryAccess stands for the game's registries, which the stand-in host does not have. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
