// Stand-in for the Paper server's API (see README): a stack of items of one type, with its meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public boolean hasItemMeta() { return meta != null; }

    // A copy: changes reach the item only through setItemMeta.
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : ItemMeta.of(type); }

    /**
     * This always returns true and stores any meta, while Bukkit returns false for a meta that
     * does not fit the item's type.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public String toString() { return type + (amount != 1 ? " x" + amount : "") + (meta != null ? meta.toString() : ""); }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "ItemStack");
        map.put("type", type.name());
        // The amount is always written here and must be present for deserialize, while Bukkit
        // leaves out an amount of 1.
        map.put("amount", amount);
        if (meta != null) map.put("meta", meta.serialize());
        return map;
    }

    public static ItemStack deserialize(Map<?, ?> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), (Integer) map.get("amount"));
        if (map.get("meta") instanceof Map<?, ?> metaMap) {
            item.meta = ItemMeta.of(item.type);
            item.meta.load(metaMap);
        }
        return item;
    }
}
