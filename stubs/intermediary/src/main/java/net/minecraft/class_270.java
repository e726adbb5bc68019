package net.minecraft;

// Stand-in for Minecraft's team rules, under intermediary names.
public final class class_270 {
    private class_270() {
    }

    /** Nametag visibility; field_1442 is ALWAYS. */
    public enum class_272 {
        field_1442
    }
}
