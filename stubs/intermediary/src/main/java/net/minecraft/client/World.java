package net.minecraft.client;

import net.minecraft.class_269;
import net.minecraft.class_742;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the world the client is in, under intermediary names: its players and its scoreboard.
public final class World {
    private final class_269 scoreboard = new class_269();
    private final List<class_742> players = new ArrayList<>();

    /** Its scoreboard. */
    public class_269 method_8428() {
        return scoreboard;
    }

    /** Its players. */
    public List<class_742> method_18456() {
        return players;
    }
}
