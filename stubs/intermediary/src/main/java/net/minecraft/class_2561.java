package net.minecraft;

// Stand-in for Minecraft's text, under intermediary names.
public interface class_2561 {
    /** A literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** The plain text of this text and all that was appended to it. */
    String getString();
}
