/*
 * Only client entrypoints run here; Fabric Loader also runs main entrypoints first.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Stand-in for Fabric Loader: finds every fabric.mod.json on the class path, knows the mods' ids, and creates and
// calls each mod's client entrypoint, as the loader does when the game starts.
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Set<String> modIds = new HashSet<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Null until launchClient runs, whereas Fabric Loader's instance is always available.
     */
    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /**
     * Knows only ids from fabric.mod.json files, not built-in ones like minecraft or java.
     */
    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }

    /** Called by the client stand-in at start. */
    public static void launchClient(Path gameDir) throws IOException, ReflectiveOperationException {
        instance = new FabricLoader(gameDir);
        List<String> entrypoints = new ArrayList<>();
        Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            JsonObject mod = readJson(files.nextElement());
            instance.modIds.add(mod.get("id").getAsString());
            JsonObject declared = mod.getAsJsonObject("entrypoints");
            if (declared == null || !declared.has("client")) continue;
            for (JsonElement entrypoint : declared.getAsJsonArray("client")) entrypoints.add(entrypoint.getAsString());
        }
        for (String className : entrypoints) {
            Object entrypoint = Class.forName(className).getDeclaredConstructor().newInstance();
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
    }

    private static JsonObject readJson(URL file) throws IOException {
        try (InputStream stream = file.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
