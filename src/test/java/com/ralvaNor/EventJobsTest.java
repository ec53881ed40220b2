/*
 * Plays whole events with four players and checks the log in order. A roster helper queues a mode
 * and START starts it. Each test then scripts hits, damage, ticks, chat or leaving, and ends with
 * info lines whose dumps the has calls search, with the texts listed in the order things happen.
 */
package com.ralvaNor;

import static com.ralvaNor.Console.ffaRoster;
import static com.ralvaNor.Console.has;
import static com.ralvaNor.Console.lacks;
import static com.ralvaNor.Console.onTeam;
import static com.ralvaNor.Console.play;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs 11-16 of JOBS.md: starting, fighting, winning, ending and leaving an event, and its chat.
class EventJobsTest {
    /**
     * Join order sets the head slots that onTeam and ffaRoster click: Admin 0, Bob 1, Cat 2, Dan
     * 3.
     */
    private static final String PLAYERS = "join Admin op\njoin Bob\njoin Cat\njoin Dan\n";
    /**
     * Countdown titles fall at ticks 0, 20, 40, 60 and 80, and players reach their spawns at tick
     * 100, so 101 leaves one tick of the event before the next line runs.
     */
    private static final String START = "Admin /ct\nAdmin click 22\ntick 101\n";

    @TempDir
    Path dir;

    /**
     * Bob is alone on RED with a spawn at 5 63 5, BLUE has no spawn, and the kit holds a STRENGTH
     * potion and an iron sword; Bob's apple, position and lost health must all be replaced at the
     * start.
     */
    @Test
    void startCountsDownThenSetsUpTheTeams() {
        String out = play(dir, PLAYERS + onTeam(0, 1) + onTeam(1, 2, 3) + """
                Admin /ct
                Admin click 13
                Admin click 15
                Admin place 5 63 5
                Admin hold 8
                Admin use
                Admin /ct
                Admin click 15
                Admin cursor POTION 1 STRENGTH
                Admin click 6
                Admin cursor IRON_SWORD
                Admin click 45
                Admin click 17
                Bob give 0 APPLE
                Bob tp 20 64 20
                Bob damage 4
                Admin /ct
                Admin click 22
                tick 20
                tick 20
                tick 20
                tick 20
                tick 20
                tick 1
                Bob info
                Cat info
                """);

        // Bob lands above his wool at 5.50 64.00 5.50 with his health back to 20. BLUE draws the
        // warning, and Cat is found at 0.50 64.00 0.50. Kit slot 45 becomes Bob's slot 0.
        has(out, "[Bob] title: 5 / Event starting...", "tick 20", "[Bob] title: 4", "tick 40", "[Bob] title: 3", "tick 60",
                "[Bob] title: 2", "tick 80", "[Dan] title: 1", "tick 100", "[Bob] teleported to world 5.50 64.00 5.50",
                "[Bob] game mode SURVIVAL", "THE EVENT HAS STARTED!", "[Admin] Warning: No spawn points set for BLUE",
                "[bossbar] Event Active - Teams Left: 2", "tick 101",
                "[Bob] at world 5.50 64.00 5.50, SURVIVAL, health 20.0, food 20, effects [STRENGTH 1 (3600 ticks)], list name &cBob, team CT_RED red, boss bar Event Active - Teams Left: 2",
                "slot 0: IRON_SWORD", "[Cat] at world 0.50 64.00 0.50", "list name &bCat, team CT_BLUE");
        lacks(out, "slot 0: APPLE");
    }

    /**
     * Renaming Bob to "Ann op" makes Ann an op at head slot 1, so Cat, at slot 2, goes on RED.
     * Ann's cancel is refused, and only Admin's click stops the countdown.
     */
    @Test
    void startNeedsSomethingQueuedAndOnlyTheInitiatorCancels() {
        String out = play(dir, PLAYERS.replace("Bob", "Ann op") + """
                Admin /ct
                Admin click 22
                """ + onTeam(0, 2) + """
                Admin /ct
                Admin click 22
                Ann /ct
                Ann click 22
                Admin /ct
                Admin click 22
                tick 200
                Admin /ct
                """);

        has(out, "[Admin] No FFA participants or team assignments have been set up yet.", "[Cat] You joined team: RED",
                "[Ann] opened \"Custom Teams Settings\"", "22: ORANGE_WOOL \"Cancel Start\"",
                "[Ann] Only the person who initiated the start can cancel it.", "[broadcast] Event start cancelled.",
                "tick 200", "22: GREEN_WOOL \"Start Event\" [Queued mode: TEAMS]");
        lacks(out, "THE EVENT HAS STARTED!");
    }

    /**
     * Hits and damage one tick after the start are cancelled, and 100 ticks later Dan drops from
     * 20 to 12. Bob, killed at 7 64 7, spectates there and can't be hurt. The kill refills Dan to
     * 20, and Cat regains 1 point over 80 ticks, from 16 to 17.
     */
    @Test
    void combatRulesProtectTheNewlySpawnedAndRefillTheKiller() {
        String out = play(dir, PLAYERS + ffaRoster(1, 2, 3) + START + """
                Cat hit Bob 5
                Bob hit Cat 5
                Bob damage 5
                tick 100
                Dan damage 8
                Bob tp 7 64 7
                Dan hit Bob 20
                tick 2
                Dan info
                Bob info
                Bob damage 5
                Cat damage 4
                tick 80
                Cat info
                """);

        has(out, "[Bob] damage cancelled", "[Cat] damage cancelled", "[Bob] damage cancelled", "[Dan] health 12.0",
                "[Bob] died", "[Bob] teleported to world 7.00 64.00 7.00", "[Bob] game mode SPECTATOR",
                "[Bob] You died! You are now spectating. Type /ct leave to exit.", "[bossbar] Event Active - Players Left: 2",
                "[Dan] at world", "health 20.0", "[Bob] at world", "SPECTATOR", "[Bob] can't be hurt", "[Cat] health 16.0",
                "[Cat] at world", "health 17.0");
    }

    /**
     * With regen and health on kill turned off, Dan stays at 12 through 80 ticks and a kill, while
     * Admin, who is off the roster, still goes from 12 to 13. Tick 201 covers the countdown and
     * the spawn protection.
     */
    @Test
    void startGameModeKillRefillAndNaturalRegenFollowTheSettings() {
        String out = play(dir, PLAYERS + ffaRoster(1, 2, 3) + """
                Admin /ct
                Admin click 24
                Admin click 25
                Admin click 26
                Admin click 22
                tick 201
                Dan damage 8
                Admin damage 8
                tick 80
                Dan hit Bob 20
                tick 2
                Dan info
                Admin info
                """);

        has(out, "Natural Regen: OFF", "Health on Kill: OFF", "[Dan] game mode ADVENTURE", "[Bob] died", "[Dan] at world", "health 12.0", "[Admin] at world", "health 13.0");
    }

    /**
     * Bob's death leaves BLUE the only team, so everyone gets its title. Cat's damage is then
     * cancelled, and he is still on CT_BLUE 199 ticks on. Two ticks later both players are
     * restored, Bob to 20 64 20 with his apple in slot 5.
     */
    @Test
    void lastTeamStandingWinsWithFireworksThenEveryoneIsRestored() {
        String out = play(dir, PLAYERS + onTeam(0, 1) + onTeam(1, 2, 3) + """
                Bob give 5 APPLE
                Bob tp 20 64 20
                Admin /ct
                Admin click 22
                tick 201
                Cat hit Bob 20
                tick 2
                Cat damage 5
                tick 199
                Cat info
                tick 2
                Bob info
                Cat info
                """);

        has(out, "[Bob] died", "[bossbar] Event Active - Teams Left: 1", "[Bob] title: Team BLUE Won!", "[Cat] title: Team BLUE Won!",
                "[Dan] title: Team BLUE Won!", "[Cat] damage cancelled",
                "[firework] at world 0.50 65.00 0.50: [BALL_LARGE colour [#55FFFF] fade [#FFFFFF] flicker trail]", "[Cat] at world", "team CT_BLUE", "[Bob] game mode SURVIVAL", "[Bob] teleported to world 20.00 64.00 20.00",
                "[Bob] at world 20.00 64.00 20.00, SURVIVAL", "list name null, team null, boss bar null", "slot 5: APPLE",
                "[Cat] at world 0.50 64.00 0.50, SURVIVAL, health 20.0, food 20, effects [], list name null, team null, boss bar null");
        // The split gives one more piece than there are matches, so length - 1 counts the
        // fireworks.
        assertEquals(20, out.split("\\[firework\\]").length - 1, out);
    }

    /**
     * Two kills in a row leave Dan alone, with one firework; two deaths in one tick leave 0
     * players and a draw, with two fireworks.
     */
    @Test
    void lastPlayerStandingWinsAndADoubleDeathIsADraw() {
        String out = play(dir, PLAYERS + ffaRoster(1, 2, 3) + START + """
                tick 100
                Dan hit Bob 20
                tick 2
                Dan hit Cat 20
                tick 3
                """);

        has(out, "[bossbar] Event Active - Players Left: 2", "[bossbar] Event Active - Players Left: 1", "[Dan] title: Dan Won!",
                "[firework] at world", "colour [#FFFFFF]");
        assertEquals(1, out.split("\\[firework\\]").length - 1, out);

        out = play(dir, PLAYERS + ffaRoster(1, 2) + START + """
                tick 100
                Bob damage 20
                Cat damage 20
                tick 3
                """);

        has(out, "[bossbar] Event Active - Players Left: 0", "[Bob] title: Event Ended in a Draw!", "[Cat] title: Event Ended in a Draw!",
                "[firework] at world", "colour [#FFFFFF]");
        assertEquals(2, out.split("\\[firework\\]").length - 1, out);
    }

    /**
     * Force End restores at once, with no tick between the click and Bob's info, and his apple is
     * back in slot 0.
     */
    @Test
    void forceEndRestoresEveryoneAtOnce() {
        String out = play(dir, PLAYERS + ffaRoster(1, 2) + "Bob give 0 APPLE\n" + START + """
                Admin /ct
                Admin click 22
                Bob info
                """);

        has(out, "THE EVENT HAS STARTED!", "22: RED_WOOL \"Force End Event\"", "[Bob] game mode SURVIVAL",
                "[Bob] teleported to world 0.50 64.00 0.50", "[Bob] at world 0.50 64.00 0.50, SURVIVAL", "list name null", "slot 0: APPLE");
    }

    /**
     * Bob's teleport to 9 64 9 is logged twice: once for the tp line and once when leaving sends
     * him back. Cat quitting then leaves Dan alone, and Dan wins one tick later.
     */
    @Test
    void leavingOrQuittingRestoresThePlayerAndCanDecideTheWinner() {
        String out = play(dir, PLAYERS + ffaRoster(1, 2, 3) + """
                Admin /ct leave
                Bob tp 9 64 9
                """ + START + """
                Bob /ct leave
                Bob info
                quit Cat
                tick 1
                """);

        has(out, "[Admin] You are not currently in an active event.", "[Bob] teleported to world 9.00 64.00 9.00",
                "[bossbar] Event Active - Players Left: 3", "[Bob] teleported to world 9.00 64.00 9.00", "[bossbar] Event Active - Players Left: 2",
                "[Bob] You have left the event.", "[Bob] at world 9.00 64.00 9.00, SURVIVAL, health 20.0, food 20, effects [], list name null",
                "[bossbar] Event Active - Players Left: 1", "[Dan] title: Dan Won!", "Cat left the game");
    }

    /**
     * Dan, offline at the start, rejoins with no list name or team and is not counted, so BLUE is
     * out once Cat dies.
     */
    @Test
    void aTeamPlayerWhoWasOfflineAtTheStartIsNoParticipant() {
        String out = play(dir, PLAYERS + onTeam(0, 1) + onTeam(1, 2, 3) + "quit Dan\n" + START + """
                join Dan
                Dan info
                tick 100
                Bob hit Cat 20
                tick 2
                """);

        has(out, "Dan left the game", "THE EVENT HAS STARTED!", "Dan joined the game", "[Dan] at world", "list name null, team null",
                "[Cat] died", "[bossbar] Event Active - Teams Left: 1", "[Bob] title: Team RED Won!");
    }

    /**
     * Admin sees living Dan in BLUE's &b and in bold, but sees dead Bob and non-participant Admin
     * plainly; an FFA name is white, &f.
     */
    @Test
    void chatShowsAliveParticipantsInTheirColour() {
        String out = play(dir, PLAYERS + onTeam(0, 1) + onTeam(1, 2, 3) + START + """
                tick 100
                Cat hit Bob 20
                tick 2
                Dan chat hi
                Bob chat gg
                Admin chat go
                """);

        has(out, "[Admin] chat: &7<&b&lDan&7> &fhi", "[Admin] chat: &7<Bob> &fgg", "[Admin] chat: &7<Admin> &fgo");

        out = play(dir, PLAYERS + ffaRoster(1, 2) + START + "Bob chat hi\n");
        has(out, "[Cat] chat: &7<&f&lBob&7> &fhi");
    }

    @Test
    void ffaSpawnsComeFromExactPointsOrAroundTheRadiusCentre() {
        // Clicks 13 then 11 open the FFA spawn choice, where 11 picks exact points and 15 a radius
        // centre.
        String ffaSpawns = "Admin /ct\nAdmin click 13\nAdmin click 11\n";
        String out = play(dir, PLAYERS + ffaRoster(1, 2) + ffaSpawns + """
                Admin click 11
                Admin place 3 63 3
                Admin place -3 63 -3
                Admin hold 8
                Admin use
                """ + START);

        has(out, "FFA exact spawn points saved!", "THE EVENT HAS STARTED!");
        // These are separate has calls because which player gets which point, and so the order of
        // the two teleports, is not fixed.
        has(out, "teleported to world 3.50 64.00 3.50");
        has(out, "teleported to world -2.50 64.00 -2.50");

        out = play(dir, PLAYERS + ffaRoster(1, 2) + ffaSpawns + """
                Admin click 15
                Admin place 0 63 0
                Admin hold 8
                Admin use
                """ + START);

        // A centre placed at 0 63 0 becomes 0.50 64.00 0.50, and the two players land 8 blocks to
        // either side of it along x.
        has(out, "FFA radius spawn saved!", "[Bob] teleported to world 8.50 64.00 0.50", "[Cat] teleported to world -7.50 64.00 0.50");
    }
}
