// Stand-in for the Paper server's API (see README): flags that hide parts of an item's tooltip.
package org.bukkit.inventory;

/**
 * Only HIDE_ENCHANTS exists here; Bukkit has more flags.
 */
public enum ItemFlag { HIDE_ENCHANTS }
