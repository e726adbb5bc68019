/*
 * Checks the current command set, config handling and fetching end to end through a client process
 * in a temporary game dir. Each test gets its own rankings server and writes any config or disk
 * cache file before it starts the client. Tests that point the config at the server get the
 * server's port through apiUrl. Assertions on the saved config read the file directly, either
 * after close or right after a printed line that follows the save.
 */
package com.valnozo.axistiers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import rankings.RankingsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The jobs of 001, 002 and 004, run through the client stand-in with the mod started by the loader.
class TierTaggerTest {
    /**
     * Alice's lowercase tier and long region name are expected back as HT1 and EU. Alfred's
     * crystal tier, not his mace tier, is the one shown in auto mode.
     */
    private static final String RANKINGS = """
            {"players": [
              {"ign": "Alice", "region": "europe", "modes": {"cpvp": "ht1", "sword": "LT3"}},
              {"ign": "Alfred", "region": "NA", "modes": {"mace": "LT2", "crystal": "HT1"}}
            ]}""";

    @TempDir
    Path gameDir;
    private Path rankings;
    private HttpServer rankingsServer;

    /**
     * The rankings file is only named here, so a test that needs data served writes the file
     * itself.
     */
    @BeforeEach
    void startRankingsServer() throws IOException {
        rankings = gameDir.resolve("rankings.json");
        rankingsServer = RankingsServer.start(rankings, 0);
    }

    @AfterEach
    void stopRankingsServer() {
        rankingsServer.stop(0);
    }

    @Test
    void startSanitizesAndSavesTheConfig() throws Exception {
        // An unknown display mode and a cacheMinutes of 500 must come back as auto and 60, both in
        // the status and in the saved file.
        writeConfig("{\"displayMode\": \"chess\", \"cacheMinutes\": 500}");
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.type("/axistiertagger status");
            client.await("Display mode: Auto");
        }
        JsonObject config = readConfig();
        assertEquals("auto", config.get("displayMode").getAsString());
        assertEquals(60, config.get("cacheMinutes").getAsInt());
    }

    @Test
    void fetchKeepsValidPlayersAndWritesTheDiskCache() throws Exception {
        // Five entries of mixed validity: the status must report two cached players, and the disk
        // cache must hold this exact text.
        String served = """
                {"players": [
                  {"ign": "Alice", "region": "europe", "modes": {"cpvp": "ht1", "chess": "HT1"}},
                  {"ign": "Bob", "modes": {"sword": "HT6"}},
                  {"ign": "ThisNameIsTooLong", "modes": {"sword": "HT1"}},
                  {"ign": " ", "modes": {"sword": "HT1"}},
                  "Carol"
                ]}""";
        Files.writeString(rankings, served);
        writeConfig("{\"apiUrl\": \"" + apiUrl("127.0.0.1") + "\"}");
        try (GameClient client = new GameClient(gameDir, "Alice", "Bob")) {
            client.await("[Nametag] Alice (att_cr_ht1_eu): \uE102 HT1 EU Alice");
            // typeUntil passes over the status lines that come before Last error, so status is
            // typed once more to read the player count.
            client.typeUntil("/axistiertagger status", "Last error: None");
            client.type("/axistiertagger status");
            client.await("Cached players: 2");
            client.await("API configured: true");
        }
        assertEquals(served, Files.readString(gameDir.resolve("config/axistierstiertagger-cache.json")));
    }

    @Test
    void serverErrorBecomesTheLastError() throws Exception {
        writeConfig("{\"apiUrl\": \"" + apiUrl("127.0.0.1") + "\"}");
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            // No rankings file is written in this test, and the status must end up reporting HTTP
            // 500.
            client.typeUntil("/axistiertagger status", "Last error: HTTP 500");
        }
    }

    @Test
    void plainHttpToAnotherHostFallsBackToTheDefaultApi() throws Exception {
        Files.writeString(rankings, RANKINGS);
        writeConfig("{\"apiUrl\": \"" + apiUrl("rankings.example") + "\"}");
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.typeUntil("/axistiertagger status", "Last error: Connection failed");
        }
        String saved = readConfig().get("apiUrl").getAsString();
        assertTrue(saved.startsWith("https://") && saved.endsWith(RankingsServer.PATH), saved);
    }

    @Test
    void diskCacheGivesNametagsAndOffGivesBackTheServerTeam() throws Exception {
        writeCache(RANKINGS);
        // The text after @ gives the team a player starts on, as Alice's line after off shows.
        try (GameClient client = new GameClient(gameDir, "Alice@red", "Bob@blue", "Alfred")) {
            client.await("[Nametag] Alice (att_cr_ht1_eu): \uE102 HT1 EU Alice");
            client.await("[Nametag] Alfred (att_cr_ht1_na): \uE102 HT1 NA Alfred");
            client.type("/axistiertagger off");
            // Turning the display off must put Alice back on her own team, red, with a plain name.
            client.await("[Nametag] Alice (red): Alice");
        }
    }

    @Test
    void commandAloneShowsHelp() throws Exception {
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.type("/axistiertagger");
            client.await("[Axis TierTagger] Commands");
            client.await("/axistiertagger search <player>");
        }
    }

    @Test
    void offAndOnAreSaved() throws Exception {
        writeCache(RANKINGS);
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.await("[Nametag] Alice (att_cr_ht1_eu)");
            client.type("/axistiertagger off");
            client.await("[Nametag] Alice (no team): Alice");
            // The config is read right after the printed line, so the save must already be on disk
            // by then.
            assertFalse(readConfig().get("enabled").getAsBoolean());
            client.type("/axistiertagger on");
            client.await("Tier nametags enabled.");
            client.await("[Nametag] Alice (att_cr_ht1_eu)");
            assertTrue(readConfig().get("enabled").getAsBoolean());
        }
    }

    @Test
    void refreshPicksUpChangedRankings() throws Exception {
        Files.writeString(rankings, "{\"players\": [{\"ign\": \"Alice\", \"modes\": {\"sword\": \"LT3\"}}]}");
        writeConfig("{\"apiUrl\": \"" + apiUrl("127.0.0.1") + "\"}");
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.await("[Nametag] Alice (att_sw_lt3): \uE108 LT3 Alice");
            Files.writeString(rankings, "{\"players\": [{\"ign\": \"Alice\", \"modes\": {\"sword\": \"HT1\"}}]}");
            // Refresh is typed again until the new tier shows, because the test cannot tell when a
            // fetch completes.
            client.typeUntil("/axistiertagger refresh", "[Nametag] Alice (att_sw_ht1): \uE108 HT1 Alice");
        }
    }

    @Test
    void statusShowsTheState() throws Exception {
        writeCache(RANKINGS);
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            // No config is written, so the fetch goes to the default API. The test waits for that
            // fetch to fail before it reads a whole status.
            client.typeUntil("/axistiertagger status", "Last error: Connection failed");
            client.type("/axistiertagger status");
            client.await("Enabled: true");
            client.await("Display mode: Auto");
            client.await("Cached players: 2");
            // Only the ending is checked, because the age in seconds varies from run to run.
            assertTrue(client.await("Last update: ").endsWith("s ago"));
            client.await("Last error: Connection failed");
            client.await("API configured: true");
        }
    }

    @Test
    void modeChoosesTheShownTier() throws Exception {
        writeCache(RANKINGS);
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.await("[Nametag] Alice (att_cr_ht1_eu)");
            client.type("/axistiertagger mode Sword");
            client.await("Display mode set to Sword.");
            // Sword mode shows Alice's LT3 sword tier in place of her higher crystal tier.
            client.await("[Nametag] Alice (att_sw_lt3_eu): \uE108 LT3 EU Alice");
            assertEquals("sword", readConfig().get("displayMode").getAsString());
            client.type("/axistiertagger mode chess");
            // Only the start of the rejection message is matched.
            client.await("Unknown mode. Use auto, crystal, mace,");
        }
    }

    @Test
    void regionOffDropsTheRegionFromTheNametag() throws Exception {
        writeCache(RANKINGS);
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.await("[Nametag] Alice (att_cr_ht1_eu): \uE102 HT1 EU Alice");
            client.type("/axistiertagger region off");
            client.await("[Nametag] Alice (att_cr_ht1): \uE102 HT1 Alice");
            assertFalse(readConfig().get("showRegion").getAsBoolean());
        }
    }

    @Test
    void searchShowsTiersOrPossibleMatches() throws Exception {
        writeCache(RANKINGS);
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.type("/search alice");
            client.await("[Axis TierTagger] Alice");
            client.await("Region: EU");
            client.await("- Crystal: HT1");
            client.await("- Sword: LT3");
            client.type("/axistiertagger search AL");
            // AL is not a full name, so the lookup fails and both cached names are offered as
            // matches, in this order.
            client.await("Player not found in cached rankings.");
            client.await("Possible matches: Alfred, Alice");
        }
    }

    private String apiUrl(String host) {
        // Uses the port that the server actually bound, with the given host name.
        return "http://" + host + ":" + rankingsServer.getAddress().getPort() + RankingsServer.PATH;
    }

    private void writeConfig(String json) throws IOException {
        write("axistierstiertagger.json", json);
    }

    private void writeCache(String json) throws IOException {
        write("axistierstiertagger-cache.json", json);
    }

    private void write(String name, String json) throws IOException {
        // The config dir is created first because the temporary game dir starts empty.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config").resolve(name), json);
    }

    private JsonObject readConfig() throws IOException {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/axistierstiertagger.json")))
                .getAsJsonObject();
    }
}
