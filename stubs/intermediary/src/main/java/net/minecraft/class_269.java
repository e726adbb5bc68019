package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for Minecraft's scoreboard teams, under intermediary names. A player is on at most one team: adding it to
// another moves it, removing it from a team it is not on throws, a taken team name throws, and removing a team
// frees its players.
public final class class_269 {
    private final Map<String, class_268> teams = new HashMap<>();
    private final Map<String, class_268> teamsByPlayer = new HashMap<>();

    /** The team with this name. */
    public class_268 method_1153(String name) {
        return teams.get(name);
    }

    /** The team this player is on. */
    public class_268 method_1164(String player) {
        return teamsByPlayer.get(player);
    }

    /** Adds a team. */
    public class_268 method_1171(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named " + name + " already exists");
        class_268 team = new class_268(name);
        teams.put(name, team);
        return team;
    }

    /** Puts a player on a team. */
    public boolean method_1172(String player, class_268 team) {
        class_268 current = method_1164(player);
        if (current == team) return false;
        if (current != null) method_1157(player, current);
        teamsByPlayer.put(player, team);
        team.method_1204().add(player);
        return true;
    }

    /** Takes a player off a team. */
    public void method_1157(String player, class_268 team) {
        if (method_1164(player) != team) {
            throw new IllegalStateException(player + " is not on team " + team.method_1197());
        }
        teamsByPlayer.remove(player);
        team.method_1204().remove(player);
    }

    /** Removes a team. */
    public void method_1191(class_268 team) {
        for (String player : List.copyOf(team.method_1204())) method_1157(player, team);
        teams.remove(team.method_1197());
    }
}
