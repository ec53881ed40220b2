// Stand-in for the Paper server's API (see README): a potion's meta, naming its type.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType basePotionType;

    public PotionType getBasePotionType() { return basePotionType; }
    public void setBasePotionType(PotionType type) { basePotionType = type; }

    // Potions are made on the console by their type alone, so none carries custom effects.
    public boolean hasCustomEffects() { return false; }
    /**
     * Bukkit's getCustomEffects lists the effects added on top of the base type, while this stub
     * always gives an empty list.
     */
    public List<PotionEffect> getCustomEffects() { return List.of(); }

    @Override
    public String toString() { return super.toString() + (basePotionType != null ? " " + basePotionType : ""); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (basePotionType != null) map.put("potion", basePotionType.name());
        return map;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        if (map.get("potion") instanceof String type) basePotionType = PotionType.valueOf(type);
    }
}
