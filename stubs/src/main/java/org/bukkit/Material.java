// Stand-in for the Paper server's API (see README): the block and item types the plugin and the console use.
package org.bukkit;

/**
 * Only these types exist here, so valueOf throws for names such as DIRT that Bukkit's Material
 * has.
 */
public enum Material {
    AIR, LAVA, FIRE,
    STONE(true), TNT(true), BARRIER(true), BEACON(true), CHEST(true), ENDER_CHEST(true), EMERALD_BLOCK(true), OAK_DOOR(true),
    WHITE_WOOL(true), RED_WOOL(true), ORANGE_WOOL(true), GREEN_WOOL(true), PINK_WOOL(true), LIGHT_BLUE_WOOL(true), LIME_WOOL(true), YELLOW_WOOL(true),
    RED_STAINED_GLASS_PANE(true), BLUE_STAINED_GLASS_PANE(true), MAGENTA_STAINED_GLASS_PANE(true),
    WHITE_BANNER, PLAYER_HEAD, PINK_DYE, LIGHT_BLUE_DYE, LIME_DYE, YELLOW_DYE,
    IRON_SWORD, DIAMOND_SWORD, IRON_PICKAXE, BOW, ARROW, SHIELD, COMPASS, MAP,
    LEATHER_CHESTPLATE, IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    APPLE, GOLDEN_APPLE, GOLDEN_CARROT, ROTTEN_FLESH, COOKED_BEEF, POTION, SPLASH_POTION;

    private final boolean solid;

    Material() { this(false); }
    Material(boolean solid) { this.solid = solid; }

    // Solid types are full blocks: they can be placed, stood on, and block a player's feet and head.
    public boolean isSolid() { return solid; }
}
