package net.minecraft.client.main;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.client.World;

import java.util.LinkedHashMap;
import java.util.Map;

// Stand-in for the game's launcher, under intermediary names (ClientHost says what it does):
//   java net.minecraft.client.main.Main --gameDir DIR Name Name@team ...
public final class Main extends ClientHost<FabricClientCommandSource> {
    private final class_310 client = new class_310();
    private final FabricClientCommandSource source = new FabricClientCommandSource();

    private Main(String[] args) {
        super(args);
    }

    public static void main(String[] args) throws Exception {
        new Main(args).start();
    }

    @Override
    void joinWorld() {
        // Teams are built here from the launch arguments, unlike the game, whose client gets its
        // teams from the server.
        World world = new World();
        class_269 scoreboard = world.method_8428();
        for (Player player : players) {
            world.method_18456().add(new class_742(player.name()));
            if (player.team() == null) continue;
            class_268 team = scoreboard.method_1153(player.team());
            scoreboard.method_1172(player.name(), team != null ? team : scoreboard.method_1171(player.team()));
        }
        client.setLevel(world);
    }

    @Override
    void leaveWorld() {
        client.setLevel(null);
    }

    @Override
    void registerCommands() {
        // Listeners get null as the registry access, where Fabric API hands them the game's
        // command registry access.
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
        client.field_1705.method_1743().method_1812(class_2561.method_43470(line));
    }

    @Override
    Map<String, String> nametags() {
        Map<String, String> nametags = new LinkedHashMap<>();
        if (client.field_1687 == null) return nametags;
        class_269 scoreboard = client.field_1687.method_8428();
        for (class_742 player : client.field_1687.method_18456()) {
            String name = player.method_5477().getString();
            class_268 team = scoreboard.method_1164(name);
            nametags.put(name, team == null ? nametag(name, null, "")
                    : nametag(name, team.method_1197(), team.getPlayerPrefix().getString()));
        }
        return nametags;
    }
}
