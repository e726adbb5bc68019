package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.loader.api.FabricLoader;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Stand-in for the game's client, the part both namings share. Arguments: --gameDir DIR and player names, each Name
// or Name@team (the team the server has put that player on); the first is the player at this client. It starts the
// loader, joins a world holding the players, registers the client commands, then ticks 20 times a second on one
// client thread and runs each typed line there: a line starting with / goes through the client dispatcher, any other
// is the player's chat message. Chat lines print as plain text, and a line prints whenever a player's team or
// nametag changes. The end of input leaves the world (one tick with no world) and exits.
abstract class ClientHost<S> {
    record Player(String name, String team) {
    }

    final CommandDispatcher<S> dispatcher = new CommandDispatcher<>();
    final List<Player> players = new ArrayList<>();
    private final Path gameDir;
    private final ScheduledExecutorService clientThread = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, String> shownNametags = new HashMap<>();

    ClientHost(String[] args) {
        Path dir = Path.of(".");
        for (int i = 0; i < args.length; i++) {
            if ("--gameDir".equals(args[i]) && i + 1 < args.length) {
                dir = Path.of(args[++i]);
                continue;
            }
            String[] parts = args[i].split("@", 2);
            players.add(new Player(parts[0], parts.length > 1 ? parts[1] : null));
        }
        this.gameDir = dir;
    }

    /** Joins a new world holding the players, each on the team the server gave it. */
    abstract void joinWorld();

    abstract void leaveWorld();

    /** Fires the client command registration event with the dispatcher. */
    abstract void registerCommands();

    /** Fires the end-of-tick event. */
    abstract void tick();

    abstract S commandSource();

    abstract void chat(String line);

    /** Each player in the world, in order, with the line that nametag() makes of its team and nametag. */
    abstract Map<String, String> nametags();

    static String nametag(String player, String team, String prefix) {
        return "[Nametag] " + player + " (" + (team == null ? "no team" : team) + "): " + prefix + player;
    }

    final void start() throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        FabricLoader.launchClient(gameDir);
        joinWorld();
        registerCommands();
        printNametagChanges();
        ScheduledFuture<?> ticking = clientThread.scheduleAtFixedRate(
                () -> onClientThread(this::tick), 0, 50, TimeUnit.MILLISECONDS);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String typed = line;
            clientThread.execute(() -> onClientThread(() -> type(typed)));
        }
        ticking.cancel(false);
        clientThread.submit(() -> onClientThread(() -> {
            leaveWorld();
            tick();
        })).get();
        System.exit(0);
    }

    private void type(String line) {
        if (!line.startsWith("/")) {
            chat("<" + (players.isEmpty() ? "Player" : players.get(0).name()) + "> " + line);
            return;
        }
        try {
            dispatcher.execute(line.substring(1), commandSource());
        } catch (CommandSyntaxException exception) {
            chat(exception.getMessage());
        }
    }

    private void onClientThread(Runnable task) {
        try {
            task.run();
            printNametagChanges();
        } catch (RuntimeException exception) {
            // An error on the client thread crashes the game.
            exception.printStackTrace();
            System.exit(1);
        }
    }

    private void printNametagChanges() {
        nametags().forEach((player, nametag) -> {
            if (!nametag.equals(shownNametags.put(player, nametag))) System.out.println(nametag);
        });
    }
}
