package net.minecraft.network.chat;

// Stand-in for Minecraft's text, under Mojang's names.
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this text and all that was appended to it. */
    String getString();
}
