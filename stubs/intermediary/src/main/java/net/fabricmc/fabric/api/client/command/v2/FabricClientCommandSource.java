package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;

// Stand-in for Fabric API's client command source, under intermediary names: feedback goes to the chat.
public final class FabricClientCommandSource {
    public void sendFeedback(class_2561 message) {
        getClient().field_1705.method_1743().method_1812(message);
    }

    public class_310 getClient() {
        return class_310.method_1551();
    }
}
