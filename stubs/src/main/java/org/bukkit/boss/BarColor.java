// Stand-in for the Paper server's API (see README): boss bar colours.
package org.bukkit.boss;

/**
 * Only RED exists here, unlike Bukkit.
 */
public enum BarColor { RED }
