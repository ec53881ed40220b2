// Stand-in for the Paper server's API (see README): enchantments.
package org.bukkit.enchantments;

/**
 * Only UNBREAKING exists here, unlike Bukkit.
 */
public enum Enchantment { UNBREAKING }
