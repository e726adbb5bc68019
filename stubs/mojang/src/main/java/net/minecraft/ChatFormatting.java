package net.minecraft;

// Stand-in for Minecraft's text colours and formats, under Mojang's names.
public enum ChatFormatting {
    DARK_RED, GOLD, AQUA, GREEN, GRAY, RED, YELLOW, WHITE, BOLD, DARK_GRAY, LIGHT_PURPLE, BLUE
}
