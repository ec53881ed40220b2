// Stand-in for the Paper server's API (see README): boss bar styles.
package org.bukkit.boss;

/**
 * Only SOLID exists here, unlike Bukkit.
 */
public enum BarStyle { SOLID }
