package net.minecraft.world.scores;

// Stand-in for Minecraft's team rules, under Mojang's names.
public final class Team {
    private Team() {
    }

    public enum Visibility {
        ALWAYS
    }
}
