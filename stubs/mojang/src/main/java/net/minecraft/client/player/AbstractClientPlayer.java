package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

// Stand-in for a player that the client sees, under Mojang's names.
public final class AbstractClientPlayer {
    private final Component name;

    /**
     * Minecraft's AbstractClientPlayer is abstract and built from a level and a profile; this one
     * is final and built from a name alone.
     */
    public AbstractClientPlayer(String name) {
        this.name = Component.literal(name);
    }

    public Component getName() {
        return name;
    }
}
