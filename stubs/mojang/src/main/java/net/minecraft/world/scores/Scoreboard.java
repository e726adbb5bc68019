package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for Minecraft's scoreboard teams, under Mojang's names. A player is on at most one team: adding it to
// another moves it, removing it from a team it is not on throws, a taken team name throws, and removing a team
// frees its players.
public final class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named " + name + " already exists");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam current = getPlayersTeam(player);
        if (current == team) return false;
        if (current != null) removePlayerFromTeam(player, current);
        teamsByPlayer.put(player, team);
        team.getPlayers().add(player);
        return true;
    }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (getPlayersTeam(player) != team) {
            throw new IllegalStateException(player + " is not on team " + team.getName());
        }
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }

    public void removePlayerTeam(PlayerTeam team) {
        for (String player : List.copyOf(team.getPlayers())) removePlayerFromTeam(player, team);
        teams.remove(team.getName());
    }
}
