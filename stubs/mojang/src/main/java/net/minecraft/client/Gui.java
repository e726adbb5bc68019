package net.minecraft.client;

// Stand-in for the on-screen interface, under Mojang's names: its chat, reached directly or through the HUD.
public final class Gui {
    public final Hud hud = new Hud();

    public Chat getChat() {
        return hud.getChat();
    }
}
