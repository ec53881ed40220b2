// Stand-in for the Paper server's API (see README): the one flat world: stone below y 64, air from 64 up, and the blocks placed since.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Firework;

public class World {
    private final String name;
    private final Map<List<Integer>, Material> placed = new HashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) {
        Material natural = y >= getMinHeight() && y < 64 ? Material.STONE : Material.AIR;
        return placed.getOrDefault(List.of(x, y, z), natural);
    }

    public void setType(int x, int y, int z, Material type) { placed.put(List.of(x, y, z), type); }

    public int getHighestBlockYAt(int x, int z) {
        int y = getMaxHeight() - 1;
        while (y > getMinHeight() && getType(x, y, z) == Material.AIR) y--;
        return y;
    }

    // Fireworks are the only entities spawned.
    public <T> T spawn(Location location, Class<T> type) { return type.cast(new Firework(location)); }
}
