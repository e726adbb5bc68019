package net.minecraft.client;

import net.minecraft.network.chat.Component;

// Stand-in for the chat on screen, under Mojang's names: each line prints as plain text.
public final class Chat {
    public void addClientSystemMessage(Component text) {
        System.out.println(text.getString());
    }
}
