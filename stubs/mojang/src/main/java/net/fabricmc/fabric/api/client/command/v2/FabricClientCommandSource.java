package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

// Stand-in for Fabric API's client command source, under Mojang's names: feedback goes to the chat.
public final class FabricClientCommandSource {
    public void sendFeedback(Component message) {
        Minecraft.getInstance().gui.getChat().addClientSystemMessage(message);
    }
}
