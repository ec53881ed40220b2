// Stand-in for the Paper server's API (see README): a scoreboard team: its entries (player names), colour and options.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    public enum Option { NAME_TAG_VISIBILITY }
    public enum OptionStatus { ALWAYS }

    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private NamedTextColor color;

    Team(String name) { this.name = name; }

    public String getName() { return name; }
    public NamedTextColor color() { return color; }
    public void color(NamedTextColor color) { this.color = color; }
    public void setOption(Option option, OptionStatus status) { options.put(option, status); }
    /**
     * The entry stays on any other team here, while Bukkit first takes it off its old team on the
     * same scoreboard.
     */
    public void addEntry(String entry) { entries.add(entry); }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
}
