package net.minecraft.world.scores;

// Stand-in for Minecraft's team colours, under Mojang's names: the colours of the tiers.
public enum TeamColor {
    DARK_RED, GOLD, AQUA, GREEN, GRAY
}
