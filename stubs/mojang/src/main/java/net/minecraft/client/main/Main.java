package net.minecraft.client.main;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.World;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

// Stand-in for the game's launcher, under Mojang's names (ClientHost says what it does):
//   java net.minecraft.client.main.Main --gameDir DIR Name Name@team ...
public final class Main extends ClientHost<FabricClientCommandSource> {
    private final Minecraft client = new Minecraft();
    private final FabricClientCommandSource source = new FabricClientCommandSource();

    private Main(String[] args) {
        super(args);
    }

    public static void main(String[] args) throws Exception {
        new Main(args).start();
    }

    @Override
    void joinWorld() {
        // Teams come from the launch arguments here, unlike the game, whose client receives its
        // teams from the server.
        World world = new World();
        Scoreboard scoreboard = world.getScoreboard();
        for (Player player : players) {
            world.players().add(new AbstractClientPlayer(player.name()));
            if (player.team() == null) continue;
            PlayerTeam team = scoreboard.getPlayerTeam(player.team());
            scoreboard.addPlayerToTeam(player.name(), team != null ? team : scoreboard.addPlayerTeam(player.team()));
        }
        client.setLevel(world);
    }

    @Override
    void leaveWorld() {
        client.setLevel(null);
    }

    @Override
    void registerCommands() {
        // Listeners get null as the registry access, where Fabric API passes the game's command
        // registry access.
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(listener -> listener.register(dispatcher, null));
    }

    @Override
    void tick() {
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
    }

    @Override
    FabricClientCommandSource commandSource() {
        return source;
    }

    @Override
    void chat(String line) {
        client.gui.getChat().addClientSystemMessage(Component.literal(line));
    }

    @Override
    Map<String, String> nametags() {
        Map<String, String> nametags = new LinkedHashMap<>();
        if (client.level == null) return nametags;
        Scoreboard scoreboard = client.level.getScoreboard();
        for (AbstractClientPlayer player : client.level.players()) {
            String name = player.getName().getString();
            PlayerTeam team = scoreboard.getPlayersTeam(name);
            nametags.put(name, team == null ? nametag(name, null, "")
                    : nametag(name, team.getName(), team.getPlayerPrefix().getString()));
        }
        return nametags;
    }
}
