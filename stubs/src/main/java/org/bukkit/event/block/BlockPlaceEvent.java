// Stand-in for the Paper server's API (see README): fired when a player has placed a block; cancelling puts the old block back.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * This extends PlayerEvent here, while Bukkit's extends BlockEvent.
 */
public class BlockPlaceEvent extends PlayerEvent {
    private final Block block;

    public BlockPlaceEvent(Player player, Block block) {
        super(player);
        this.block = block;
    }

    public Block getBlockPlaced() { return block; }
}
