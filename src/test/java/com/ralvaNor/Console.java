/*
 * Runs one whole server session per play call in the given directory and returns its log. onTeam
 * and ffaRoster build the menu clicks that queue a mode, and has, lacks and file check that log
 * and the plugin's saved files. A second play on the same directory therefore sees what the first
 * one saved.
 */
package com.ralvaNor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;

// Plays console lines on the stand-in server, which loads the plugin by its plugin.yml as it does
// from the jar, and returns what the server printed.
final class Console {
    private Console() {}

    /**
     * Any exception from loading or running becomes an AssertionError, so a crash fails the test
     * at once. The PrintStream flushes on every line, so the buffer holds everything printed
     * before it is read.
     */
    static String play(Path dir, String... lines) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            Server server = new Server(dir.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
            server.load(null);
            server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    // Lines with which Admin, an op, puts the players whose heads are at the given slots on the
    // team of the wool at slot wool (0 RED, 1 BLUE, 2 GREEN, 3 YELLOW).
    static String onTeam(int wool, int... heads) {
        // onTeam(1, 2, 3), for example, clicks 11 and 15, picks BLUE at 1, then clicks the heads
        // at 2 and 3.
        StringBuilder lines = new StringBuilder("Admin /ct\nAdmin click 11\nAdmin click 15\nAdmin click " + wool + "\n");
        for (int head : heads) lines.append("Admin click ").append(head).append('\n');
        return lines.append("Admin close\n").toString();
    }

    // Lines with which Admin sets the FFA roster to the players whose heads are at the given slots.
    static String ffaRoster(int... heads) {
        // Slot 53, clicked after the heads, confirms the selection, as the selector tests show.
        StringBuilder lines = new StringBuilder("Admin /ct\nAdmin click 11\nAdmin click 11\n");
        for (int head : heads) lines.append("Admin click ").append(head).append('\n');
        return lines.append("Admin click 53\nAdmin close\n").toString();
    }

    static String file(Path dir, String name) {
        try {
            return Files.readString(dir.resolve("plugins/CustomTeams/" + name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Each text is printed, after the one before it.
    static void has(String out, String... texts) {
        // from moves past each match, so has("ab", "b", "b") fails: the second search starts at
        // index 2 and finds nothing.
        int from = 0;
        for (String text : texts) {
            int at = out.indexOf(text, from);
            if (at < 0) fail("missing, in order: " + text + "\n--- printed ---\n" + out);
            from = at + text.length();
        }
    }

    static void lacks(String out, String text) {
        assertFalse(out.contains(text), () -> "unexpected: " + text + "\n--- printed ---\n" + out);
    }
}
