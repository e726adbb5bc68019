/*
 * With no scoreboard here, its setters only store values, where Minecraft's also tell the team's
 * scoreboard of the change.
 */
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;

// Stand-in for a scoreboard team, under Mojang's names: its players and what it shows on their nametags.
public final class PlayerTeam {
    private final String name;
    private final Collection<String> players = new LinkedHashSet<>();
    private Component playerPrefix = Component.literal("");
    private ChatFormatting color;
    private Optional<TeamColor> teamColor = Optional.empty();
    private Team.Visibility nameTagVisibility = Team.Visibility.ALWAYS;

    PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getPlayers() {
        return players;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    public void setPlayerPrefix(Component playerPrefix) {
        this.playerPrefix = playerPrefix;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    public void setColor(Optional<TeamColor> teamColor) {
        this.teamColor = teamColor;
    }

    public void setNameTagVisibility(Team.Visibility nameTagVisibility) {
        this.nameTagVisibility = nameTagVisibility;
    }
}
