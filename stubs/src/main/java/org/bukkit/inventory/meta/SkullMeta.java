// Stand-in for the Paper server's API (see README): a player head's meta, naming its owner.
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {
    private UUID owner;

    public boolean setOwningPlayer(Player player) {
        // A null player throws NullPointerException here, while Bukkit's setOwningPlayer takes
        // null to clear the owner.
        owner = player.getUniqueId();
        return true;
    }

    public Player getOwningPlayer() { return owner == null ? null : Bukkit.getServer().getOfflinePlayer(owner); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) map.put("owner", owner.toString());
        return map;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        if (map.get("owner") instanceof String id) owner = UUID.fromString(id);
    }
}
