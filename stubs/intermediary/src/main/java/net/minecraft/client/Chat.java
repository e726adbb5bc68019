package net.minecraft.client;

import net.minecraft.class_2561;

// Stand-in for the chat on screen, under intermediary names: each line prints as plain text.
public final class Chat {
    /** Adds a line. */
    public void method_1812(class_2561 text) {
        System.out.println(text.getString());
    }
}
