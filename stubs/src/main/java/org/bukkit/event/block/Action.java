// Stand-in for the Paper server's API (see README): what a player did with their hand.
package org.bukkit.event.block;

/**
 * Only the right-click actions exist here; Bukkit also has left-click actions and PHYSICAL.
 */
public enum Action { RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK }
