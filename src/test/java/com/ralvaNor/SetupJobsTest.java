/*
 * Each test plays a short script and then reads the log, config.yml, kits.yml or the Bukkit
 * scoreboard. Menus are driven by slot clicks, so the slot numbers in the scripts and in the
 * expected lines must stay in step with the menu layout. Tests that call play twice on one
 * directory check what a restart reads back.
 */
package com.ralvaNor;

import static com.ralvaNor.Console.file;
import static com.ralvaNor.Console.has;
import static com.ralvaNor.Console.lacks;
import static com.ralvaNor.Console.onTeam;
import static com.ralvaNor.Console.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs 1-10 and 17 of JOBS.md: enabling, the menus that set an event up, kits, and disabling.
class SetupJobsTest {
    @TempDir
    Path dir;

    @Test
    void enableWritesTheDefaultConfigCreatesKitsAndTheTeams() throws IOException {
        String out = play(dir, "join Admin op", "Admin /ct");

        has(out, "[CustomTeams] CustomTeams initialized successfully.", "[Admin] opened \"Custom Teams Settings\"");
        // The written config.yml must equal the bundled resource exactly, so the first enable
        // copies the defaults untouched.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), file(dir, "config.yml"));
        assertTrue(Files.exists(dir.resolve("plugins/CustomTeams/kits.yml")));
        // Bukkit's static accessors are read after play has returned, so these are the teams the
        // run left behind; BLUE is given AQUA.
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        assertEquals(NamedTextColor.RED, board.getTeam("CT_RED").color());
        assertEquals(NamedTextColor.AQUA, board.getTeam("CT_BLUE").color());
        assertEquals(NamedTextColor.GREEN, board.getTeam("CT_GREEN").color());
        assertEquals(NamedTextColor.YELLOW, board.getTeam("CT_YELLOW").color());
    }

    /**
     * Lower-case values in a hand-written config must load as if they were upper-case, and the log
     * must contain nothing with Error in it.
     */
    @Test
    void enableReadsSettingsWrittenInLowerCase() throws IOException {
        Files.createDirectories(dir.resolve("plugins/CustomTeams"));
        Files.writeString(dir.resolve("plugins/CustomTeams/config.yml"),
                "settings:\n  gamemode-on-start: adventure\n  health-on-kill: false\n  natural-regen: false\n");

        String out = play(dir, "join Admin op", "Admin /ct");

        has(out, "Gamemode: ADVENTURE", "Natural Regen: OFF", "Health on Kill: OFF");
        lacks(out, "Error");
    }

    /**
     * Bob, not an op, is refused, the console's /ct prints nothing tagged [CONSOLE], and /ct bogus
     * opens no menu. That leaves exactly one "opened", from Admin's plain /ct.
     */
    @Test
    void settingsMenuOpensForAdminsOnly() {
        String out = play(dir, """
                join Admin op
                join Bob
                Bob /ct
                console /ct
                Admin /ct bogus
                Admin /ct
                """);

        has(out, "[Bob] You do not have permission to manage events.", "[Admin] opened \"Custom Teams Settings\"",
                "11: LEATHER_CHESTPLATE \"Teams\"", "13: COMPASS \"Spawns\"", "15: DIAMOND_SWORD \"Kit Creator\"",
                "22: GREEN_WOOL \"Start Event\" [Queued mode: None]", "24: IRON_PICKAXE \"Gamemode: SURVIVAL\"",
                "25: GOLDEN_CARROT \"Natural Regen: ON\"", "26: GOLDEN_APPLE \"Health on Kill: ON\"");
        assertEquals(1, out.split("opened").length - 1, out);
        lacks(out, "[CONSOLE]");
    }

    /**
     * Matching ignores case, since K gives kits. An empty argument lists both commands, and
     * nothing is offered past the first argument.
     */
    @Test
    void tabCompletionFiltersTheFirstArgumentByPrefix() {
        String out = play(dir, "join Bob", "Bob tab /ct K", "Bob tab /ct ", "Bob tab /ct x", "Bob tab /ct leave ");

        has(out, "[Bob] completions: [kits]", "[Bob] completions: [leave, kits]", "[Bob] completions: []", "[Bob] completions: []");
    }

    /**
     * Each click flips its button's item and name and is written to config.yml; a second play in
     * the same directory shows the flipped values.
     */
    @Test
    void settingsTogglesFlipAndPersistAcrossARestart() {
        String out = play(dir, "join Admin op", "Admin /ct", "Admin click 24", "Admin click 25", "Admin click 26");

        has(out, "24: MAP \"Gamemode: ADVENTURE\"", "25: ROTTEN_FLESH \"Natural Regen: OFF\"", "26: APPLE \"Health on Kill: OFF\"");
        has(file(dir, "config.yml"), "gamemode-on-start: ADVENTURE", "health-on-kill: false", "natural-regen: false");
        has(play(dir, "join Admin op", "Admin /ct"), "Gamemode: ADVENTURE", "Natural Regen: OFF", "Health on Kill: OFF");
    }

    /**
     * Clicking Cat twice deselects him, so slot 53 confirms only Bob: the roster has 1 player, and
     * only Bob is told. The next /ct then reports FFA as queued.
     */
    @Test
    void ffaRosterIsConfirmedFromTheSelector() {
        String out = play(dir, """
                join Admin op
                join Bob
                join Cat
                Admin /ct
                Admin click 11
                Admin click 11
                Admin click 1
                Admin click 2
                Admin click 2
                Admin click 53
                Admin /ct
                """);

        has(out, "1: PLAYER_HEAD \"Bob\" [SELECTED]", "[Selected so far: 1]", "2: PLAYER_HEAD \"Cat\" [SELECTED]", "[Selected so far: 2]",
                "2: PLAYER_HEAD \"Cat\" [Click to include in FFA]", "[Bob] You are registered for the next FFA event!",
                "[Admin] FFA roster set with 1 players!", "opened \"Team Management\"", "[Queued mode: FFA]");
        lacks(out, "[Cat] You are registered");
    }

    @Test
    void ffaSelectorPagesKeepTheSelectionUntilCleared() {
        StringBuilder lines = new StringBuilder("join Admin op\n");
        for (int i = 1; i <= 45; i++) lines.append("join P").append(i).append('\n');
        // 46 online players fill the first page's 45 head slots, 0 to 44, with Admin first and P44
        // last, so P45 is alone on page two. The clicks select P45, go back a page (where the
        // count is still 1), clear at 45 and leave with 49.
        lines.append("Admin /ct\nAdmin click 11\nAdmin click 11\nAdmin click 52\nAdmin click 0\nAdmin click 46\nAdmin click 45\nAdmin click 49\n");

        String out = play(dir, lines.toString());

        has(out, "44: PLAYER_HEAD \"P44\"", "52: ARROW \"Next Page\"", "opened \"FFA Participant Selector\"", "0: PLAYER_HEAD \"P45\"",
                "46: ARROW \"Previous Page\"", "0: PLAYER_HEAD \"P45\" [SELECTED]", "[Selected so far: 1]",
                "0: PLAYER_HEAD \"Admin\"", "[Selected so far: 1]", "[Selected so far: 0]", "opened \"Team Management\"");
    }

    /**
     * Head clicks move Bob between teams, and his head's line shows his current team. 53 goes back
     * to the colour choice, and the clicks at 22 lead out to Team Management, after which TEAMS is
     * queued.
     */
    @Test
    void manualTeamsMovePlayersBetweenTeams() {
        String out = play(dir, """
                join Admin op
                join Bob
                Admin /ct
                Admin click 11
                Admin click 15
                Admin click 0
                Admin click 1
                Admin click 53
                Admin click 1
                Admin click 1
                Admin click 53
                Admin click 22
                Admin click 22
                """);

        has(out, "opened \"Assign: RED\"", "1: PLAYER_HEAD \"Bob\" [Current Team: None]", "[Bob] You joined team: RED",
                "1: PLAYER_HEAD \"Bob\" [Currently on this team!]", "opened \"Select a Team Color\"",
                "opened \"Assign: BLUE\"", "1: PLAYER_HEAD \"Bob\" [Current Team: RED]", "[Bob] You joined team: BLUE",
                "opened \"Select a Team Color\"", "opened \"Team Management\"", "[Queued mode: TEAMS]");
    }

    /**
     * Wool in slots 0 to 3 adds a spawn for each team, dye at 4 (RED) and 5 (BLUE) clears that
     * team's pending spawns, 8 saves, 9 cancels and 10 resets all, while the Admin's own items are
     * stashed. Placing is cancelled but the spot is kept, only 6 50 6 draws the warning, and tools
     * can't be dropped nor other blocks placed.
     */
    @Test
    void teamSpawnEditAddsResetsAndSavesSpawns() {
        String out = play(dir, """
                join Admin op
                Admin give 20 DIAMOND_SWORD
                Admin /ct
                Admin click 13
                Admin click 15
                Admin info
                Admin place 5 64 5
                Admin place 6 50 6
                Admin hold 1
                Admin place 8 64 8
                Admin hold 2
                Admin place 9 64 9
                Admin hold 5
                Admin use
                Admin drop
                Admin give 20 STONE
                Admin hold 20
                Admin place 1 64 1
                Admin hold 8
                Admin use
                Admin info
                """);

        has(out, "[Admin] game mode CREATIVE", "slot 0: PINK_WOOL \"RED Team Spawnpoint\"", "slot 4: PINK_DYE \"RED Team Reset\"",
                "slot 8: EMERALD_BLOCK \"Save and Exit\"", "slot 9: BARRIER \"Cancel\"", "slot 10: TNT \"Reset All\"",
                "Added a spawn point for RED", "could not place PINK_WOOL at world 5.00 64.00 5.00",
                "Warning: that spot looks unsafe", "Added a spawn point for RED", "Added a spawn point for BLUE",
                "Added a spawn point for GREEN", "Cleared pending spawns for BLUE", "could not drop LIGHT_BLUE_DYE",
                "could not place STONE", "Team spawns saved!", "game mode SURVIVAL");
        assertEquals(1, out.split("Warning").length - 1, out);
        // After saving, the stone given during the edit is gone and the stashed sword is back in
        // slot 20, with nothing else listed before the stop.
        has(out, "game mode SURVIVAL\n[Admin] at world 0.50 64.00 0.50, SURVIVAL, health 20.0, food 20, effects [], list name null, team null, boss bar null, cursor null\n  slot 20: DIAMOND_SWORD\nServer stopped");
        String kits = file(dir, "kits.yml");
        // A spawn is the centre of the block above the one clicked: 5 64 5 is saved as x 5.5, y
        // 65.0, and 6 50 6 as y 51.0.
        has(kits, "RED:", "x: 5.5", "y: 65.0", "x: 6.5", "y: 51.0", "BLUE: []", "GREEN:", "x: 9.5", "YELLOW: []");

        // Saved spawns load into the next edit; Reset All and Cancel discard.
        play(dir, "join Admin op", "Admin /ct", "Admin click 13", "Admin click 15", "Admin hold 3", "Admin place 2 64 2",
                "Admin hold 8", "Admin use", "Admin /ct", "Admin click 13", "Admin click 15", "Admin hold 10", "Admin use",
                "Admin hold 9", "Admin use");
        // Slot 3 holds YELLOW wool, so 2 64 2 is saved as x 2.5 under YELLOW, beside the RED and
        // GREEN points loaded from the first run.
        has(file(dir, "kits.yml"), "RED:", "x: 5.5", "x: 6.5", "GREEN:", "x: 9.5", "YELLOW:", "x: 2.5");
    }

    /**
     * With no roster the editor is refused; with Bob and Cat it hands out 2 white wool. The point
     * at 1 64 1 is dropped by the discard at slot 35, 4 64 4 is refused as a third point, and only
     * 2.5 and 3.5 reach kits.yml.
     */
    @Test
    void ffaSpawnEditNeedsARosterAndCapsExactPoints() {
        String out = play(dir, """
                join Admin op
                join Bob
                join Cat
                Admin /ct
                Admin click 13
                Admin click 11
                Admin /ct
                Admin click 11
                Admin click 11
                Admin click 1
                Admin click 2
                Admin click 53
                Admin /ct
                Admin click 13
                Admin click 11
                Admin click 11
                Admin info
                Admin place 1 64 1
                Admin hold 35
                Admin use
                Admin /ct
                Admin click 13
                Admin click 11
                Admin click 11
                Admin hold 0
                Admin place 2 64 2
                Admin place 3 64 3
                Admin place 4 64 4
                Admin hold 8
                Admin use
                """);

        has(out, "[Admin] Select FFA participants first (Team Management > Free-For-All).",
                "Place one white wool per player (2 needed).", "Place 2 white wool blocks", "slot 0: WHITE_WOOL x2",
                "Spawn point added (1/2).", "FFA spawn changes discarded.", "Spawn point added (1/2).", "Spawn point added (2/2).",
                "You already have enough spawn points (2).", "FFA exact spawn points saved!");
        has(file(dir, "kits.yml"), "mode: EXACT", "x: 2.5", "x: 3.5");
        lacks(file(dir, "kits.yml"), "x: 1.5");
        lacks(file(dir, "kits.yml"), "x: 4.5");

        out = play(dir, "join Admin op", "join Bob", "join Cat", "Admin /ct", "Admin click 11", "Admin click 11", "Admin click 1", "Admin click 2",
                "Admin click 53", "Admin /ct", "Admin click 13", "Admin click 11", "Admin click 11", "Admin place 7 64 7",
                "Admin hold 8", "Admin use");
        // A single point for two players still saves, with a warning.
        has(out, "Saving anyway; spawns will cycle.", "FFA exact spawn points saved!");
    }

    /**
     * The centre is written as soon as it is placed, so the discard at slot 35 that follows leaves
     * it in kits.yml as 10.5, 64.0; the stashed bow still comes back.
     */
    @Test
    void ffaRadiusCentreIsSavedAtOnce() {
        String out = play(dir, """
                join Admin op
                join Bob
                Admin give 3 BOW
                Admin /ct
                Admin click 11
                Admin click 11
                Admin click 1
                Admin click 53
                Admin /ct
                Admin click 13
                Admin click 11
                Admin click 15
                Admin place 10 63 10
                Admin hold 35
                Admin use
                Admin info
                """);

        has(out, "Radius center point set!", "FFA spawn changes discarded.", "game mode SURVIVAL", "slot 3: BOW");
        has(file(dir, "kits.yml"), "mode: RADIUS", "center:", "x: 10.5", "y: 64.0");
    }

    /**
     * Items dropped from the cursor onto creator slots 1, 5, 18 and 45 are kept. The labelled
     * panes and the save button at 17 are not kept, and the Admin's bow stays hidden until the
     * save.
     */
    @Test
    void kitCreatorSavesTheMasterKitAndGivesTheAdminTheirInventoryBack() {
        String out = play(dir, """
                join Admin op
                Admin give 3 BOW
                Admin /ct
                Admin click 15
                Admin info
                Admin click 0
                Admin cursor IRON_CHESTPLATE
                Admin click 1
                Admin cursor POTION 1 SWIFTNESS
                Admin click 5
                Admin cursor COOKED_BEEF 16
                Admin click 45
                Admin cursor ARROW 32
                Admin click 18
                Admin click 17
                Admin info
                """);

        has(out, "[Admin] game mode CREATIVE", "opened \"Master Kit Creator\"", "0: RED_STAINED_GLASS_PANE \"Helmet Slot\"",
                "4: BLUE_STAINED_GLASS_PANE \"Offhand Slot\"", "16: MAGENTA_STAINED_GLASS_PANE \"Potion Effect\"",
                "17: EMERALD_BLOCK \"SAVE EVENT KIT\"", "cursor null", "Master Event Kit saved!", "[Admin] game mode SURVIVAL", "slot 3: BOW");
        lacks(out.substring(out.indexOf("opened \"Master"), out.indexOf("Master Event Kit saved")), "slot 3: BOW");
        String kits = file(dir, "kits.yml");
        // The active list holds one entry per creator slot, 54 in all, with null where no item was
        // placed, as at pane slot 0. The split counts list items by their two-space indent.
        assertEquals(54, kits.substring(kits.indexOf("active:")).split("\n  - ").length - 1, kits);
        has(kits, "active:\n  - null\n  - ==: ItemStack\n    type: IRON_CHESTPLATE", "potion: SWIFTNESS", "type: ARROW", "type: COOKED_BEEF");
        lacks(kits, "GLASS_PANE");
        lacks(kits, "EMERALD_BLOCK");

        // Reopening the creator in a new run shows the saved items at the slots they were placed
        // in, with the panes drawn around them again.
        has(play(dir, "join Admin op", "Admin /ct", "Admin click 15"), "0: RED_STAINED_GLASS_PANE", "1: IRON_CHESTPLATE",
                "5: POTION SWIFTNESS", "6: MAGENTA_STAINED_GLASS_PANE", "18: ARROW x32", "45: COOKED_BEEF x16");
    }

    /**
     * Right-click saves to a slot and left-click loads. Saving moves the items out, so the later
     * info shows no arrow, and a slot that is in use refuses a second save.
     */
    @Test
    void personalKitsSaveAndLoadAcrossARestart() {
        String out = play(dir, """
                join Bob
                Bob give 0 IRON_SWORD
                Bob give 9 ARROW 16
                Bob give 36 IRON_BOOTS
                Bob give 40 SHIELD
                Bob /ct kits
                Bob click 11
                Bob click 13 right
                Bob give 0 APPLE
                Bob click 13 right
                Bob click 22
                Bob info
                """);

        has(out, "11: CHEST \"Kit Slot 1\"", "Status: Empty", "[Bob] Kit Slot 1 is empty.", "Saved your current inventory to Kit Slot 2!",
                "13: ENDER_CHEST \"Kit Slot 2\"", "Status: Saved", "[Bob] Kit Slot 2 is already in use.");
        lacks(out, "slot 9: ARROW");

        // The items moved into the slot: they load once, into an empty inventory, and not during an event.
        out = play(dir, "join Admin op\njoin Bob\nBob give 0 APPLE\nBob /ct kits\nBob click 13\nBob hold 0\nBob drop\nBob click 13\nBob click 13\nBob info\n"
                + onTeam(0, 1) + "Admin /ct\nAdmin click 22\ntick 101\nBob /ct kits\nBob click 11 right");
        // Loading is refused while the apple is held and works once it is dropped. It also empties
        // the slot, so the second click finds it empty, and the items return to slots 0, 9, 36 and
        // 40.
        has(out, "[Bob] Empty your inventory before loading Kit Slot 2.", "dropped APPLE", "Loaded Kit Slot 2!", "[Bob] Kit Slot 2 is empty.",
                "slot 0: IRON_SWORD", "slot 9: ARROW x16", "slot 36: IRON_BOOTS", "slot 40: SHIELD",
                "[Bob] Personal kits can't be used during an event.");
        lacks(out, "Saved your current inventory");
    }

    @Test
    void disableTakesOnlinePlayersOffTheTeams() {
        // Ann is at head slot 1, so onTeam(0, 2) puts Bob on RED. The script ends with the event
        // running, Admin editing team spawns and Ann in the kit creator, so the stop must undo all
        // three.
        String out = play(dir, "join Admin op\njoin Ann op\njoin Bob\n" + onTeam(0, 2) + "Bob tp 9 64 9\nAdmin /ct\nAdmin click 22\ntick 101\nBob info\n"
                + "Admin /ct\nAdmin click 13\nAdmin click 15\nAnn /ct\nAnn click 15");

        // The running event ends, and the kit creator and spawn editing give back what they stashed.
        has(out, "THE EVENT HAS STARTED!", "[Bob] at", "team CT_RED", "[Ann] game mode CREATIVE", "[Bob] teleported to world 9.00 64.00 9.00",
                "[Admin] Team spawn changes discarded.", "[Admin] game mode SURVIVAL", "[Ann] game mode SURVIVAL", "Server stopped");
        for (Team team : Bukkit.getScoreboardManager().getMainScoreboard().getTeams()) assertFalse(team.hasEntry("Bob"), team.getName());
        // The id is the one Bukkit derives for an offline-mode name, and getPlayer answers only
        // for online players, so this reads Bob's list name after the stop.
        assertNull(Bukkit.getPlayer(UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes())).playerListName());
    }
}
