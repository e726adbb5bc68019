/*
 * Checks the older command set end to end. Each test starts a client process in a fresh game dir,
 * types commands and waits for printed lines, and close requires a clean exit. Because await
 * passes over earlier lines, the awaits in a test must follow the order in which the client prints
 * them.
 */
package com.valnozo.axistiers;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import rankings.RankingsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;

// The jobs of 003, the older version, run through the client stand-in with the mod started by the loader.
class LegacyTierTaggerTest {
    @TempDir
    Path gameDir;

    @Test
    void startDeletesTheLegacyConfig() throws Exception {
        // A leftover config that turns the display off, which the client is expected to delete
        // when it starts.
        Path legacy = gameDir.resolve("config/axistierstiertagger.json");
        Files.createDirectories(legacy.getParent());
        Files.writeString(legacy, "{\"enabled\": false}");
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.type("/axistiertagger");
            // Waiting for the help line shows that the client ran and handled a command before its
            // input is closed.
            client.await("[Axis TierTagger] Commands:");
        }
        // Checked only after close has waited for the process to exit with code 0.
        assertFalse(Files.exists(legacy));
    }

    @Test
    void fetchThroughTheHostsSettingGivesNametagsAndSearchResults() throws Exception {
        Path rankings = gameDir.resolve("rankings.json");
        Files.writeString(rankings, "{\"players\": [{\"ign\": \"Alice\", \"modes\": {\"sword\": \"LT3\", \"cpvp\": \"HT2\"}},"
                + " {\"ign\": \"Sam\", \"modes\": {\"spearmace\": \"HT1\"}}, {\"ign\": \"Tom\", \"modes\": {\"spearmace\": \"HT2\"}}]}");
        // The mod asks rankings.example:11589, which the test JVMs' hosts setting points here.
        HttpServer server = RankingsServer.start(rankings, 11589);
        // Alice holds LT3 in sword and HT2 in cpvp, and her nametag must show HT2 under a crystal
        // team name.
        try (GameClient client = new GameClient(gameDir, "Alice", "Sam", "Tom")) {
            client.await("[Nametag] Alice (att_crystal_ht2): \uE102 HT2 Alice");
            // Team names keep to 16 characters without losing the tier.
            client.await("[Nametag] Sam (att_spearmac_ht1): \uE10A HT1 Sam");
            client.await("[Nametag] Tom (att_spearmac_ht2): \uE10A HT2 Tom");
            client.type("/search alice");
            // The search output must give the highest tier first, then list Crystal before Sword.
            client.await("Highest Tier: HT2 (Crystal)");
            client.await("- Crystal: HT2");
            client.await("- Sword: LT3");
        } finally {
            // This runs after the client is closed, and it releases the fixed port even when an
            // await fails.
            server.stop(0);
        }
    }

    @Test
    void commandAloneShowsHelpAndOnAndOffAnswer() throws Exception {
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.type("/axistiertagger");
            client.await("[Axis TierTagger] Commands:");
            client.await("/AxisTierTagger <search> <player>");
            client.type("/axistiertagger off");
            client.await("Disabled tier nametag display.");
            client.type("/axistiertagger on");
            client.await("Enabled tier nametag display.");
            // Turning the display back on must print the help again after the confirmation.
            client.await("[Axis TierTagger] Commands:");
        }
    }

    @Test
    void searchForAnUnknownPlayerSaysNotFound() throws Exception {
        try (GameClient client = new GameClient(gameDir, "Alice")) {
            client.type("/search Nobody");
            client.await("Player not found in cached tier data.");
        }
    }
}
