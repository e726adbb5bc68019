package net.minecraft.client;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.scores.Scoreboard;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the world the client is in, under Mojang's names: its players and its scoreboard.
public final class World {
    private final Scoreboard scoreboard = new Scoreboard();
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }
}
