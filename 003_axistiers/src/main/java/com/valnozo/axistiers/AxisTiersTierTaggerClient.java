/*
 * Shows each player's best ranking tier as a colored name-tag prefix in a Fabric client, by
 * fetching a rankings JSON document and grouping players into client-side scoreboard teams. On
 * every client tick, onClientTick starts a background fetch once nextFetchAt has passed, then
 * applyTierTeams syncs teams for the players in the loaded world. The HTTP callback parses the
 * body into ignToPlayerData and derives each player's best mode and tier into ignToDisplayEntry,
 * which is the only map applyTierTeams reads. knownTeams records the prefixed teams so they can be
 * dropped once empty, or all at once when the display is turned off.
 */
package com.valnozo.axistiers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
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

/**
 * Client-only entry point; all scoreboard work happens on the client tick thread, while the fetch
 * callback runs on the HTTP client's executor and only touches the concurrent maps, the fetch flag
 * and nextFetchAt.
 */
@Environment(EnvType.CLIENT)
public class AxisTiersTierTaggerClient implements ClientModInitializer {
    /**
     * Endpoint polled by refreshAsync; its body must be a JSON object with a "players" array for
     * parsePlayers to accept it.
     */
    private static final String API_URL = "http://rankings.example:11589/api/rankings/overall";
    /**
     * Gap before the next attempt after a fetch starts, fails or returns nothing usable; a
     * successful fetch replaces it with config.cacheMinutes.
     */
    private static final long RETRY_INTERVAL_MS = 8_000L;
    /**
     * Marks the teams this class owns, so applyTierTeams only strips players from teams that start
     * with it when they have no tier.
     */
    private static final String TEAM_PREFIX = "att_";

    /**
     * Order of the per-mode lines in the search output; entries must match the strings
     * normalizeMode returns, since they are looked up in modeToTier.
     */
    private static final List<String> DISPLAY_MODE_ORDER = List.of("crystal", "mace", "sword", "nethpot", "diapot", "uhc", "axe", "smp", "diasmp", "spearmace", "cart");
    /**
     * Best tier first: a tier's index is its rank in tierRank, so HT1 (0) beats LT5 (9). It also
     * acts as the whitelist in normalizeTier.
     */
    private static final List<String> TIER_ORDER = List.of("HT1", "LT1", "HT2", "LT2", "HT3", "LT3", "HT4", "LT4", "HT5", "LT5");

    /**
     * HT and LT of the same number share one color constant; a tier not in this map gets
     * field_1068 through getTierColor.
     */
    private static final Map<String, class_124> TIER_COLORS = Map.of(
            "HT1", class_124.field_1061,
            "LT1", class_124.field_1061,
            "HT2", class_124.field_1065,
            "LT2", class_124.field_1065,
            "HT3", class_124.field_1054,
            "LT3", class_124.field_1054,
            "HT4", class_124.field_1060,
            "LT4", class_124.field_1060,
            "HT5", class_124.field_1075,
            "LT5", class_124.field_1075
    );

    /**
     * Only the connect phase is limited here; refreshAsync adds a 12-second timeout for the whole
     * request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    /**
     * Keyed by lower-cased name as produced by parsePlayers; written by the fetch callback and
     * read by the search commands.
     */
    private final Map<String, PlayerTierData> ignToPlayerData = new ConcurrentHashMap<>();
    /**
     * Derived from ignToPlayerData by rebuildDisplayCache and holds only players with at least one
     * valid tier, so a missing key means no prefix.
     */
    private final Map<String, DisplayEntry> ignToDisplayEntry = new ConcurrentHashMap<>();
    /**
     * Guards against overlapping requests; set in refreshAsync and cleared in the callback's
     * finally block.
     */
    private final AtomicBoolean fetchInProgress = new AtomicBoolean(false);
    /**
     * Team names this class has configured, so cleanup can check them without scanning the whole
     * scoreboard.
     */
    private final Set<String> knownTeams = ConcurrentHashMap.newKeySet();

    /**
     * Zero makes the first eligible tick fetch at once.
     */
    private long nextFetchAt = 0L;

    /**
     * Built fresh in onInitializeClient with ConfigData's defaults, then range-checked by
     * sanitizeConfig.
     */
    private ConfigData config;

    /**
     * Records at startup whether a mod with id "tier-tagger" is loaded.
     */
    private boolean tierTaggerInstalled = false;

    /**
     * Sets up config first because the tick handler and commands read it; the tick handler does
     * nothing until a world is loaded.
     */
    @Override
    public void onInitializeClient() {
        config = new ConfigData();
        sanitizeConfig();
        migrateLegacyConfig();

        tierTaggerInstalled = FabricLoader.getInstance().isModLoaded("tier-tagger");

        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);
        registerCommands();
    }

    /**
     * Registers /axistiertagger with on, off and search <ign> subcommands (bare form prints help),
     * plus a top-level /search <ign> that runs the same search. StringArgumentType.word() takes a
     * single unquoted token, so names with spaces cannot be searched.
     */
    private void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("axistiertagger")
                    .then(ClientCommandManager.literal("on").executes(context -> {
                        // Turning on only flips the flag; the next tick starts a fetch if
                        // nextFetchAt has passed and rebuilds teams from the cache.
                        config.enabled = true;
                        context.getSource().sendFeedback(header().method_10852(class_2561.method_43470(" Enabled tier nametag display.").method_27692(class_124.field_1060)));
                        sendCommandHelp(context.getSource().getClient());
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("off").executes(context -> {
                        // The tick handler skips all team work while disabled, so existing
                        // prefixed teams must be removed here or they would stay on screen.
                        config.enabled = false;
                        clearClientTeams();
                        context.getSource().sendFeedback(header().method_10852(class_2561.method_43470(" Disabled tier nametag display.").method_27692(class_124.field_1061)));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("search")
                            .then(ClientCommandManager.argument("ign", StringArgumentType.word())
                                    .executes(context -> {
                                        runSearchCommand(context.getSource().getClient(), StringArgumentType.getString(context, "ign"));
                                        return 1;
                                    })
                            )
                    )
                    .executes(context -> {
                        sendCommandHelp(context.getSource().getClient());
                        return 1;
                    })
            );

            dispatcher.register(ClientCommandManager.literal("search")
                    .then(ClientCommandManager.argument("ign", StringArgumentType.word())
                            .executes(context -> {
                                runSearchCommand(context.getSource().getClient(), StringArgumentType.getString(context, "ign"));
                                return 1;
                            })
                    )
            );
        });
    }

    /**
     * Builds a new bracketed label on each call, so appending a message to the returned text
     * leaves other messages unaffected.
     */
    private class_5250 header() {
        return class_2561.method_43470("[")
                .method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43470("Axis TierTagger").method_27695(class_124.field_1076, class_124.field_1067))
                .method_10852(class_2561.method_43470("]").method_27692(class_124.field_1063));
    }

    /**
     * Prints three help lines; does nothing when the client or its field_1705 is not yet
     * available.
     */
    private void sendCommandHelp(class_310 client) {
        if (client != null && client.field_1705 != null) {
            client.field_1705.method_1743().method_1812(header().method_10852(class_2561.method_43470(" Commands:").method_27695(class_124.field_1068, class_124.field_1067)));
            client.field_1705.method_1743().method_1812(class_2561.method_43470("/AxisTierTagger ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470("<on>").method_27695(class_124.field_1060, class_124.field_1067))
                    .method_10852(class_2561.method_43470(", ").method_27692(class_124.field_1063))
                    .method_10852(class_2561.method_43470("<off>").method_27695(class_124.field_1061, class_124.field_1067)));
            client.field_1705.method_1743().method_1812(class_2561.method_43470("/AxisTierTagger ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470("<search>").method_27695(class_124.field_1075, class_124.field_1067))
                    .method_10852(class_2561.method_43470(" <player>").method_27692(class_124.field_1068)));
        }
    }

    /**
     * Searches only the cached fetch results, so before the first successful fetch every lookup
     * reports not found. Blank input or a missing client makes it return silently.
     */
    private void runSearchCommand(class_310 client, String ignInput) {
        if (client != null && client.field_1705 != null && ignInput != null && !ignInput.isBlank()) {
            PlayerTierData data = findPlayerData(ignInput);
            if (data == null) {
                client.field_1705.method_1743().method_1812(header().method_10852(class_2561.method_43470(" Player not found in cached tier data.").method_27692(class_124.field_1061)));
                // Up to five cached names containing the input are offered when no exact match
                // exists.
                List<String> suggestions = findSuggestions(ignInput);
                if (!suggestions.isEmpty()) {
                    client.field_1705.method_1743().method_1812(class_2561.method_43470("Possible matches: ").method_27692(class_124.field_1080).method_10852(class_2561.method_43470(String.join(", ", suggestions)).method_27692(class_124.field_1068)));
                }
                return;
            }

            // Null when the player has no valid tiers, which the next lines show as "Unranked"
            // with no mode in parentheses.
            DisplayEntry displayEntry = resolveDisplayEntry(data);
            client.field_1705.method_1743().method_1812(header().method_10852(class_2561.method_43470(" Search Result").method_27695(class_124.field_1065, class_124.field_1067)));
            client.field_1705.method_1743().method_1812(class_2561.method_43470("Player: ").method_27692(class_124.field_1068).method_10852(class_2561.method_43470(data.ign).method_27695(class_124.field_1075, class_124.field_1067)));
            client.field_1705.method_1743().method_1812(class_2561.method_43470("Highest Tier: ").method_27692(class_124.field_1068)
                    .method_10852(formatTierText(displayEntry == null ? "Unranked" : displayEntry.tier()))
                    .method_10852(class_2561.method_43470(displayEntry == null ? "" : " (" + toDisplayModeName(displayEntry.mode()) + ")").method_27692(class_124.field_1080)));
            client.field_1705.method_1743().method_1812(class_2561.method_43470("Rankings:").method_27695(class_124.field_1068, class_124.field_1067));

            // Modes the player has no tier in are skipped, so a player with an empty tier map gets
            // only the header lines.
            for (String mode : DISPLAY_MODE_ORDER) {
                String tier = data.modeToTier.get(mode);
                if (tier == null) continue;
                client.field_1705.method_1743().method_1812(class_2561.method_43470("- " + toDisplayModeName(mode) + ": ").method_27692(getModeColor(mode)).method_10852(formatTierText(tier)));
            }
        }
    }

    /**
     * Null or any casing of "Unranked" yields the plain Unranked text; any other string is shown
     * in its tier color plus a second formatting constant.
     */
    private class_5250 formatTierText(String tier) {
        if (tier != null && !"Unranked".equalsIgnoreCase(tier)) {
            return class_2561.method_43470(tier).method_27695(getTierColor(tier), class_124.field_1067);
        }
        return class_2561.method_43470("Unranked").method_27692(class_124.field_1080);
    }

    /**
     * The switch covers the older modes; diasmp, spearmace and cart fall to the default and are
     * then overridden below. mode must be non-null because of the equals calls.
     */
    private class_124 getModeColor(String mode) {
        class_124 color = switch (mode) {
            case "crystal" -> class_124.field_1076;
            case "mace" -> class_124.field_1078;
            case "sword" -> class_124.field_1075;
            case "nethpot" -> class_124.field_1079;
            case "diapot" -> class_124.field_1061;
            case "uhc" -> class_124.field_1076;
            case "axe" -> class_124.field_1060;
            case "smp" -> class_124.field_1054;
            default -> class_124.field_1068;
        };

        if (mode.equals("diasmp")) {
            color = class_124.field_1054;
        } else if (mode.equals("spearmace")) {
            color = class_124.field_1078;
        } else if (mode.equals("cart")) {
            color = class_124.field_1060;
        }

        return color;
    }

    /**
     * Substring match on lower-cased names, so "ab" matches a stored name such as "Xaby". Stops at
     * five, in the map's iteration order rather than sorted.
     */
    private List<String> findSuggestions(String ignInput) {
        List<String> suggestions = new ArrayList<>();
        String key = ignInput.toLowerCase(Locale.ROOT);
        for (PlayerTierData playerData : ignToPlayerData.values()) {
            if (!playerData.ignLower.contains(key)) continue;
            suggestions.add(playerData.ign);
            if (suggestions.size() >= 5) break;
        }
        return suggestions;
    }

    /**
     * The direct lookup works because keys are lower-cased names; the scan is a second,
     * case-insensitive pass. Returns null when nothing matches, including on an empty cache.
     */
    private PlayerTierData findPlayerData(String ignInput) {
        String key = ignInput.toLowerCase(Locale.ROOT);
        PlayerTierData exact = ignToPlayerData.get(key);
        if (exact != null) return exact;

        for (PlayerTierData playerData : ignToPlayerData.values()) {
            if (playerData.ignLower.equals(key) || playerData.ign.equalsIgnoreCase(ignInput)) {
                return playerData;
            }
        }
        return null;
    }

    /**
     * Both the world field and method_1562() must be present before any fetch or team change
     * happens.
     */
    private void onClientTick(class_310 client) {
        if (client == null || client.field_1687 == null || client.method_1562() == null) return;
        if (!config.enabled) return;

        long now = System.currentTimeMillis();
        // refreshAsync pushes nextFetchAt forward itself, so this fires at most once per retry or
        // cache interval.
        if (now >= nextFetchAt) {
            refreshAsync(now);
        }

        applyTierTeams(client);
    }

    /**
     * Runs every tick: each player in the world is moved to the one team that matches their best
     * mode and tier, and teams no longer used this tick are considered for removal afterwards.
     */
    private void applyTierTeams(class_310 client) {
        if (client.field_1687 == null || client.method_1562() == null) return;

        class_269 scoreboard = client.field_1687.method_8428();
        Set<String> activeTeamNames = new HashSet<>();

        for (class_742 player : client.field_1687.method_18456()) {
            if (player == null) continue;

            String ign = player.method_5477().getString();
            if (ign == null || ign.isBlank()) continue;

            // Names are matched by lower-casing the displayed name, the same form used for cache
            // keys.
            DisplayEntry displayEntry = ignToDisplayEntry.get(ign.toLowerCase(Locale.ROOT));
            class_268 current = scoreboard.method_1164(ign);

            if (displayEntry == null) {
                // Players without a tier are removed only from prefixed teams; other teams they
                // belong to are left alone.
                if (current != null && current.method_1197().startsWith(TEAM_PREFIX)) {
                    safelyRemovePlayerFromTeam(scoreboard, ign, current);
                }
                continue;
            }

            // Players with the same best mode and tier share one team, e.g. every crystal HT1
            // player joins att_crystal_ht1.
            String teamName = getTeamNameForDisplay(displayEntry.mode(), displayEntry.tier());
            activeTeamNames.add(teamName);

            class_268 team = scoreboard.method_1153(teamName);
            if (team == null) {
                try {
                    // If creation throws IllegalArgumentException the team is looked up again; if
                    // it is still missing the player is skipped for this tick.
                    team = scoreboard.method_1171(teamName);
                } catch (IllegalArgumentException ignored) {
                    team = scoreboard.method_1153(teamName);
                }
            }

            if (team == null) continue;

            // Prefix and color are reapplied on every tick; a player whose tier changes moves to
            // another team name instead of this team being edited.
            team.method_1138(getPrefixText(displayEntry));
            team.method_1141(getTierColor(displayEntry.tier()));
            team.method_1149(class_270.class_272.field_1442);
            knownTeams.add(teamName);

            // A player on any team with a different name, including one without the prefix, is
            // taken off it so the join below can proceed.
            if (current != null && !current.method_1197().equals(teamName)) {
                safelyRemovePlayerFromTeam(scoreboard, ign, current);
            }

            // Joins only when the player is now on no team, so a player already in the right team
            // is not re-added every tick.
            if (scoreboard.method_1164(ign) == null) {
                try {
                    scoreboard.method_1172(ign, team);
                } catch (IllegalStateException ignored) {
                }
            }
        }

        cleanupUnusedTeams(scoreboard, activeTeamNames);
    }

    /**
     * A team unused this tick is removed only once it has no members; a team already gone from the
     * scoreboard is just forgotten.
     */
    private void cleanupUnusedTeams(class_269 scoreboard, Set<String> activeTeamNames) {
        for (String teamName : new ArrayList<>(knownTeams)) {
            if (activeTeamNames.contains(teamName)) continue;

            class_268 team = scoreboard.method_1153(teamName);
            if (team == null) {
                knownTeams.remove(teamName);
                continue;
            }

            if (!team.method_1204().isEmpty()) continue;

            scoreboard.method_1191(team);
            knownTeams.remove(teamName);
        }
    }

    /**
     * Swallows IllegalStateException, letting removal be attempted even when membership has
     * already changed.
     */
    private void safelyRemovePlayerFromTeam(class_269 scoreboard, String ign, class_268 team) {
        try {
            scoreboard.method_1157(ign, team);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Team names are kept to 16 characters by trimming the mode part. Example: spearmace and HT1
     * give "att_spearmace_ht1" (17), so one character is cut to "att_spearmac_ht1"; crystal and
     * LT2 give "att_crystal_lt2" (15), unchanged.
     */
    private String getTeamNameForDisplay(String mode, String tier) {
        String normalizedMode = normalizeComponent(mode);
        String normalizedTier = normalizeComponent(tier);
        String base = TEAM_PREFIX + normalizedMode + "_" + normalizedTier;
        return base.length() > 16 ? TEAM_PREFIX + normalizedMode.substring(0, normalizedMode.length() - (base.length() - 16)) + "_" + normalizedTier : base;
    }

    /**
     * Produces "<icon> <tier> ", with the icon in the mode color and the tier in the tier color
     * plus a second formatting constant, e.g. " HT1 " after the crystal character.
     */
    private class_2561 getPrefixText(DisplayEntry displayEntry) {
        String icon = getModeIcon(displayEntry.mode());

        return class_2561.method_43470(icon + " ")
                .method_27692(getModeColor(displayEntry.mode()))
                .method_10852(class_2561.method_43470(displayEntry.tier() + " ")
                        .method_27695(getTierColor(displayEntry.tier()), class_124.field_1067));
    }

    /**
     * Maps a mode to a single Unicode private-use character; diasmp, spearmace and cart are
     * handled inside the default branch.
     */
    private String getModeIcon(String mode) {
        String normalized = normalizeMode(mode);

        return switch (normalized) {
            case "crystal" -> "\uE102";
            case "mace" -> "\uE104";
            case "sword" -> "\uE108";
            case "nethpot" -> "\uE106";
            case "diapot" -> "\uE107";
            case "uhc" -> "\uE103";
            case "axe" -> "\uE101";
            case "smp" -> "\uE105";
            default -> {
                if (normalized.equals("diasmp")) {
                    yield "\uE109";
                }

                if (normalized.equals("spearmace")) {
                    yield "\uE10A";
                }

                if (normalized.equals("cart")) {
                    yield "\uE10B";
                }

                yield "\uE102";
            }
        };
    }

    /**
     * Called by the off command: empties and removes every known team, forgetting names whose team
     * is already gone. Returns early when there is no world, leaving knownTeams as it is.
     */
    private void clearClientTeams() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return;

        class_269 scoreboard = client.field_1687.method_8428();
        for (String teamName : new ArrayList<>(knownTeams)) {
            class_268 team = scoreboard.method_1153(teamName);
            if (team == null) {
                knownTeams.remove(teamName);
                continue;
            }

            // Members are copied first because removing them changes the team's own member
            // collection.
            for (String playerName : new ArrayList<>(team.method_1204())) {
                safelyRemovePlayerFromTeam(scoreboard, playerName, team);
            }

            scoreboard.method_1191(team);
            knownTeams.remove(teamName);
        }
    }

    /**
     * Starts at most one request at a time. Both paths set the next attempt 8 seconds out, so a
     * failed or empty response is retried after that delay, while a success reschedules by
     * config.cacheMinutes.
     */
    private void refreshAsync(long now) {
        if (!fetchInProgress.compareAndSet(false, true)) {
            nextFetchAt = now + RETRY_INTERVAL_MS;
            return;
        }

        nextFetchAt = now + RETRY_INTERVAL_MS;

        HttpRequest request = HttpRequest.newBuilder(URI.create(API_URL))
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .GET()
                .timeout(Duration.ofSeconds(12))
                .build();

        // Any failure, non-200 status, blank body or parse result with no players leaves the
        // previous cache untouched.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, throwable) -> {
            try {
                if (throwable != null || response == null || response.statusCode() != 200 || response.body() == null || response.body().isBlank()) {
                    return;
                }

                Map<String, PlayerTierData> parsed = parsePlayers(response.body());
                if (parsed.isEmpty()) {
                    return;
                }

                // Adding before pruning keeps the map from ever being empty during the swap while
                // the client thread reads it.
                ignToPlayerData.putAll(parsed);
                ignToPlayerData.keySet().retainAll(parsed.keySet());
                rebuildDisplayCache();
                // Math.max keeps the interval at least one minute even if cacheMinutes is zero or
                // negative.
                nextFetchAt = System.currentTimeMillis() + Duration.ofMinutes(Math.max(1, config.cacheMinutes)).toMillis();
            } catch (RuntimeException ignored) {
            } finally {
                // Releasing the flag in finally means even an exception in parsing or caching lets
                // the next attempt run.
                fetchInProgress.set(false);
            }
        });
    }

    /**
     * Expects {"players":[{"ign":"...","modes":{"<mode>":"<tier>"}}]}; malformed JSON or a wrong
     * shape yields an empty map instead of an exception.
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
        JsonObject root = rootElement.getAsJsonObject();

        JsonElement playersElement = root.get("players");
        if (playersElement == null || !playersElement.isJsonArray()) return result;

        playersElement.getAsJsonArray().forEach(entry -> {
            if (!entry.isJsonObject()) return;
            JsonObject playerObject = entry.getAsJsonObject();

            JsonElement ignElement = playerObject.get("ign");
            if (ignElement == null || !ignElement.isJsonPrimitive()) return;

            // Names are trimmed; an empty name skips the entry.
            String ign = ignElement.getAsString().trim();
            if (ign.isEmpty()) return;

            String ignLower = ign.toLowerCase(Locale.ROOT);
            Map<String, String> modeToTier = new HashMap<>();

            JsonElement modesElement = playerObject.get("modes");
            if (modesElement != null && modesElement.isJsonObject()) {
                JsonObject modesObject = modesElement.getAsJsonObject();

                for (Map.Entry<String, JsonElement> modeEntry : modesObject.entrySet()) {
                    JsonElement tierElement = modeEntry.getValue();
                    if (tierElement == null || !tierElement.isJsonPrimitive()) continue;

                    // Mode keys and tier values are both normalized, and pairs either side rejects
                    // are dropped, e.g. "Neth-Pot": "ht 2" becomes nethpot -> HT2.
                    String modeKey = normalizeMode(modeEntry.getKey());
                    if (modeKey == null) continue;

                    String tier = normalizeTier(tierElement.getAsString());
                    if (tier == null) continue;
                    modeToTier.put(modeKey, tier);
                }
            }

            // A player with no valid modes is still stored with an empty map, so search can find
            // them and show Unranked. Two names that differ only in case collapse to one key, and
            // the later entry wins.
            result.put(ignLower, new PlayerTierData(ign, ignLower, modeToTier));
        });

        return result;
    }

    /**
     * Builds the new map off to the side, then adds before pruning, for the same reason as the
     * player-data swap.
     */
    private void rebuildDisplayCache() {
        Map<String, DisplayEntry> rebuilt = new HashMap<>();
        for (Map.Entry<String, PlayerTierData> entry : ignToPlayerData.entrySet()) {
            DisplayEntry displayEntry = resolveDisplayEntry(entry.getValue());
            if (displayEntry != null) {
                rebuilt.put(entry.getKey(), displayEntry);
            }
        }
        ignToDisplayEntry.putAll(rebuilt);
        ignToDisplayEntry.keySet().retainAll(rebuilt.keySet());
    }

    /**
     * Picks the entry with the lowest tier rank, e.g. {sword: LT3 (5), mace: HT2 (2)} gives mace
     * HT2. On equal ranks the result follows the map's iteration order.
     */
    private DisplayEntry resolveDisplayEntry(PlayerTierData data) {
        if (data == null || data.modeToTier.isEmpty()) return null;

        return data.modeToTier.entrySet().stream()
                .min(Comparator.comparingInt(entry -> tierRank(entry.getValue())))
                .map(entry -> new DisplayEntry(entry.getKey(), entry.getValue()))
                .orElse(null);
    }

    private int tierRank(String tier) {
        int index = TIER_ORDER.indexOf(tier);
        // Unknown tiers rank last; parsed tiers are always in TIER_ORDER because normalizeTier
        // filters them.
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * Strips non-alphanumerics and lower-cases, then maps known aliases to canonical modes, e.g.
     * "CPvP" -> crystal and "Diamond Pot" -> diapot. Returns null for null, blank or unrecognized
     * input.
     */
    private String normalizeMode(String input) {
        if (input == null) return null;
        String mode = normalizeComponent(input);

        if (mode.isBlank()) return null;
        if (mode.equals("diasmp")) return "diasmp";
        if (mode.equals("spearmace")) return "spearmace";
        if (mode.equals("cart")) return "cart";

        return switch (mode) {
            case "crystal", "cpvp" -> "crystal";
            case "mace" -> "mace";
            case "sword" -> "sword";
            case "nethpot", "neth", "pot", "netherite", "netheritepot" -> "nethpot";
            case "smp" -> "smp";
            case "axe" -> "axe";
            case "diapot", "dia", "diamondpot", "potion" -> "diapot";
            case "uhc" -> "uhc";
            default -> null;
        };
    }

    /**
     * Upper-cases and strips non-alphanumerics, so "ht-1" or "Ht 1" become HT1; anything not in
     * TIER_ORDER returns null.
     */
    private String normalizeTier(String input) {
        if (input == null) return null;
        String tier = input.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        return TIER_ORDER.contains(tier) ? tier : null;
    }

    /**
     * Gives the display label for a mode, passing the input through normalizeMode first so aliases
     * get the same label.
     */
    private String toDisplayModeName(String mode) {
        String normalized = normalizeMode(mode);

        if (normalized.equals("diasmp")) return "DiaSMP";
        if (normalized.equals("spearmace")) return "Spear-Mace";
        if (normalized.equals("cart")) return "Cart";

        return switch (normalized) {
            case "crystal" -> "Crystal";
            case "mace" -> "Mace";
            case "sword" -> "Sword";
            case "nethpot" -> "Netherite";
            case "diapot" -> "Pot";
            case "uhc" -> "UHC";
            case "axe" -> "Axe";
            case "smp" -> "SMP";
            default -> mode == null ? "Unknown" : mode;
        };
    }

    private class_124 getTierColor(String tier) {
        return TIER_COLORS.getOrDefault(tier, class_124.field_1068);
    }

    /**
     * Null becomes the empty string, which normalizeMode treats as blank and rejects.
     */
    private String normalizeComponent(String input) {
        return input == null ? "" : input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Values below one are replaced with the 30-minute default.
     */
    private void sanitizeConfig() {
        if (config.cacheMinutes < 1) {
            config.cacheMinutes = 30;
        }

    }

    /**
     * Deletes a file named axistierstiertagger.json from the Fabric config directory if present;
     * any I/O error is ignored so startup continues.
     */
    private void migrateLegacyConfig() {
        try {
            java.nio.file.Path legacyPath = FabricLoader.getInstance().getConfigDir().resolve("axistierstiertagger.json");
            if (java.nio.file.Files.exists(legacyPath)) {
                java.nio.file.Files.deleteIfExists(legacyPath);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * One parsed player: ign keeps the original casing for display, ignLower is the map key and
     * match form, and modeToTier maps canonical mode to canonical tier and may be empty.
     */
    @Environment(EnvType.CLIENT)
    private static final class PlayerTierData {
        private final String ign;
        private final String ignLower;
        private final Map<String, String> modeToTier;

        private PlayerTierData(String ign, String ignLower, Map<String, String> modeToTier) {
            this.ign = ign;
            this.ignLower = ignLower;
            this.modeToTier = modeToTier;

        }
    }

    /**
     * The single best mode and tier chosen by resolveDisplayEntry; it decides the team name,
     * prefix and color.
     */
    @Environment(EnvType.CLIENT)
    private record DisplayEntry(String mode, String tier) {
    }

    /**
     * Runtime settings: enabled is switched by the on and off commands, and cacheMinutes is the
     * wait after a successful fetch.
     */
    @Environment(EnvType.CLIENT)
    public static final class ConfigData {
        public boolean enabled = true;

        public int cacheMinutes = 30;

    }
}
