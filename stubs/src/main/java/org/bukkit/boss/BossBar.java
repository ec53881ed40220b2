// Stand-in for the Paper server's API (see README): a bar at the top of the screen of the players it holds.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Holds only a title and players; Bukkit's progress, colour, style and visibility are absent.
 */
public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;

    public BossBar(String title) { this.title = title; }

    public String getTitle() { return title; }
    public List<Player> getPlayers() { return players; }

    public void setTitle(String title) {
        this.title = title;
        Bukkit.getServer().print("[bossbar] " + title);
    }

    public void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }
    public void removePlayer(Player player) { players.remove(player); }
    public void removeAll() { players.clear(); }
}
