// Stand-in for the Paper server's API (see README): fired when a player clicks a raw slot of the open view; unless cancelled, the cursor
// and the slot then swap.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int rawSlot;
    private final boolean rightClick;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean rightClick) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
    }

    public Entity getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
    public void setCurrentItem(ItemStack item) { view.setItem(rawSlot, item); }
    public ItemStack getCursor() { return view.getPlayer().getItemOnCursor(); }
    /**
     * Every click that is not a right click counts as a left click here, while Bukkit's click
     * types also include middle and number-key clicks, which are neither.
     */
    public boolean isLeftClick() { return !rightClick; }
    public boolean isRightClick() { return rightClick; }
}
