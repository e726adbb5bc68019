package net.minecraft.client;

// Stand-in for the heads-up display, under Mojang's names: it holds the chat.
public final class Hud {
    private final Chat chat = new Chat();

    public Chat getChat() {
        return chat;
    }
}
