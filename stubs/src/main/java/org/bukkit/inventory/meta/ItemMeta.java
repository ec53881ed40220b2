// Stand-in for the Paper server's API (see README): an item's name, lore, enchantments and flags.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = new LinkedHashSet<>();

    public static ItemMeta of(Material type) {
        if (type == Material.AIR) return null;
        if (type == Material.PLAYER_HEAD) return new SkullMeta();
        // Only player heads and potions get their own meta kind here, while Bukkit has kinds for
        // many more items, such as fireworks and books.
        return type.name().endsWith("POTION") ? new PotionMeta() : new ItemMeta();
    }

    public void displayName(Component displayName) { this.displayName = displayName; }
    public void lore(List<Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The level is never checked here, and the result is true only when the enchantment is
        // new, while Bukkit rejects a level outside the enchantment's range unless
        // ignoreLevelRestriction is set and also returns true when only the level changes.
        return enchants.put(enchantment, level) == null;
    }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(Arrays.asList(itemFlags)); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = new LinkedHashSet<>(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        String text = displayName != null ? " \"" + Server.plain(displayName) + "\"" : "";
        if (lore != null) text += " " + lore.stream().map(Server::plain).toList();
        if (!enchants.isEmpty()) text += " " + enchants;
        return text;
    }

    // The YAML form: names and lore as JSON text, enchantments and flags by name.
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("name", GsonComponentSerializer.gson().serialize(displayName));
        if (lore != null) map.put("lore", lore.stream().map(GsonComponentSerializer.gson()::serialize).toList());
        Map<String, Integer> enchantNames = new LinkedHashMap<>();
        enchants.forEach((enchantment, level) -> enchantNames.put(enchantment.name(), level));
        if (!enchantNames.isEmpty()) map.put("enchants", enchantNames);
        if (!flags.isEmpty()) map.put("flags", flags.stream().map(ItemFlag::name).toList());
        return map;
    }

    public void load(Map<?, ?> map) {
        if (map.get("name") instanceof String name) displayName = GsonComponentSerializer.gson().deserialize(name);
        if (map.get("lore") instanceof List<?> lines) {
            lore = new ArrayList<>();
            for (Object line : lines) lore.add(GsonComponentSerializer.gson().deserialize((String) line));
        }
        if (map.get("enchants") instanceof Map<?, ?> names) names.forEach((name, level) -> enchants.put(Enchantment.valueOf((String) name), (Integer) level));
        if (map.get("flags") instanceof List<?> names) names.forEach(name -> flags.add(ItemFlag.valueOf((String) name)));
    }
}
