// Stand-in for the Paper server's API (see README): static access to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    public static Collection<Player> getOnlinePlayers() { return server.online; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static ScoreboardManager getScoreboardManager() { return server.scoreboardManager; }

    public static Player getPlayer(UUID id) {
        Player player = server.getOfflinePlayer(id);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Colour and style are dropped here, unlike Bukkit, which keeps them on the bar.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title);
        server.bossBars.add(bar);
        return bar;
    }

    // The owner is never read.
    public static Inventory createInventory(Object owner, int size, Component title) { return new Inventory(size, title); }

    /**
     * Paper's version returns the recipient count; this stub returns nothing.
     */
    public static void broadcast(Component message) { server.print("[broadcast] " + Server.plain(message)); }
}
