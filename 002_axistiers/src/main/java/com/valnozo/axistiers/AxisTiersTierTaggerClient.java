/*
 * Fetches a player-rankings JSON over HTTP and shows each listed player's tier as a nametag prefix
 * by moving them into client-side scoreboard teams. At startup the config and the last saved
 * response are loaded, then commands and a tick hook are registered. Each in-world tick, when
 * enabled, may start one asynchronous fetch, whose callback thread replaces `players`, rebuilds
 * `displayCache` and saves the body to disk. The same tick then calls `applyTierTeams`, which puts
 * every online player with a display entry into an `att_`-prefixed team and records any server
 * team they leave in `originalTeams` so it can be restored. Commands edit `config`, save it, and
 * either rebuild `displayCache` or reset the fetch schedule.
 */
package com.valnozo.axistiers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

public final class AxisTiersTierTaggerClient implements ClientModInitializer {
    /**
     * Any team whose name starts with this prefix is treated as one this code manages: it may be
     * left, emptied or deleted freely. Teams without it are saved in `originalTeams` before a
     * player is moved out of them.
     */
    private static final String TEAM_PREFIX = "att_";
    private static final String DEFAULT_API_URL = "https://rankings.example/api/rankings/overall";
    /**
     * Applies to both the fetched body and the disk cache. A longer text is rejected as a whole,
     * not truncated.
     */
    private static final int MAX_RESPONSE_CHARS = 2_000_000;
    /**
     * Backoff starts here and `failFetch` doubles it on each failure: 15s, 30s, 60s, 120s, 240s,
     * then the 300s cap set by `MAX_RETRY_MS`.
     */
    private static final long MIN_RETRY_MS = 15_000L;
    private static final long MAX_RETRY_MS = 300_000L;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Order in which `runSearch` lists a player's modes. The entries match the values
     * `normalizeMode` returns.
     */
    private static final List<String> DISPLAY_MODE_ORDER = List.of(
            "crystal", "mace", "sword", "nethpot", "diapot", "uhc", "axe", "smp", "diasmp", "spearmace", "cart"
    );
    /**
     * Best tier first. `tierRank` uses the index, so HT1 ranks 0 and LT5 ranks 9. `normalizeTier`
     * also uses this list as the set of accepted tiers.
     */
    private static final List<String> TIER_ORDER = List.of(
            "HT1", "LT1", "HT2", "LT2", "HT3", "LT3", "HT4", "LT4", "HT5", "LT5"
    );
    /**
     * Tiers missing from this map fall back to gray in `tierColor`.
     */
    private static final Map<String, ChatFormatting> TIER_COLORS = Map.of(
        "HT1", ChatFormatting.DARK_RED,
        "LT1", ChatFormatting.DARK_RED,
        "HT2", ChatFormatting.GOLD,
        "LT2", ChatFormatting.GOLD,
        "HT3", ChatFormatting.AQUA,
        "LT3", ChatFormatting.AQUA,
        "HT4", ChatFormatting.GREEN,
        "LT4", ChatFormatting.GREEN,
        "HT5", ChatFormatting.GRAY,
        "LT5", ChatFormatting.GRAY
    );

    /**
     * Connects with an 8-second timeout. Redirect.NORMAL follows redirects except from https to
     * http.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Keyed by lower-cased ign. The HTTP callback thread writes it while the client thread reads
     * it, so it needs a concurrent map.
     */
    private final Map<String, PlayerTierData> players = new ConcurrentHashMap<>();
    /**
     * Same keys as `players`, but holds only players who have a tier for the current display mode.
     * `applyTierTeams` reads it every tick.
     */
    private final Map<String, DisplayEntry> displayCache = new ConcurrentHashMap<>();
    /**
     * Names of the `att_` teams this code has configured. Cleanup and `clearClientTeams` only
     * touch teams listed here.
     */
    private final Set<String> knownTeams = ConcurrentHashMap.newKeySet();
    /**
     * Maps an ign, as the scoreboard spells it, to the team the player was in before being moved.
     * It is used only from the tick and command handlers, never from the HTTP callback.
     */
    private final Map<String, String> originalTeams = new HashMap<>();
    private final AtomicBoolean fetchInProgress = new AtomicBoolean(false);
    private Path configPath;
    private Path cachePath;
    private ConfigData config;
    /**
     * Epoch millis of the next allowed fetch. It starts at 0, so the first enabled in-world tick
     * fetches; `requestRefresh` resets it to 0.
     */
    private volatile long nextFetchAt;
    private volatile long retryDelayMs = MIN_RETRY_MS;
    /**
     * A value of 0 means no successful fetch or cache load yet, and `sendStatus` prints "never".
     */
    private volatile long lastUpdatedAt;
    private volatile String lastError = "Not fetched yet";
    /**
     * Lets the per-world bookkeeping be cleared once, on the tick the client leaves a world.
     */
    private boolean wasInWorld;

    @Override
    public void onInitializeClient() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        configPath = configDir.resolve("axistierstiertagger.json");
        cachePath = configDir.resolve("axistierstiertagger-cache.json");
        // `config` must exist before `rebuildDisplayCache`, because `resolveDisplayEntry` reads
        // `config.displayMode`.
        config = loadConfig();
        // Loading the saved response lets tags appear from old data before the first fetch
        // completes.
        loadDiskCache();
        rebuildDisplayCache();
        registerCommands();
        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);
    }

    private void registerCommands() {
        // Registers `/axistiertagger` with its subcommands, plus a top-level `/search` that does
        // the same as the search subcommand.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommands.literal("axistiertagger")
                .then(ClientCommands.literal("on").executes(context -> {
                    config.enabled = true;
                    saveConfig();
                    feedback(context.getSource(), "Tier nametags enabled.", ChatFormatting.GREEN);
                    // Only resets the schedule; the fetch itself runs from the tick hook, so
                    // nothing is fetched until the client is in a world.
                    requestRefresh();
                    return 1;
                }))
                .then(ClientCommands.literal("off").executes(context -> {
                    config.enabled = false;
                    saveConfig();
                    // Removes the tags at once; after this the tick hook stops reapplying them
                    // because `enabled` is false.
                    clearClientTeams();
                    feedback(context.getSource(), "Tier nametags disabled.", ChatFormatting.RED);
                    return 1;
                }))
                .then(ClientCommands.literal("refresh").executes(context -> {
                    requestRefresh();
                    feedback(context.getSource(), "Refreshing rankings...", ChatFormatting.YELLOW);
                    return 1;
                }))
                .then(ClientCommands.literal("status").executes(context -> {
                    sendStatus(context.getSource());
                    return 1;
                }))
                .then(ClientCommands.literal("mode").then(ClientCommands.argument("mode", StringArgumentType.word()).executes(context -> {
                    String requested = StringArgumentType.getString(context, "mode");
                    // "auto" is matched case-insensitively; any other input goes through
                    // `normalizeMode`, so "Netherite-Pot" becomes "netheritepot" and then
                    // "nethpot".
                    String mode = "auto".equalsIgnoreCase(requested) ? "auto" : normalizeMode(requested);
                    if (mode == null) {
                        feedback(context.getSource(), "Unknown mode. Use auto, crystal, mace, sword, nethpot, diapot, uhc, axe, smp, diasmp, spearmace, or cart.", ChatFormatting.RED);
                        return 0;
                    }
                    config.displayMode = mode;
                    saveConfig();
                    // Display entries depend on the mode, so they must be recomputed before the
                    // next tick applies teams.
                    rebuildDisplayCache();
                    feedback(context.getSource(), "Display mode set to " + displayModeName(mode) + '.', ChatFormatting.GREEN);
                    return 1;
                })))
                .then(ClientCommands.literal("region")
                    .then(ClientCommands.literal("on").executes(context -> {
                        config.showRegion = true;
                        saveConfig();
                        rebuildDisplayCache();
                        feedback(context.getSource(), "Region display enabled.", ChatFormatting.GREEN);
                        return 1;
                    }))
                    .then(ClientCommands.literal("off").executes(context -> {
                        config.showRegion = false;
                        saveConfig();
                        rebuildDisplayCache();
                        feedback(context.getSource(), "Region display disabled.", ChatFormatting.RED);
                        return 1;
                    })))
                .then(ClientCommands.literal("search").then(ClientCommands.argument("ign", StringArgumentType.word()).executes(context -> {
                    runSearch(context.getSource(), StringArgumentType.getString(context, "ign"));
                    return 1;
                }))).executes(context -> {
                    sendHelp(context.getSource());
                    return 1;
                })
            );
            dispatcher.register(ClientCommands.literal("search").then(ClientCommands.argument("ign", StringArgumentType.word()).executes(context -> {
                runSearch(context.getSource(), StringArgumentType.getString(context, "ign"));
                return 1;
            })));
        });
    }

    /**
     * Runs at the end of every client tick. With no world or connection it drops the team
     * bookkeeping once, because those team names belong to the scoreboard of the world that was
     * left; the `players` data is kept.
     */
    private void onClientTick(Minecraft client) {
        if (client == null || client.level == null || client.getConnection() == null) {
            if (wasInWorld) {
                knownTeams.clear();
                originalTeams.clear();
                wasInWorld = false;
            }
            return;
        }
        wasInWorld = true;
        // While disabled there are no fetches and no team changes; the off command has already
        // removed the teams.
        if (!config.enabled) return;
        long now = System.currentTimeMillis();
        if (now >= nextFetchAt) {
            refreshAsync(now);
        }
        // Teams are reapplied every tick so players who join, and changes the server makes, are
        // picked up.
        applyTierTeams(client);
    }

    private void refreshAsync(long now) {
        // Allows only one request at a time. The flag is cleared again by `failFetch` or by the
        // callback's finally block.
        if (!fetchInProgress.compareAndSet(false, true)) return;
        // A provisional schedule; every outcome below, success or failure, overwrites it.
        nextFetchAt = now + MIN_RETRY_MS;
        HttpRequest request;
        try {
            // A malformed URL makes `URI.create` throw, and a non-http scheme makes `newBuilder`
            // throw; both are treated as a failed fetch with backoff.
            request = HttpRequest.newBuilder(URI.create(config.apiUrl))
                    .header("Accept", "application/json")
                    .header("User-Agent", "AxisTiersTagger/2.0")
                    .GET()
                    .timeout(Duration.ofSeconds(12))
                    .build();
        } catch (RuntimeException exception) {
            failFetch("Invalid API URL");
            return;
        }
        // The callback runs on an HttpClient executor thread, not the client thread, so it only
        // touches concurrent maps, volatile fields and files.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).whenComplete((response, throwable) -> {
            try {
                // Covers connection errors and the 12-second request timeout.
                if (throwable != null) {
                    failFetch("Connection failed");
                    return;
                }
                // Only status 200 counts as success; any other status takes the backoff path.
                if (response == null || response.statusCode() != 200) {
                    failFetch("HTTP " + (response == null ? "error" : response.statusCode()));
                    return;
                }
                String body = response.body();
                if (body == null || body.isBlank() || body.length() > MAX_RESPONSE_CHARS) {
                    failFetch("Invalid response size");
                    return;
                }
                Map<String, PlayerTierData> parsed = parsePlayers(body);
                // An empty result keeps the previous data instead of wiping every tag.
                if (parsed.isEmpty()) {
                    failFetch("No valid players in response");
                    return;
                }
                // putAll followed by retainAll swaps in the new data without the map ever being
                // empty for readers. Example: old keys {a,b} and new keys {b,c} give {a,b,c} and
                // then {b,c}.
                players.putAll(parsed);
                players.keySet().retainAll(parsed.keySet());
                rebuildDisplayCache();
                // The raw body is saved so `loadDiskCache` can parse it again on the next start.
                writeDiskCache(body);
                lastUpdatedAt = System.currentTimeMillis();
                lastError = "None";
                retryDelayMs = MIN_RETRY_MS;
                // On success the next fetch waits `cacheMinutes`, which `sanitizeConfig` clamps to
                // 1..60; the default of 5 gives 300000 ms.
                nextFetchAt = lastUpdatedAt + Duration.ofMinutes(config.cacheMinutes).toMillis();
            } catch (RuntimeException exception) {
                // Catches parse and processing errors; the finally block clears the flag on every
                // path.
                failFetch("Could not process rankings");
            } finally {
                fetchInProgress.set(false);
            }
        });
    }

    /**
     * Schedules the retry with the current delay, then doubles the delay for the next failure. It
     * is called from both the client thread and the callback thread; a success or `requestRefresh`
     * puts the delay back to 15s.
     */
    private void failFetch(String reason) {
        lastError = reason;
        nextFetchAt = System.currentTimeMillis() + retryDelayMs;
        retryDelayMs = Math.min(MAX_RETRY_MS, retryDelayMs * 2L);
        fetchInProgress.set(false);
    }

    /**
     * Expects an object whose "players" array holds objects with "ign", a "modes" object mapping
     * mode to tier, and an optional "region". Anything unparsable or of the wrong shape yields an
     * empty map instead of an exception, and entries that fail a check are skipped silently.
     */
    private Map<String, PlayerTierData> parsePlayers(String json) {
        Map<String, PlayerTierData> result = new HashMap<>();
        JsonElement rootElement;
        try {
            rootElement = JsonParser.parseString(json);
        } catch (RuntimeException exception) {
            return result;
        }
        if (!rootElement.isJsonObject()) return result;
        JsonElement playersElement = rootElement.getAsJsonObject().get("players");
        if (playersElement == null || !playersElement.isJsonArray()) return result;
        playersElement.getAsJsonArray().forEach(entry -> {
            if (!entry.isJsonObject()) return;
            JsonObject player = entry.getAsJsonObject();
            JsonElement ignElement = player.get("ign");
            // A numeric ign is accepted, because getAsString turns primitives into text.
            if (ignElement == null || !ignElement.isJsonPrimitive()) return;
            String ign = ignElement.getAsString().trim();
            // 16 characters is the longest allowed Minecraft username; an ign that is empty after
            // trimming is dropped.
            if (ign.isEmpty() || ign.length() > 16) return;
            // Mode keys that normalize to the same mode overwrite each other. For example "pot"
            // and "nethpot" both become "nethpot", and the later key wins.
            Map<String, String> tiers = new LinkedHashMap<>();
            JsonElement modesElement = player.get("modes");
            if (modesElement != null && modesElement.isJsonObject()) {
                for (Map.Entry<String, JsonElement> modeEntry : modesElement.getAsJsonObject().entrySet()) {
                    String mode = normalizeMode(modeEntry.getKey());
                    // Non-primitive values yield null and are skipped. Tiers are normalized, so
                    // "ht-1" becomes "HT1".
                    String tier = modeEntry.getValue() != null && modeEntry.getValue().isJsonPrimitive() ? normalizeTier(modeEntry.getValue().getAsString()) : null;
                    if (mode != null && tier != null) {
                        tiers.put(mode, tier);
                    }
                }
            }
            String region = normalizeRegion(readString(player, "region"));
            // A lower-case key makes lookups from scoreboard names and from search
            // case-insensitive. If two igns differ only in case, the later entry replaces the
            // earlier one.
            String key = ign.toLowerCase(Locale.ROOT);
            // A player with no valid modes is still stored, so search finds them, but
            // `resolveDisplayEntry` returns null and they get no tag.
            result.put(key, new PlayerTierData(ign, region, Map.copyOf(tiers)));
        });
        return result;
    }

    /**
     * Returns null unless the value is a JSON primitive.
     */
    private static String readString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * Synchronized so rebuilds from commands and from the fetch callback cannot interleave. It
     * uses the same putAll/retainAll swap as the fetch, so each tick sees a complete set of
     * entries.
     */
    private synchronized void rebuildDisplayCache() {
        Map<String, DisplayEntry> rebuilt = new HashMap<>();
        for (Map.Entry<String, PlayerTierData> entry : players.entrySet()) {
            DisplayEntry display = resolveDisplayEntry(entry.getValue());
            if (display != null) {
                rebuilt.put(entry.getKey(), display);
            }
        }
        displayCache.putAll(rebuilt);
        displayCache.keySet().retainAll(rebuilt.keySet());
    }

    /**
     * With a fixed mode, a player without a tier in that mode gets null and no tag. In auto mode
     * the tier with the lowest `tierRank` wins: {sword: LT3, mace: HT2} gives ranks 5 and 2, so
     * mace HT2 is shown.
     */
    private DisplayEntry resolveDisplayEntry(PlayerTierData data) {
        if (data == null || data.modeToTier().isEmpty()) return null;
        if (!"auto".equals(config.displayMode)) {
            String tier = data.modeToTier().get(config.displayMode);
            return tier == null ? null : new DisplayEntry(config.displayMode, tier, data.region());
        }
        return data.modeToTier().entrySet().stream()
                .min(Comparator.comparingInt(entry -> tierRank(entry.getValue())))
                .map(entry -> new DisplayEntry(entry.getKey(), entry.getValue(), data.region()))
                .orElse(null);
    }

    /**
     * Changes only the client's own copy of the scoreboard. Each online player either moves to the
     * team for their display entry or, with no entry, goes back to their saved team; unused
     * managed teams are then deleted.
     */
    private void applyTierTeams(Minecraft client) {
        Scoreboard scoreboard = client.level.getScoreboard();
        Set<String> activeTeamNames = new HashSet<>();
        Set<String> onlinePlayers = new HashSet<>();
        for (AbstractClientPlayer player : client.level.players()) {
            if (player == null) continue;
            String ign = player.getName().getString();
            if (ign == null || ign.isBlank()) continue;
            onlinePlayers.add(ign);
            DisplayEntry display = displayCache.get(ign.toLowerCase(Locale.ROOT));
            if (display == null) {
                restoreOriginalTeam(scoreboard, ign);
                continue;
            }
            // Example: mode mace, tier HT2, region EU with showRegion on gives "att_ma_ht2_eu".
            // Players who share mode, tier and shown region share one team, and therefore one
            // prefix.
            String targetName = teamName(display.mode(), display.tier())
                    + (config.showRegion && display.region() != null ? "_" + display.region().toLowerCase(Locale.ROOT) : "");
            activeTeamNames.add(targetName);
            PlayerTeam current = scoreboard.getPlayersTeam(ign);
            // Remember the server-assigned team so it can be restored later.
            if (current != null && !current.getName().startsWith(TEAM_PREFIX)) {
                // Overwrites any older saved name, so the team the player was in most recently is
                // the one restored.
                originalTeams.put(ign, current.getName());
                safelyRemove(scoreboard, ign, current);
                current = null;
            }
            if (current != null && !current.getName().equals(targetName)) {
                safelyRemove(scoreboard, ign, current);
            }
            PlayerTeam team = scoreboard.getPlayerTeam(targetName);
            // Creates the team on demand. If another path has already created the name,
            // `addPlayerTeam` throws, and the existing team is looked up again instead.
            if (team == null) {
                try {
                    team = scoreboard.addPlayerTeam(targetName);
                } catch (IllegalArgumentException ignored) {
                    team = scoreboard.getPlayerTeam(targetName);
                }
            }
            if (team == null) continue;
            // Prefix, color and visibility are set again every tick, so changes to region display
            // reach teams that already exist.
            team.setPlayerPrefix(prefixText(display));
            team.setColor(tierColor(display.tier()));
            team.setNameTagVisibility(Team.Visibility.ALWAYS);
            // Recorded so `cleanupUnusedTeams` and `clearClientTeams` can find it later.
            knownTeams.add(targetName);
            // After the removals above, the player is either already in the target team or in no
            // team, so they are added only in the second case.
            if (scoreboard.getPlayersTeam(ign) == null) {
                try {
                    scoreboard.addPlayerToTeam(ign, team);
                } catch (IllegalStateException ignored) {
                }
            }
        }
        // Forgets saved teams of players who are no longer in the world and not in a managed team.
        // A player who left while still in an `att_` team keeps the entry, so it can still be
        // restored.
        originalTeams.keySet().removeIf(name -> {
            PlayerTeam current = scoreboard.getPlayersTeam(name);
            return !onlinePlayers.contains(name) && (current == null || !current.getName().startsWith(TEAM_PREFIX));
        });
        cleanupUnusedTeams(scoreboard, activeTeamNames);
    }

    /**
     * Deletes only managed teams that no online player needs this tick and that have no members
     * left. Names the scoreboard no longer has are forgotten. It iterates over a copy because
     * entries are removed inside the loop.
     */
    private void cleanupUnusedTeams(Scoreboard scoreboard, Set<String> activeTeamNames) {
        for (String teamName : new ArrayList<>(knownTeams)) {
            if (activeTeamNames.contains(teamName)) continue;
            PlayerTeam team = scoreboard.getPlayerTeam(teamName);
            if (team == null) {
                knownTeams.remove(teamName);
            } else if (team.getPlayers().isEmpty()) {
                scoreboard.removePlayerTeam(team);
                knownTeams.remove(teamName);
            }
        }
    }

    /**
     * Takes the player out of a managed team, then puts them back into the saved team only if they
     * have no team now and that team still exists. The saved entry is removed in every case.
     */
    private void restoreOriginalTeam(Scoreboard scoreboard, String ign) {
        PlayerTeam current = scoreboard.getPlayersTeam(ign);
        if (current != null && current.getName().startsWith(TEAM_PREFIX)) {
            safelyRemove(scoreboard, ign, current);
        }
        String originalName = originalTeams.remove(ign);
        if (originalName == null || scoreboard.getPlayersTeam(ign) != null) return;
        PlayerTeam original = scoreboard.getPlayerTeam(originalName);
        if (original != null) {
            try {
                scoreboard.addPlayerToTeam(ign, original);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Swallows the IllegalStateException the scoreboard throws when the player is not in the given
     * team.
     */
    private static void safelyRemove(Scoreboard scoreboard, String ign, PlayerTeam team) {
        try {
            scoreboard.removePlayerFromTeam(ign, team);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Without a world it only forgets the bookkeeping. With a world it empties and deletes every
     * known team first, so players are teamless when `restoreOriginalTeam` checks them. It loops
     * over a copy of the keys because that method removes entries.
     */
    private void clearClientTeams() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            knownTeams.clear();
            originalTeams.clear();
            return;
        }
        Scoreboard scoreboard = client.level.getScoreboard();
        for (String teamName : new ArrayList<>(knownTeams)) {
            PlayerTeam team = scoreboard.getPlayerTeam(teamName);
            if (team == null) continue;
            for (String playerName : new ArrayList<>(team.getPlayers())) {
                safelyRemove(scoreboard, playerName, team);
            }
            scoreboard.removePlayerTeam(team);
        }
        knownTeams.clear();
        for (String ign : new ArrayList<>(originalTeams.keySet())) {
            restoreOriginalTeam(scoreboard, ign);
        }
    }

    /**
     * Builds "icon tier region " from the mode icon in the mode color, the tier in bold tier
     * color, and the region in its color when region display is on. Example: mace HT2 EU gives a
     * light-purple icon, a bold gold "HT2 " and a green "EU ".
     */
    private MutableComponent prefixText(DisplayEntry display) {
        MutableComponent prefix = Component.literal(modeIcon(display.mode()) + ' ').withStyle(modeColor(display.mode()))
                .append(Component.literal(display.tier() + ' ').withStyle(tierColor(display.tier()), ChatFormatting.BOLD));
        if (config.showRegion && display.region() != null) {
            prefix.append(Component.literal(display.region() + ' ').withStyle(regionColor(display.region())));
        }
        return prefix;
    }

    /**
     * Looks for an exact match on the trimmed, lower-cased ign. On a miss it suggests up to five
     * cached igns, sorted alphabetically, that contain the input ignoring case. A hit prints the
     * region, then each ranked mode in `DISPLAY_MODE_ORDER` order.
     */
    private void runSearch(FabricClientCommandSource source, String input) {
        PlayerTierData data = players.get(input.trim().toLowerCase(Locale.ROOT));
        if (data == null) {
            feedback(source, "Player not found in cached rankings.", ChatFormatting.RED);
            List<String> suggestions = players.values().stream()
                    .map(PlayerTierData::ign)
                    .filter(ign -> ign.toLowerCase(Locale.ROOT).contains(input.toLowerCase(Locale.ROOT)))
                    .sorted()
                    .limit(5)
                    .toList();
            if (!suggestions.isEmpty()) {
                source.sendFeedback(Component.literal("Possible matches: " + String.join(", ", suggestions)).withStyle(ChatFormatting.YELLOW));
            }
            return;
        }
        source.sendFeedback(header().append(Component.literal(" " + data.ign()).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)));
        if (data.region() != null) {
            source.sendFeedback(Component.literal("Region: ").withStyle(ChatFormatting.GRAY).append(Component.literal(data.region()).withStyle(regionColor(data.region()))));
        }
        for (String mode : DISPLAY_MODE_ORDER) {
            String tier = data.modeToTier().get(mode);
            if (tier != null) {
                source.sendFeedback(Component.literal("- " + displayModeName(mode) + ": ").withStyle(modeColor(mode))
                        .append(Component.literal(tier).withStyle(tierColor(tier), ChatFormatting.BOLD)));
            }
        }
    }

    private void sendHelp(FabricClientCommandSource source) {
        source.sendFeedback(header().append(Component.literal(" Commands").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)));
        source.sendFeedback(Component.literal("/axistiertagger on|off|refresh|status").withStyle(ChatFormatting.GRAY));
        source.sendFeedback(Component.literal("/axistiertagger mode <auto|gamemode>").withStyle(ChatFormatting.GRAY));
        source.sendFeedback(Component.literal("/axistiertagger region <on|off>").withStyle(ChatFormatting.GRAY));
        source.sendFeedback(Component.literal("/axistiertagger search <player>").withStyle(ChatFormatting.GRAY));
    }

    /**
     * The age is whole seconds since the last success or since the disk cache file was last
     * modified.
     */
    private void sendStatus(FabricClientCommandSource source) {
        source.sendFeedback(header().append(Component.literal(" Status").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)));
        source.sendFeedback(Component.literal("Enabled: " + config.enabled).withStyle(config.enabled ? ChatFormatting.GREEN : ChatFormatting.RED));
        source.sendFeedback(Component.literal("Display mode: " + displayModeName(config.displayMode)).withStyle(ChatFormatting.AQUA));
        source.sendFeedback(Component.literal("Cached players: " + players.size()).withStyle(ChatFormatting.GRAY));
        String age = lastUpdatedAt == 0L ? "never" : Duration.ofMillis(System.currentTimeMillis() - lastUpdatedAt).toSeconds() + "s ago";
        source.sendFeedback(Component.literal("Last update: " + age).withStyle(ChatFormatting.GRAY));
        source.sendFeedback(Component.literal("Last error: " + lastError).withStyle("None".equals(lastError) ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        source.sendFeedback(Component.literal("API configured: " + isApiConfigured()).withStyle(isApiConfigured() ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /**
     * Prefixes the message with the shared header and colors the text after it.
     */
    private void feedback(FabricClientCommandSource source, String message, ChatFormatting color) {
        source.sendFeedback(header().append(Component.literal(' ' + message).withStyle(color)));
    }

    private static MutableComponent header() {
        return Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal("Axis TierTagger").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal("]").withStyle(ChatFormatting.DARK_GRAY));
    }

    private static void chat(Component text) {
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.gui != null) client.gui.getChat().addClientSystemMessage(text);
    }

    /**
     * A missing file or an empty file gives defaults. If the file cannot be read or parsed,
     * defaults are used but the file is not rewritten, so its contents survive. The `config` field
     * is set here because `sanitizeConfig` and `saveConfig` work on that field.
     */
    private ConfigData loadConfig() {
        ConfigData loaded = null;
        boolean unreadable = false;
        try {
            if (Files.isRegularFile(configPath)) {
                loaded = GSON.fromJson(Files.readString(configPath, StandardCharsets.UTF_8), ConfigData.class);
            }
        } catch (Exception exception) {
            unreadable = true;
        }
        if (loaded == null) loaded = new ConfigData();
        config = loaded;
        sanitizeConfig();
        if (!unreadable) saveConfig();
        return config;
    }

    /**
     * Clamps `cacheMinutes` to 1..60, so 0 becomes 1 and 120 becomes 60. A URL that
     * `isAllowedApiUrl` rejects, including null, is replaced by the default, and an unknown
     * display mode becomes "auto".
     */
    private void sanitizeConfig() {
        config.cacheMinutes = Math.max(1, Math.min(60, config.cacheMinutes));
        config.apiUrl = isAllowedApiUrl(config.apiUrl) ? config.apiUrl : DEFAULT_API_URL;
        String mode = "auto".equalsIgnoreCase(config.displayMode) ? "auto" : normalizeMode(config.displayMode);
        config.displayMode = mode == null ? "auto" : mode;
    }

    /**
     * Synchronized so that saves from different callers do not interleave their writes to the temp
     * file.
     */
    private synchronized void saveConfig() {
        writeAtomically(configPath, GSON.toJson(config));
    }

    /**
     * An oversized, unparsable or empty cache leaves `players` empty; any I/O error is ignored.
     * `lastUpdatedAt` takes the file's modification time so status shows the data's age.
     */
    private void loadDiskCache() {
        try {
            if (!Files.isRegularFile(cachePath)) return;
            String json = Files.readString(cachePath, StandardCharsets.UTF_8);
            if (json.length() > MAX_RESPONSE_CHARS) return;
            Map<String, PlayerTierData> cached = parsePlayers(json);
            if (!cached.isEmpty()) {
                players.putAll(cached);
                lastUpdatedAt = Files.getLastModifiedTime(cachePath).toMillis();
                lastError = "None";
            }
        } catch (Exception ignored) {
        }
    }

    private void writeDiskCache(String json) {
        writeAtomically(cachePath, json);
    }

    /**
     * Writes a ".tmp" sibling, then moves it over the target. It tries an atomic move first and
     * falls back to a plain replacing move. Every I/O error is swallowed, so a failed write leaves
     * the old file as it was.
     */
    private static void writeAtomically(Path target, String contents) {
        try {
            Files.createDirectories(target.getParent());
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(temporary, contents, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the backoff and makes the next in-world, enabled tick start a fetch.
     */
    private void requestRefresh() {
        retryDelayMs = MIN_RETRY_MS;
        nextFetchAt = 0L;
    }

    private boolean isApiConfigured() {
        return isAllowedApiUrl(config.apiUrl);
    }

    /**
     * Accepts https with any host, or plain http only for localhost or 127.0.0.1. The URL must
     * have no query or fragment, and its path must end with "/api/rankings/overall". Null or
     * malformed input makes `URI.create` throw, which yields false.
     */
    private static boolean isAllowedApiUrl(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (host == null || uri.getQuery() != null || uri.getFragment() != null) {
                return false;
            }
            boolean secure = "https".equalsIgnoreCase(uri.getScheme());
            boolean local = ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) && "http".equalsIgnoreCase(uri.getScheme());
            return (secure || local) && uri.getPath().endsWith("/api/rankings/overall");
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Unknown tiers rank as Integer.MAX_VALUE, so they are never picked while a known tier exists.
     */
    private static int tierRank(String tier) {
        int index = TIER_ORDER.indexOf(tier);
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * Upper-cases the input and strips every non-alphanumeric character: "lt 3" becomes "LT3",
     * while "Tier 1" becomes "TIER1" and is rejected.
     */
    private static String normalizeTier(String input) {
        if (input == null) return null;
        String tier = input.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        return TIER_ORDER.contains(tier) ? tier : null;
    }

    /**
     * Maps region aliases to two-letter codes; null or unknown input gives null, meaning no region
     * is shown.
     */
    private static String normalizeRegion(String input) {
        if (input == null) return null;
        return switch (normalizeComponent(input)) {
            case "na", "northamerica", "america" -> "NA";
            case "eu", "europe" -> "EU";
            case "sa", "southamerica" -> "SA";
            case "as", "asia" -> "AS";
            case "au", "oc", "oceania", "australia" -> "AU";
            default -> null;
        };
    }

    /**
     * Null input becomes "" and yields null, just like any unknown alias.
     */
    private static String normalizeMode(String input) {
        return switch (normalizeComponent(input)) {
            case "crystal", "cpvp" -> "crystal";
            case "sword" -> "sword";
            case "diapot", "dia", "potion", "diamondpot", "diamondpotion" -> "diapot";
            case "nethpot", "neth", "pot", "netherite", "netheritepot", "netheritepotion" -> "nethpot";
            case "axe" -> "axe";
            case "smp" -> "smp";
            case "diasmp", "diamondsmp" -> "diasmp";
            case "uhc" -> "uhc";
            case "mace" -> "mace";
            case "spearmace", "spear" -> "spearmace";
            case "cart", "minecart" -> "cart";
            default -> null;
        };
    }

    /**
     * Lower-cases the input and keeps only a-z and 0-9, so spacing, dashes and case do not matter
     * in aliases.
     */
    private static String normalizeComponent(String input) {
        return input == null ? "" : input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Unknown modes are shown as they are; null counts as "Auto".
     */
    private static String displayModeName(String mode) {
        if (mode == null || "auto".equals(mode)) return "Auto";
        return switch (mode) {
            case "diapot" -> "Diamond Potion";
            case "nethpot" -> "Netherite Potion";
            case "diasmp" -> "DiaSMP";
            case "spearmace" -> "Spear-Mace";
            case "cart" -> "Cart";
            case "uhc" -> "UHC";
            case "smp" -> "SMP";
            case "axe" -> "Axe";
            case "mace" -> "Mace";
            case "sword" -> "Sword";
            case "crystal" -> "Crystal";
            default -> mode;
        };
    }

    private static ChatFormatting tierColor(String tier) {
        return TIER_COLORS.getOrDefault(tier, ChatFormatting.GRAY);
    }

    /**
     * Callers check for a null region first, because a switch on a null String throws.
     */
    private static ChatFormatting regionColor(String region) {
        return switch (region) {
            case "NA" -> ChatFormatting.AQUA;
            case "EU" -> ChatFormatting.GREEN;
            case "SA" -> ChatFormatting.GOLD;
            case "AS" -> ChatFormatting.LIGHT_PURPLE;
            case "AU" -> ChatFormatting.YELLOW;
            default -> ChatFormatting.GRAY;
        };
    }

    private static ChatFormatting modeColor(String mode) {
        return switch (mode) {
            case "crystal", "uhc" -> ChatFormatting.RED;
            case "nethpot" -> ChatFormatting.BLUE;
            case "diapot" -> ChatFormatting.DARK_RED;
            case "axe", "cart" -> ChatFormatting.GREEN;
            case "smp", "diasmp" -> ChatFormatting.AQUA;
            case "mace", "spearmace" -> ChatFormatting.LIGHT_PURPLE;
            case "sword" -> ChatFormatting.YELLOW;
            default -> ChatFormatting.GRAY;
        };
    }

    /**
     * One character per mode, placed before the tier by `prefixText`. Any other mode gets a shared
     * fallback character.
     */
    private static String modeIcon(String mode) {
        return switch (mode) {
            case "crystal" -> "\uE102";
            case "mace" -> "\uE104";
            case "sword" -> "\uE108";
            case "nethpot" -> "\uE106";
            case "diapot" -> "\uE107";
            case "uhc" -> "\uE103";
            case "axe" -> "\uE101";
            case "smp" -> "\uE105";
            case "diasmp" -> "\uE109";
            case "spearmace" -> "\uE10A";
            case "cart" -> "\uE10B";
            default -> "\uE100";
        };
    }

    /**
     * Builds short names such as "att_np_lt4" from a two-letter mode code and the lower-cased
     * tier. `applyTierTeams` may append a region suffix.
     */
    private static String teamName(String mode, String tier) {
        String code = switch (mode) {
            case "crystal" -> "cr";
            case "mace" -> "ma";
            case "sword" -> "sw";
            case "nethpot" -> "np";
            case "diapot" -> "dp";
            case "uhc" -> "uh";
            case "axe" -> "ax";
            case "smp" -> "sm";
            case "diasmp" -> "ds";
            case "spearmace" -> "sp";
            case "cart" -> "ca";
            default -> "xx";
        };
        return TEAM_PREFIX + code + '_' + tier.toLowerCase(Locale.ROOT);
    }

    /**
     * Gson fills these fields from the config file; a field missing from the file keeps the
     * default set here.
     */
    private static final class ConfigData {
        boolean enabled = true;
        int cacheMinutes = 5;
        String apiUrl = DEFAULT_API_URL;
        String displayMode = "auto";
        boolean showRegion = true;
    }

    /**
     * `ign` keeps the spelling from the response, `region` may be null, and `modeToTier` is an
     * unmodifiable copy.
     */
    private record PlayerTierData(String ign, String region, Map<String, String> modeToTier) {
    }

    /**
     * The mode and tier chosen for one player's tag, plus their region, which may be null.
     */
    private record DisplayEntry(String mode, String tier, String region) {
    }
}
