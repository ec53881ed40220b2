// Stand-in for the Paper server's API (see README): slots of items. A player's own inventory has 41: 0-35 storage (0-8 the hotbar),
// 36-39 boots, leggings, chestplate and helmet, 40 the offhand.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] items;
    private final Component title;
    private int heldItemSlot;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public Component title() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null ? null : item.clone(); }
    public ItemStack[] getContents() { return items.clone(); }
    /**
     * An array longer than the inventory is cut short here, where Bukkit throws
     * IllegalArgumentException; a shorter one empties the remaining slots in both.
     */
    public void setContents(ItemStack[] contents) { put(0, Arrays.copyOf(contents, items.length)); }
    public void clear() { Arrays.fill(items, null); }
    public boolean isEmpty() { return Arrays.stream(items).allMatch(item -> item == null); }

    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(items, 0, 36); }
    public void setStorageContents(ItemStack[] contents) { put(0, contents); }
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(items, 36, 40); }
    public void setArmorContents(ItemStack[] contents) { put(36, contents); }
    public void setBoots(ItemStack item) { setItem(36, item); }
    public void setLeggings(ItemStack item) { setItem(37, item); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    public void setHelmet(ItemStack item) { setItem(39, item); }
    public ItemStack getItemInOffHand() { return items[40]; }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public int getHeldItemSlot() { return heldItemSlot; }
    /**
     * There is no range check here, while Bukkit's setHeldItemSlot rejects any slot outside 0-8.
     */
    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }
    public ItemStack getItemInMainHand() { return items[heldItemSlot]; }

    private void put(int start, ItemStack[] contents) {
        for (int i = 0; i < contents.length; i++) setItem(start + i, contents[i]);
    }
}
