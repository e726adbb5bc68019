package net.minecraft.client;

// Stand-in for the heads-up display, under intermediary names: it holds the chat.
public final class Hud {
    private final Chat chat = new Chat();

    /** The chat. */
    public Chat method_1743() {
        return chat;
    }
}
