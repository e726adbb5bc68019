/*
 * Shows each visible player's ranking tier as a coloured name prefix by putting that player on a
 * client-side scoreboard team whose name starts with "att_". A background HTTP fetch downloads a
 * JSON ranking list and parses it into the players map. The list is mirrored to a cache file on
 * disk and loaded at start-up. The players map is turned into displayCache, which holds the one
 * mode, tier and region to show for each player. Every client tick, a fetch is started when one is
 * due, and then players are moved between tier teams. Any team a player held before is remembered
 * and given back when no tier is shown. Client commands toggle the feature, change the display
 * mode and region, force a refresh, print status and search the cached rankings.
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
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_270;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_742;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

public final class AxisTiersTierTaggerClient implements ClientModInitializer {
    /**
     * Team names with this prefix are treated as owned here; any other team a player is on counts
     * as foreign and is saved in originalTeams before the player is moved.
     */
    private static final String TEAM_PREFIX = "att_";
    private static final String DEFAULT_API_URL = "https://rankings.example/api/rankings/overall";
    /**
     * The same size limit applies to the network body and to the disk cache file, so the parser
     * never sees a string longer than two million characters.
     */
    private static final int MAX_RESPONSE_CHARS = 2_000_000;
    /**
     * Retry delays run from 15 seconds up to 5 minutes; failFetch doubles the delay between these
     * bounds, and requestRefresh resets it to the lower one.
     */
    private static final long MIN_RETRY_MS = 15_000L;
    private static final long MAX_RETRY_MS = 5 * 60_000L;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Fixes the order in which /search lists a player's modes, whatever order the JSON used.
     */
    private static final List<String> DISPLAY_MODE_ORDER = List.of(
            "crystal", "mace", "sword", "nethpot", "diapot", "uhc", "axe", "smp", "diasmp", "spearmace", "cart");
    /**
     * Ordered from best to worst, so the list index is the rank that tierRank compares;
     * normalizeTier also rejects any tier that is not in this list.
     */
    private static final List<String> TIER_ORDER = List.of(
            "HT1", "LT1", "HT2", "LT2", "HT3", "LT3", "HT4", "LT4", "HT5", "LT5");
    /**
     * High and low tiers at the same level share one colour; a tier not in this map falls back to
     * field_1080 through tierColor.
     */
    private static final Map<String, class_124> TIER_COLORS = Map.of(
            "HT1", class_124.field_1079, "LT1", class_124.field_1079,
            "HT2", class_124.field_1065, "LT2", class_124.field_1065,
            "HT3", class_124.field_1075, "LT3", class_124.field_1075,
            "HT4", class_124.field_1060, "LT4", class_124.field_1060,
            "HT5", class_124.field_1080, "LT5", class_124.field_1080);

    /**
     * The connect timeout is 8 seconds; each request also gets its own 12-second total timeout in
     * refreshAsync.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Keyed by the lower-cased player name, so lookups from the world and from /search ignore
     * case. The map is concurrent because the HTTP completion thread replaces its contents while
     * the tick thread reads it.
     */
    private final Map<String, PlayerTierData> players = new ConcurrentHashMap<>();
    /**
     * Derived from players and the current config by rebuildDisplayCache. It holds an entry only
     * for players who have something to show, so a missing key means the player should be on no
     * tier team.
     */
    private final Map<String, DisplayEntry> displayCache = new ConcurrentHashMap<>();
    /**
     * Names of the tier teams that applyTierTeams has used. cleanupUnusedTeams and
     * clearClientTeams only delete teams listed here.
     */
    private final Set<String> knownTeams = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player name, in its original case, to the name of the foreign team that player was on
     * before being moved into a tier team.
     */
    private final Map<String, String> originalTeams = new HashMap<>();
    /**
     * Guards against overlapping fetches. It is set by the compareAndSet in refreshAsync and
     * cleared both in failFetch and in the completion handler's finally block.
     */
    private final AtomicBoolean fetchInProgress = new AtomicBoolean(false);

    private Path configPath;
    private Path cachePath;
    private ConfigData config;
    /**
     * Wall-clock time in milliseconds when the tick should next start a fetch. It starts at 0, so
     * the first tick in a world fetches at once even when the disk cache was loaded.
     */
    private volatile long nextFetchAt;
    /**
     * The delay that the next failure will use. It doubles after each failure and is reset to
     * MIN_RETRY_MS on success or on a manual refresh.
     */
    private volatile long retryDelayMs = MIN_RETRY_MS;
    private volatile long lastUpdatedAt;
    private volatile String lastError = "Not fetched yet";
    /**
     * Lets onClientTick clear team bookkeeping only once, on the first tick after the world is
     * gone, rather than on every tick outside a world.
     */
    private boolean wasInWorld;

    /**
     * The order matters: the paths must be set before loadConfig and loadDiskCache read them, and
     * config must exist before rebuildDisplayCache reads displayMode. Commands and the tick
     * listener are registered only after the state is ready.
     */
    @Override
    public void onInitializeClient() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        this.configPath = configDir.resolve("axistierstiertagger.json");
        this.cachePath = configDir.resolve("axistierstiertagger-cache.json");
        this.config = loadConfig();
        loadDiskCache();
        rebuildDisplayCache();
        registerCommands();
        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);
    }

    /**
     * Registers /axistiertagger with the subcommands on, off, refresh, status, mode, region and
     * search; running it with no argument prints help. A top-level /search <ign> is also
     * registered as a shortcut for the same lookup. Each subcommand that changes a setting saves
     * the config at once.
     */
    private void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(literal("axistiertagger")
                    .then(literal("on").executes(context -> {
                        config.enabled = true;
                        saveConfig();
                        feedback(context.getSource(), "Tier nametags enabled.", class_124.field_1060);
                        // Turning the feature on makes the next tick fetch again, because the
                        // rankings may be stale after the feature has been off.
                        requestRefresh();
                        return 1;
                    }))
                    .then(literal("off").executes(context -> {
                        config.enabled = false;
                        saveConfig();
                        // Turning the feature off removes the tier teams at once, because the tick
                        // stops applying teams while the feature is disabled.
                        clearClientTeams();
                        feedback(context.getSource(), "Tier nametags disabled.", class_124.field_1061);
                        return 1;
                    }))
                    .then(literal("refresh").executes(context -> {
                        requestRefresh();
                        feedback(context.getSource(), "Refreshing rankings...", class_124.field_1054);
                        return 1;
                    }))
                    .then(literal("status").executes(context -> {
                        sendStatus(context.getSource());
                        return 1;
                    }))
                    .then(literal("mode").then(argument("mode", StringArgumentType.word()).executes(context -> {
                        String requested = StringArgumentType.getString(context, "mode");
                        // The word "auto" is accepted in any case; any other word goes through
                        // normalizeMode, so aliases work too: "cpvp" is stored as "crystal" and
                        // "Netherite-Pot" as "nethpot".
                        String mode = "auto".equalsIgnoreCase(requested) ? "auto" : normalizeMode(requested);
                        if (mode == null) {
                            feedback(context.getSource(),
                                    "Unknown mode. Use auto, crystal, mace, sword, nethpot, diapot, uhc, axe, smp, diasmp, spearmace, or cart.",
                                    class_124.field_1061);
                            // Returning 0 tells Brigadier that the command failed, and the config
                            // is left unchanged.
                            return 0;
                        }
                        config.displayMode = mode;
                        saveConfig();
                        // Changing the mode or the region setting changes which entries
                        // displayCache holds and which team names are used, so the cache is
                        // rebuilt here instead of waiting for the next fetch.
                        rebuildDisplayCache();
                        feedback(context.getSource(), "Display mode set to " + displayModeName(mode) + ".", class_124.field_1060);
                        return 1;
                    })))
                    .then(literal("region")
                            .then(literal("on").executes(context -> {
                                config.showRegion = true;
                                saveConfig();
                                rebuildDisplayCache();
                                feedback(context.getSource(), "Region display enabled.", class_124.field_1060);
                                return 1;
                            }))
                            .then(literal("off").executes(context -> {
                                config.showRegion = false;
                                saveConfig();
                                rebuildDisplayCache();
                                feedback(context.getSource(), "Region display disabled.", class_124.field_1061);
                                return 1;
                            })))
                    .then(literal("search").then(argument("ign", StringArgumentType.word()).executes(context -> {
                        runSearch(context.getSource(), StringArgumentType.getString(context, "ign"));
                        return 1;
                    })))
                    .executes(context -> {
                        sendHelp(context.getSource());
                        return 1;
                    }));

            dispatcher.register(literal("search")
                    .then(argument("ign", StringArgumentType.word()).executes(context -> {
                        runSearch(context.getSource(), StringArgumentType.getString(context, "ign"));
                        return 1;
                    })));
        });
    }

    private void onClientTick(class_310 client) {
        // The method_1562 check is part of the same null test, so the tick does nothing unless all
        // three values are present.
        if (client == null || client.field_1687 == null || client.method_1562() == null) {
            // Team bookkeeping belongs to the world that was just left.
            if (wasInWorld) {
                knownTeams.clear();
                originalTeams.clear();
                wasInWorld = false;
            }
            return;
        }
        wasInWorld = true;
        // wasInWorld is set before this check, so disabling the feature does not stop the
        // world-exit cleanup from running.
        if (!config.enabled) return;

        long now = System.currentTimeMillis();
        // The fetch is started first but runs asynchronously, so applyTierTeams on this tick still
        // uses the current displayCache.
        if (now >= nextFetchAt) refreshAsync(now);
        applyTierTeams(client);
    }

    private void refreshAsync(long now) {
        // The compareAndSet lets only one fetch run at a time; a tick that finds a fetch still
        // running simply skips.
        if (!fetchInProgress.compareAndSet(false, true)) return;
        // Pushes the next due time forward at once, so later ticks do not keep trying to start a
        // fetch while this one is still running.
        nextFetchAt = now + MIN_RETRY_MS;
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(config.apiUrl))
                    .header("Accept", "application/json")
                    .header("User-Agent", "AxisTiersTagger/2.0")
                    .GET()
                    .timeout(Duration.ofSeconds(12))
                    .build();
        } catch (RuntimeException exception) {
            // failFetch also clears fetchInProgress, which is needed here because this path
            // returns before any completion handler exists to clear it.
            failFetch("Invalid API URL");
            return;
        }
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, throwable) -> {
                    try {
                        if (throwable != null) {
                            failFetch("Connection failed");
                            return;
                        }
                        // Any status other than exactly 200 counts as a failure, including other
                        // 2xx codes, and it becomes a message such as "HTTP 503".
                        if (response == null || response.statusCode() != 200) {
                            failFetch("HTTP " + (response == null ? "error" : response.statusCode()));
                            return;
                        }
                        String body = response.body();
                        if (body == null || body.isBlank() || body.length() > MAX_RESPONSE_CHARS) {
                            failFetch("Invalid response size");
                            return;
                        }
                        // A body that is valid JSON but holds no usable player entries counts as a
                        // failure, so an empty or malformed list never wipes the rankings already
                        // loaded.
                        Map<String, PlayerTierData> parsed = parsePlayers(body);
                        if (parsed.isEmpty()) {
                            failFetch("No valid players in response");
                            return;
                        }
                        // Adding every new entry first and then removing stale keys means that a
                        // player present in both the old and the new list never disappears from
                        // the map while it is being updated.
                        players.putAll(parsed);
                        players.keySet().retainAll(parsed.keySet());
                        rebuildDisplayCache();
                        // The raw body is stored, so the cache file has exactly the shape that
                        // parsePlayers reads back in loadDiskCache.
                        writeDiskCache(body);
                        lastUpdatedAt = System.currentTimeMillis();
                        lastError = "None";
                        retryDelayMs = MIN_RETRY_MS;
                        // After a success, the next fetch is due cacheMinutes later; with the
                        // default of 5, that is 300,000 ms after lastUpdatedAt.
                        nextFetchAt = lastUpdatedAt + Duration.ofMinutes(config.cacheMinutes).toMillis();
                    } catch (RuntimeException exception) {
                        failFetch("Could not process rankings");
                    } finally {
                        fetchInProgress.set(false);
                    }
                });
    }

    private void failFetch(String reason) {
        lastError = reason;
        // The current delay is used before it is doubled. Starting from 15 s, successive failures
        // wait 15 s, 30 s, 60 s, 120 s and 240 s, and then 300 s for every later failure.
        nextFetchAt = System.currentTimeMillis() + retryDelayMs;
        // Exponential backoff, capped.
        retryDelayMs = Math.min(MAX_RETRY_MS, retryDelayMs * 2);
        fetchInProgress.set(false);
    }

    /**
     * Returns a map keyed by the lower-cased name and skips any entry it cannot use instead of
     * failing the whole parse. When two entries differ only in the case of their name, the later
     * one replaces the earlier one. A player whose modes are all unknown is still kept, with an
     * empty mode map.
     */
    private Map<String, PlayerTierData> parsePlayers(String json) {
        Map<String, PlayerTierData> result = new HashMap<>();
        JsonElement rootElement;
        try {
            rootElement = JsonParser.parseString(json);
        } catch (RuntimeException exception) {
            return result;
        }
        // Only a root object with a "players" array is accepted; any other shape gives an empty
        // map, which the callers treat as "no data".
        if (!rootElement.isJsonObject()) return result;
        JsonElement playersElement = rootElement.getAsJsonObject().get("players");
        if (playersElement == null || !playersElement.isJsonArray()) return result;

        playersElement.getAsJsonArray().forEach(entry -> {
            if (!entry.isJsonObject()) return;
            JsonObject player = entry.getAsJsonObject();
            JsonElement ignElement = player.get("ign");
            if (ignElement == null || !ignElement.isJsonPrimitive()) return;
            String ign = ignElement.getAsString().trim();
            // Names are trimmed and must be 1 to 16 characters long; anything longer is dropped.
            if (ign.isEmpty() || ign.length() > 16) return;

            Map<String, String> tiers = new LinkedHashMap<>();
            JsonElement modesElement = player.get("modes");
            if (modesElement != null && modesElement.isJsonObject()) {
                for (Map.Entry<String, JsonElement> modeEntry : modesElement.getAsJsonObject().entrySet()) {
                    String mode = normalizeMode(modeEntry.getKey());
                    String tier = modeEntry.getValue() != null && modeEntry.getValue().isJsonPrimitive()
                            ? normalizeTier(modeEntry.getValue().getAsString()) : null;
                    // A pair is kept only when both the mode and the tier normalise; for example,
                    // "CPvP": "ht 2" is stored as "crystal" with "HT2".
                    if (mode != null && tier != null) tiers.put(mode, tier);
                }
            }
            String region = normalizeRegion(readString(player, "region"));
            String key = ign.toLowerCase(Locale.ROOT);
            // Map.copyOf makes the stored mode map immutable. Its iteration order is not the
            // insertion order of the LinkedHashMap.
            result.put(key, new PlayerTierData(ign, region, Map.copyOf(tiers)));
        });
        return result;
    }

    /**
     * Returns null when the key is absent or holds an object or array, so callers only need a null
     * check.
     */
    private static String readString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * It is synchronized because it is called both from command handlers and from the HTTP
     * completion thread. Like refreshAsync, it adds the new entries before removing stale ones, so
     * applyTierTeams never finds the cache briefly empty.
     */
    private synchronized void rebuildDisplayCache() {
        Map<String, DisplayEntry> rebuilt = new HashMap<>();
        for (Map.Entry<String, PlayerTierData> entry : players.entrySet()) {
            DisplayEntry display = resolveDisplayEntry(entry.getValue());
            if (display != null) rebuilt.put(entry.getKey(), display);
        }
        displayCache.putAll(rebuilt);
        displayCache.keySet().retainAll(rebuilt.keySet());
    }

    /**
     * Returns null when there is nothing to show: no data, no tiers at all, or, in a fixed mode,
     * no tier for that mode.
     */
    private DisplayEntry resolveDisplayEntry(PlayerTierData data) {
        if (data == null || data.modeToTier().isEmpty()) return null;
        if (!"auto".equals(config.displayMode)) {
            String tier = data.modeToTier().get(config.displayMode);
            // With a fixed mode selected, a player who has no tier in that mode gets no prefix,
            // even if they are ranked in other modes.
            return tier == null ? null : new DisplayEntry(config.displayMode, tier, data.region());
        }
        // Auto mode shows the player's best tier across all modes.
        return data.modeToTier().entrySet().stream()
                .min(Comparator.comparingInt(entry -> tierRank(entry.getValue())))
                .map(entry -> new DisplayEntry(entry.getKey(), entry.getValue(), data.region()))
                .orElse(null);
    }

    /**
     * For each player in the world, this puts the player on the team for the current display
     * entry, or sends the player back to their original team. Afterwards it drops saved originals
     * that can no longer be restored, and deletes tier teams that are empty and not used on this
     * tick.
     */
    private void applyTierTeams(class_310 client) {
        class_269 scoreboard = client.field_1687.method_8428();
        Set<String> activeTeamNames = new HashSet<>();
        Set<String> onlinePlayers = new HashSet<>();

        for (class_742 player : client.field_1687.method_18456()) {
            if (player == null) continue;
            String ign = player.method_5477().getString();
            if (ign == null || ign.isBlank()) continue;
            onlinePlayers.add(ign);

            // The world's name is lower-cased to match the keys built by parsePlayers; the
            // original case is still used for all scoreboard calls.
            DisplayEntry display = displayCache.get(ign.toLowerCase(Locale.ROOT));
            if (display == null) {
                restoreOriginalTeam(scoreboard, ign);
                continue;
            }

            // Gives the team name. For example, mode nethpot with tier HT2 gives "att_np_ht2", and
            // with the region shown and set to EU it gives "att_np_ht2_eu". Each region therefore
            // gets its own team, because the prefix text differs.
            String targetName = teamName(display.mode(), display.tier())
                    + (config.showRegion && display.region() != null ? "_" + display.region().toLowerCase(Locale.ROOT) : "");
            activeTeamNames.add(targetName);
            class_268 current = scoreboard.method_1164(ign);
            // Remember a foreign team so it can be restored once no tier is shown.
            if (current != null && !current.method_1197().startsWith(TEAM_PREFIX)) {
                originalTeams.put(ign, current.method_1197());
                safelyRemove(scoreboard, ign, current);
                current = null;
            }
            // A player already on a different tier team is taken off it before joining the new
            // one; a player already on the right team is left alone.
            if (current != null && !current.method_1197().equals(targetName)) {
                safelyRemove(scoreboard, ign, current);
            }

            // The team is looked up by name first and created only when the lookup finds none. If
            // creation throws IllegalArgumentException, the lookup is tried again, and when it
            // still finds nothing the player is skipped.
            class_268 team = scoreboard.method_1153(targetName);
            if (team == null) {
                try {
                    team = scoreboard.method_1171(targetName);
                } catch (IllegalArgumentException ignored) {
                    team = scoreboard.method_1153(targetName);
                }
            }
            if (team == null) continue;
            // The prefix, colour and field_1442 setting are written again on every tick, so a
            // change of mode, region or display settings shows up even on a team that already
            // exists.
            team.method_1138(prefixText(display));
            team.method_1141(tierColor(display.tier()));
            team.method_1149(class_270.class_272.field_1442);
            knownTeams.add(targetName);
            // The player is added only when method_1164 finds no team for the name. If an earlier
            // removal failed silently, the player is not moved into a second team.
            if (scoreboard.method_1164(ign) == null) {
                try { scoreboard.method_1172(ign, team); } catch (IllegalStateException ignored) { }
            }
        }
        // A saved original is forgotten only when the player is offline and is no longer on a tier
        // team. An offline player who is still on a tier team keeps the entry, so it can be
        // restored later.
        originalTeams.keySet().removeIf(name -> {
            class_268 current = scoreboard.method_1164(name);
            return !onlinePlayers.contains(name) && (current == null || !current.method_1197().startsWith(TEAM_PREFIX));
        });
        cleanupUnusedTeams(scoreboard, activeTeamNames);
    }

    /**
     * A tier team not used on this tick is deleted only after it has no members left. A team that
     * has already vanished from the scoreboard is simply dropped from knownTeams. The loop works
     * on a copy, because it removes from knownTeams while iterating.
     */
    private void cleanupUnusedTeams(class_269 scoreboard, Set<String> activeTeamNames) {
        for (String teamName : new ArrayList<>(knownTeams)) {
            if (activeTeamNames.contains(teamName)) continue;
            class_268 team = scoreboard.method_1153(teamName);
            if (team == null) {
                knownTeams.remove(teamName);
                continue;
            }
            if (team.method_1204().isEmpty()) {
                scoreboard.method_1191(team);
                knownTeams.remove(teamName);
            }
        }
    }

    private void restoreOriginalTeam(class_269 scoreboard, String ign) {
        class_268 current = scoreboard.method_1164(ign);
        // Only a tier team is removed; a foreign team the player is on is left alone.
        if (current != null && current.method_1197().startsWith(TEAM_PREFIX)) {
            safelyRemove(scoreboard, ign, current);
        }
        String originalName = originalTeams.remove(ign);
        // The saved original is consumed even when it cannot be used. It is put back only when the
        // player now has no team and that team still exists.
        if (originalName == null || scoreboard.method_1164(ign) != null) return;
        class_268 original = scoreboard.method_1153(originalName);
        if (original != null) {
            try { scoreboard.method_1172(ign, original); } catch (IllegalStateException ignored) { }
        }
    }

    /**
     * The IllegalStateException is swallowed, so removing a name that is not on the team does
     * nothing instead of breaking the tick.
     */
    private static void safelyRemove(class_269 scoreboard, String ign, class_268 team) {
        try {
            scoreboard.method_1157(ign, team);
        } catch (IllegalStateException ignored) { }
    }

    /**
     * Called by "off": it empties every known tier team, deletes it and then gives each player
     * back their saved original team. When no world is loaded, the bookkeeping is simply
     * forgotten, since there is no scoreboard to change.
     */
    private void clearClientTeams() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            knownTeams.clear();
            originalTeams.clear();
            return;
        }
        class_269 scoreboard = client.field_1687.method_8428();
        // Each list is copied before the loop, because removing names and teams changes the
        // collections being iterated.
        for (String teamName : new ArrayList<>(knownTeams)) {
            class_268 team = scoreboard.method_1153(teamName);
            if (team == null) continue;
            for (String playerName : new ArrayList<>(team.method_1204())) {
                safelyRemove(scoreboard, playerName, team);
            }
            scoreboard.method_1191(team);
        }
        knownTeams.clear();
        // Goes through a copy of the keys, because restoreOriginalTeam removes each entry while it
        // runs.
        for (String ign : new ArrayList<>(originalTeams.keySet())) {
            restoreOriginalTeam(scoreboard, ign);
        }
    }

    /**
     * Joins three parts: the mode icon in the mode's colour, the tier in bold in the tier's
     * colour, and, if enabled and known, the region in its own colour. Each part ends in a space,
     * so the player name follows after a gap.
     */
    private class_5250 prefixText(DisplayEntry display) {
        class_5250 prefix = class_2561.method_43470(modeIcon(display.mode()) + " ").method_27692(modeColor(display.mode()))
                .method_10852(class_2561.method_43470(display.tier() + " ").method_27695(tierColor(display.tier()), class_124.field_1067));
        if (config.showRegion && display.region() != null) {
            prefix.method_10852(class_2561.method_43470(display.region() + " ").method_27692(regionColor(display.region())));
        }
        return prefix;
    }

    private void runSearch(FabricClientCommandSource source, String input) {
        // Looks up the trimmed, lower-cased name exactly, the same way the map keys were built.
        PlayerTierData data = players.get(input.trim().toLowerCase(Locale.ROOT));
        if (data == null) {
            feedback(source, "Player not found in cached rankings.", class_124.field_1061);
            // When no exact match exists, it suggests up to five cached names that contain the
            // input, ignoring case, in natural String order.
            List<String> suggestions = players.values().stream()
                    .map(PlayerTierData::ign)
                    .filter(ign -> ign.toLowerCase(Locale.ROOT).contains(input.toLowerCase(Locale.ROOT)))
                    .sorted()
                    .limit(5)
                    .toList();
            if (!suggestions.isEmpty()) {
                source.sendFeedback(class_2561.method_43470("Possible matches: " + String.join(", ", suggestions))
                        .method_27692(class_124.field_1054));
            }
            return;
        }
        source.sendFeedback(header().method_10852(class_2561.method_43470(" " + data.ign()).method_27695(class_124.field_1068, class_124.field_1067)));
        if (data.region() != null) {
            source.sendFeedback(class_2561.method_43470("Region: ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(data.region()).method_27692(regionColor(data.region()))));
        }
        for (String mode : DISPLAY_MODE_ORDER) {
            String tier = data.modeToTier().get(mode);
            if (tier != null) {
                source.sendFeedback(class_2561.method_43470("- " + displayModeName(mode) + ": ").method_27692(modeColor(mode))
                        .method_10852(class_2561.method_43470(tier).method_27695(tierColor(tier), class_124.field_1067)));
            }
        }
    }

    private void sendHelp(FabricClientCommandSource source) {
        source.sendFeedback(header().method_10852(class_2561.method_43470(" Commands").method_27695(class_124.field_1068, class_124.field_1067)));
        source.sendFeedback(class_2561.method_43470("/axistiertagger on|off|refresh|status").method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43470("/axistiertagger mode <auto|gamemode>").method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43470("/axistiertagger region <on|off>").method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43470("/axistiertagger search <player>").method_27692(class_124.field_1080));
    }

    /**
     * Prints the settings and the fetch state read from fields shared with the fetch thread, so
     * the values may reflect a fetch that finishes during the printout.
     */
    private void sendStatus(FabricClientCommandSource source) {
        source.sendFeedback(header().method_10852(class_2561.method_43470(" Status").method_27695(class_124.field_1068, class_124.field_1067)));
        source.sendFeedback(class_2561.method_43470("Enabled: " + config.enabled).method_27692(config.enabled ? class_124.field_1060 : class_124.field_1061));
        source.sendFeedback(class_2561.method_43470("Display mode: " + displayModeName(config.displayMode)).method_27692(class_124.field_1075));
        source.sendFeedback(class_2561.method_43470("Cached players: " + players.size()).method_27692(class_124.field_1080));
        // The age is shown in whole seconds since the last successful fetch or since the cache
        // file's modification time.
        String age = lastUpdatedAt == 0L ? "never"
                : Duration.ofMillis(System.currentTimeMillis() - lastUpdatedAt).toSeconds() + "s ago";
        source.sendFeedback(class_2561.method_43470("Last update: " + age).method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43470("Last error: " + lastError).method_27692("None".equals(lastError) ? class_124.field_1060 : class_124.field_1054));
        source.sendFeedback(class_2561.method_43470("API configured: " + isApiConfigured()).method_27692(isApiConfigured() ? class_124.field_1060 : class_124.field_1061));
    }

    /**
     * Prefixes every command reply with the bracketed header, so all replies look the same.
     */
    private void feedback(FabricClientCommandSource source, String message, class_124 color) {
        source.sendFeedback(header().method_10852(class_2561.method_43470(" " + message).method_27692(color)));
    }

    private static class_5250 header() {
        return class_2561.method_43470("[").method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43470("Axis TierTagger").method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470("]").method_27692(class_124.field_1063));
    }

    private static void chat(class_2561 text) {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1705 != null) client.field_1705.method_1743().method_1812(text);
    }

    /**
     * A missing or empty file gives the defaults, which are then written out. A file that exists
     * but cannot be read or parsed also gives the defaults, but is not overwritten, so a
     * hand-edited file is not lost.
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
        // config is assigned before sanitizeConfig, because sanitizeConfig reads and writes the
        // field rather than a parameter.
        config = loaded;
        sanitizeConfig();
        if (!unreadable) saveConfig();
        return config;
    }

    /**
     * Keeps the loaded config in range. For example, cacheMinutes 0 becomes 1 and 90 becomes 60. A
     * rejected or null apiUrl becomes the default. An unknown or null displayMode becomes "auto",
     * and aliases are stored in their normal form.
     */
    private void sanitizeConfig() {
        config.cacheMinutes = Math.max(1, Math.min(60, config.cacheMinutes));
        config.apiUrl = isAllowedApiUrl(config.apiUrl) ? config.apiUrl : DEFAULT_API_URL;
        String mode = "auto".equalsIgnoreCase(config.displayMode) ? "auto" : normalizeMode(config.displayMode);
        config.displayMode = mode == null ? "auto" : mode;
    }

    /**
     * It is synchronized so that two saves from command handlers cannot interleave their writes.
     */
    private synchronized void saveConfig() {
        writeAtomically(configPath, GSON.toJson(config));
    }

    /**
     * Fills players from the previous session's file so tags can show before the first fetch
     * finishes. lastUpdatedAt is taken from the file's modification time. Any read or parse error
     * leaves the state as it was.
     */
    private void loadDiskCache() {
        try {
            // It adds to players without removing entries, which is acceptable only because this
            // runs once, at start-up, while the map is still empty.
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
     * Writes to a sibling "<name>.tmp" file and then moves it over the target, so a crash while
     * writing never leaves a half-written target. All I/O errors are swallowed, and a failed save
     * leaves the old file in place.
     */
    private static void writeAtomically(Path target, String contents) {
        try {
            Files.createDirectories(target.getParent());
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(temporary, contents, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                // Fall back to a plain replace where atomic moves are unsupported.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets the backoff and makes the fetch due at once, so the next in-world tick starts one. A
     * fetch already running is not interrupted, and a new one starts only after it ends.
     */
    private void requestRefresh() {
        retryDelayMs = MIN_RETRY_MS;
        nextFetchAt = 0L;
    }

    private boolean isApiConfigured() {
        return isAllowedApiUrl(config.apiUrl);
    }

    private static boolean isAllowedApiUrl(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (host == null || uri.getQuery() != null || uri.getFragment() != null) return false;
            boolean secure = "https".equalsIgnoreCase(uri.getScheme());
            boolean local = ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host))
                    && "http".equalsIgnoreCase(uri.getScheme());
            return (secure || local) && uri.getPath().endsWith("/api/rankings/overall");
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Maps HT1 to 0 and LT5 to 9. An unknown tier gets Integer.MAX_VALUE, so in auto mode it loses
     * to every real tier.
     */
    private static int tierRank(String tier) {
        int index = TIER_ORDER.indexOf(tier);
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    private static String normalizeTier(String input) {
        if (input == null) return null;
        // Removes everything except letters and digits after upper-casing, so "ht 2" and "Lt-5"
        // become "HT2" and "LT5"; "HT6" is still rejected.
        String tier = input.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        return TIER_ORDER.contains(tier) ? tier : null;
    }

    /**
     * Returns one of NA, EU, SA, AS or AU for the spellings listed, and null for anything else,
     * including an empty string.
     */
    private static String normalizeRegion(String input) {
        if (input == null) return null;
        return switch (normalizeComponent(input)) {
            case "na", "northamerica", "america" -> "NA";
            case "eu", "europe" -> "EU";
            case "sa", "southamerica" -> "SA";
            case "as", "asia" -> "AS";
            case "au", "australia", "oceania", "oc" -> "AU";
            default -> null;
        };
    }

    /**
     * Maps many spellings to the eleven mode keys, so "Netherite Pot" becomes "nethpot" through
     * "netheritepot". It returns null for unknown input, and for null input through the empty
     * component.
     */
    private static String normalizeMode(String input) {
        return switch (normalizeComponent(input)) {
            case "crystal", "cpvp" -> "crystal";
            case "mace" -> "mace";
            case "sword" -> "sword";
            case "nethpot", "neth", "pot", "netherite", "netheritepot", "netheritepotion" -> "nethpot";
            case "diapot", "dia", "diamondpot", "diamondpotion", "potion" -> "diapot";
            case "uhc" -> "uhc";
            case "axe" -> "axe";
            case "smp" -> "smp";
            case "diasmp", "diamondsmp" -> "diasmp";
            case "spearmace", "spear" -> "spearmace";
            case "cart", "minecart" -> "cart";
            default -> null;
        };
    }

    private static String normalizeComponent(String input) {
        // A null input becomes the empty string, so the switches that call this never receive
        // null.
        return input == null ? "" : input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Gives the name shown to the user. "auto" and null both show as "Auto", and an unknown key is
     * shown as it is.
     */
    private static String displayModeName(String mode) {
        if (mode == null || "auto".equals(mode)) return "Auto";
        return switch (mode) {
            case "crystal" -> "Crystal";
            case "mace" -> "Mace";
            case "sword" -> "Sword";
            case "nethpot" -> "Netherite Potion";
            case "diapot" -> "Diamond Potion";
            case "uhc" -> "UHC";
            case "axe" -> "Axe";
            case "smp" -> "SMP";
            case "diasmp" -> "DiaSMP";
            case "spearmace" -> "Spear-Mace";
            case "cart" -> "Cart";
            default -> mode;
        };
    }

    private static class_124 tierColor(String tier) {
        return TIER_COLORS.getOrDefault(tier, class_124.field_1080);
    }

    private static class_124 regionColor(String region) {
        return switch (region) {
            case "NA" -> class_124.field_1075;
            case "EU" -> class_124.field_1060;
            case "SA" -> class_124.field_1065;
            case "AS" -> class_124.field_1076;
            case "AU" -> class_124.field_1054;
            default -> class_124.field_1080;
        };
    }

    private static class_124 modeColor(String mode) {
        return switch (mode) {
            case "crystal", "uhc" -> class_124.field_1061;
            case "mace", "spearmace" -> class_124.field_1076;
            case "sword" -> class_124.field_1054;
            case "nethpot" -> class_124.field_1078;
            case "diapot" -> class_124.field_1079;
            case "axe", "cart" -> class_124.field_1060;
            case "smp", "diasmp" -> class_124.field_1075;
            default -> class_124.field_1080;
        };
    }

    // Private-use glyphs supplied by the mod's font resources.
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
     * Uses a two-letter code for each mode, so the team name stays short. A mode not in the switch
     * gets "xx".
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
        return TEAM_PREFIX + code + "_" + tier.toLowerCase(Locale.ROOT);
    }

    /**
     * Serialised with Gson to the config file. The field initialisers are the defaults used when
     * the file is missing or cannot be read.
     */
    private static final class ConfigData {
        boolean enabled = true;
        int cacheMinutes = 5;
        String apiUrl = DEFAULT_API_URL;
        String displayMode = "auto";
        boolean showRegion = true;
    }

    /**
     * Holds the name as it appears in the ranking data, a normalised region or null, and a map
     * from mode key to a normalised tier.
     */
    private record PlayerTierData(String ign, String region, Map<String, String> modeToTier) { }

    /**
     * The single mode and tier chosen for a player's prefix, along with that player's region,
     * which may be null.
     */
    private record DisplayEntry(String mode, String tier, String region) { }
}
