package com.ralvaNor;

import static com.ralvaNor.Console.file;
import static com.ralvaNor.Console.has;
import static com.ralvaNor.Console.lacks;
import static com.ralvaNor.Console.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Scoreboard;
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
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), file(dir, "config.yml"));
        assertTrue(Files.exists(dir.resolve("plugins/CustomTeams/kits.yml")));
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        assertEquals(NamedTextColor.RED, board.getTeam("CT_RED").color());
        assertEquals(NamedTextColor.AQUA, board.getTeam("CT_BLUE").color());
        assertEquals(NamedTextColor.GREEN, board.getTeam("CT_GREEN").color());
        assertEquals(NamedTextColor.YELLOW, board.getTeam("CT_YELLOW").color());
    }

    @Test
    void enableReadsSettingsWrittenInLowerCase() throws IOException {
        Files.createDirectories(dir.resolve("plugins/CustomTeams"));
        Files.writeString(dir.resolve("plugins/CustomTeams/config.yml"),
                "settings:\n  gamemode-on-start: adventure\n  health-on-kill: false\n  natural-regen: false\n");

        String out = play(dir, "join Admin op", "Admin /ct");

        has(out, "Gamemode: ADVENTURE", "Natural Regen: OFF", "Health on Kill: OFF");
        lacks(out, "Error");
    }
}
