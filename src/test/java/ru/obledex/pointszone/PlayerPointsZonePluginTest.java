/*
 * Exercises the plug-in end to end: each test boots org.bukkit.Server on a temporary folder, feeds
 * it console lines such as join, tp, as, tab and wait, and checks the printed text with § colour
 * codes removed. start builds a fresh Server on the same folder, so a restart rereads whatever
 * config.yml was last written; run starts one only when none exists and returns just its own
 * lines' output. zone is the shared setup several tests build on.
 */
package ru.obledex.pointszone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server's console lines. */
class PlayerPointsZonePluginTest {
    @TempDir
    File folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    /**
     * The Server puts the data folder at plugins/<name from plugin.yml>/ under the folder, where
     * saveDefaultConfig and saveConfig write.
     */
    private Path config() {
        return folder.toPath().resolve("plugins/PointsZone/config.yml");
    }

    /** Starts the server again on the same folder and returns what it printed. */
    private String start() throws Exception {
        output.reset();
        server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        return output.toString(StandardCharsets.UTF_8).replaceAll("§.", "");
    }

    private String run(String... lines) throws Exception {
        if (server == null) start();
        output.reset();
        // handle prints exceptions as Error lines instead of throwing, so a bad line shows in the
        // text rather than failing here.
        for (String line : lines) server.handle(line);
        return output.toString(StandardCharsets.UTF_8).replaceAll("§.", "");
    }

    /** Alice, an operator, makes zone "spawn" from 5 70 5 to 0 64 0 and stands in its corner. */
    private String zone() throws Exception {
        // op is needed because only operators get the admin permission, as Bob's refusal shows;
        // the 3-second interval is what the reward tests count in.
        return run("join Alice world 5.5 70 5.5", "op Alice", "as Alice afkzone pos1", "tp Alice world 0 64 0",
                "as Alice afkzone pos2", "as Alice afkzone create Spawn", "afkzone interval 3");
    }

    @Test
    void startWritesTheDefaultConfigAndLoadsZonesOfLoadedWorlds() throws Exception {
        assertTrue(start().contains("Loaded zones: 0. Reward: 1 Coins every 60 seconds."));
        assertTrue(Files.readString(config()).contains("reward-command: points give {player} {amount}"));
        // Two zones given only a world; mars is not one of the server's worlds, so only a loads.
        Files.writeString(config(), "regions:\n  a: {world: world}\n  b: {world: mars}\n");
        String started = start();
        assertTrue(started.contains("Zone 'b' skipped: world 'mars' is not loaded."));
        assertTrue(started.contains("Loaded zones: 1."));
    }

    @Test
    void rewardRunsTheCommandEachIntervalAndLeavingRestartsTheCount() throws Exception {
        zone();
        // At interval 3, wait 3 runs 60 ticks and pays once: the console points command reports 1
        // point before the +1 action bar.
        String paid = run("wait 3");
        assertTrue(paid.contains("[Alice action bar] AFK Zone • Next reward in: 2s • Reward: 1 Coins"));
        assertTrue(paid.contains("Alice now has 1 points.\n[Alice action bar] AFK Zone • +1 Coins"));
        assertTrue(run("wait 3").matches("(?s).*in: 2s.*Alice now has 2 points.*"));
        // x = -1 floors to block -1, outside the box starting at 0; had progress survived, the
        // last second would show 1s left.
        assertFalse(run("wait 1", "tp Alice world -1 64 0", "wait 1", "tp Alice world 0 64 0", "wait 1").contains("in: 1s"));
        // nosuch matches no command, so the dispatch fails and no payout is shown.
        String failed = run("afkzone rewardcommand nosuch {player}", "wait 3");
        assertTrue(failed.contains("Failed to execute reward command: nosuch Alice"));
        assertFalse(failed.contains("+1"));
    }

    @Test
    void createMakesAFullHeightZoneFromBothCornersAndSavesIt() throws Exception {
        assertTrue(zone().contains("Zone spawn created in world world."));
        // The corners' y of 64 and 70 are ignored: the zone covers the world's full height, -64 up
        // to 319, below its max of 320.
        assertTrue(run("afkzone info spawn").contains("spawn: world | 0 -64 0 → 5 319 5"));
        assertTrue(Files.readString(config()).contains("spawn:\n    world: world\n    min:\n      x: 0\n      y: -64"));
        assertTrue(run("afkzone create x").contains("This command must be used in game."));
        assertTrue(run("as Alice afkzone create a.b").contains("Usage: /afkzone create <name>"));
        // The earlier create leaves no usable pos2, so a new pos1 alone is refused.
        assertTrue(run("as Alice afkzone pos1", "as Alice afkzone create x").contains("Set both positions first"));
        assertTrue(run("tp Alice world_nether 0 0 0", "as Alice afkzone pos2", "as Alice afkzone create x")
                .contains("Both positions must be in the same world."));
    }

    @Test
    void zonesAreListedShownAndDeleted() throws Exception {
        start();
        Files.writeString(config(), "regions:\n  Spawn: {world: world}\n  Hub: {world: world}\n");
        start();
        zone();
        run("afkzone delete hub");
        // Once the plug-in has saved, neither mixed-case key remains: hub is deleted and spawn is
        // written in lower case.
        assertFalse(Files.readString(config()).matches("(?s).*(Spawn|Hub).*"));
        assertTrue(run("afkzone list").contains("Zones: spawn"));
        assertTrue(run("afkzone info nope").contains("Zone was not found."));
        assertTrue(run("afkzone remove SPAWN").contains("Zone spawn was deleted."));
        assertFalse(Files.readString(config()).contains("spawn"));
        assertTrue(run("afkzone delete spawn", "afkzone list").contains("Zone spawn was not found.\n[AFK Zone] No zones"));
    }

    @Test
    void settingsAreSavedShownByStatusAndChecked() throws Exception {
        // Currency keeps both words, and amount 0 leaves the reward at 1, as status shows after
        // the restart.
        assertTrue(run("afkzone currency Gold Bars", "afkzone amount 0").contains("Reward changed to: 1 Gold Bars"));
        run("afkzone interval 5", "afkzone rewardcommand /say {player}");
        start();
        assertTrue(run("afkzone status").contains("Currency: Gold Bars | Reward: 1 | Interval: 5s | Zones: 0"));
        assertTrue(Files.readString(config()).contains("reward-command: say {player}"));
        assertTrue(run("afkzone interval x").contains("Enter a whole number."));
    }

    @Test
    void reloadReadsSettingsAndZonesFromTheFile() throws Exception {
        zone();
        // The file now lists no zones, so reload drops the zone created above.
        Files.writeString(config(), "settings:\n  interval-seconds: 7\n");
        assertTrue(run("afkzone reload").contains("Configuration reloaded. Zones: 0."));
        assertTrue(run("afkzone status").contains("Interval: 7s"));
    }

    @Test
    void helpForNoOrUnknownSubcommandAndRefusalWithoutAdmin() throws Exception {
        assertTrue(run("afkzone").contains("/afkzone status|reload"));
        assertTrue(run("afkzone nope").contains("/afkzone pos1|pos2"));
        assertTrue(run("join Bob world 0 0 0", "as Bob afkzone").contains("[Bob] [AFK Zone] You do not have permission afkrewardzones.admin."));
    }

    @Test
    void tabCompletesSubcommandsAndZoneNamesForAdmins() throws Exception {
        zone();
        // Prefixes match regardless of case and remove is not offered; the trailing space gives an
        // empty last argument, which matches every name, and list completes nothing.
        assertEquals("[reload, rewardcommand]\n[spawn]\n[spawn]\n[]\n",
                run("tab Alice afkzone RE", "tab Alice afkzone remove s", "tab Alice afkzone info ", "tab Alice afkzone list "));
        run("join Bob world 0 0 0");
        assertEquals("[]\n", run("tab Bob afkzone re"));
    }

    @Test
    void quitDropsProgressAndHalfMadeSelection() throws Exception {
        zone();
        run("wait 2", "as Alice afkzone pos1", "quit Alice");
        // Rejoining under the same name gives the same UUID; 2s left after 1 second shows the
        // earlier 2 seconds were dropped, and the pos1 set before quitting is gone.
        String back = run("join Alice world 5 70 5", "wait 1", "as Alice afkzone pos2", "as Alice afkzone create x");
        assertTrue(back.contains("Next reward in: 2s"));
        assertTrue(back.contains("Set both positions first"));
    }
}
