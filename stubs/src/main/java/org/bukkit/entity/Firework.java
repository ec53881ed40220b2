// Stand-in for the Paper server's API (see README): a firework; setting its meta launches it.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

/**
 * Not an Entity here, unlike Bukkit's Firework.
 */
public class Firework {
    private final Location location;
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Location location) { this.location = location; }

    public FireworkMeta getFireworkMeta() { return meta; }

    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta;
        Bukkit.getServer().print("[firework] at " + location + ": " + meta);
    }
}
