// Stand-in for the Paper server's API (see README): a player and what they have and see. What reaches a player is printed on the console
// behind their name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class Player extends Entity implements Audience {
    private final String name;
    private final UUID id;
    private final Inventory inventory = new Inventory(41, null);
    private final List<PotionEffect> effects = new ArrayList<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private boolean op;
    private Component listName;
    private InventoryView openView;
    private ItemStack cursor;
    private Player killer;

    public Player(String name, Location location) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean isOnline() { return Bukkit.getOnlinePlayers().contains(this); }
    public Player getPlayer() { return isOnline() ? this : null; }
    public void setOp(boolean op) { this.op = op; }
    // An op has every permission; others have none of the plugin's.
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(Component message) { show(Server.plain(message)); }

    @Override
    public void showTitle(Title title) { show("title: " + Server.plain(title.title()) + " / " + Server.plain(title.subtitle())); }

    public Inventory getInventory() { return inventory; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }
    public InventoryView getOpenInventory() { return openView; }

    // Opening a menu first closes the one that is open.
    public InventoryView openInventory(Inventory menu) {
        closeInventory();
        // No InventoryOpenEvent fires here, unlike Bukkit, so listeners can't cancel the opening.
        openView = new InventoryView(this, menu);
        show("opened \"" + Server.plain(menu.title()) + "\"");
        for (int i = 0; i < menu.getSize(); i++) {
            if (menu.getItem(i) != null) Bukkit.getServer().print("  " + i + ": " + menu.getItem(i));
        }
        return openView;
    }

    public void closeInventory() {
        if (openView == null) return;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(openView));
        openView = null;
    }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode gameMode) {
        // No PlayerGameModeChangeEvent fires here, unlike Bukkit.
        this.gameMode = gameMode;
        show("game mode " + gameMode);
    }

    public Location getLocation() { return location.clone(); }

    public boolean teleport(Location location) {
        // No PlayerTeleportEvent fires here, unlike Bukkit's teleport, so listeners can neither
        // cancel nor redirect it.
        this.location = location.clone();
        show("teleported to " + location);
        return true;
    }

    public double getHealth() { return health; }
    /**
     * Any value is stored here, while Bukkit throws IllegalArgumentException outside 0 to the
     * maximum health.
     */
    public void setHealth(double health) { this.health = health; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }

    public List<PotionEffect> getActivePotionEffects() { return effects; }
    /**
     * Effects of one type pile up here, while Bukkit keeps a single effect per type.
     */
    public boolean addPotionEffect(PotionEffect effect) { return effects.add(effect); }
    public boolean addPotionEffects(Collection<PotionEffect> added) { return effects.addAll(added); }
    public void clearActivePotionEffects() { effects.clear(); }

    public Component playerListName() { return listName; }
    public void playerListName(Component name) { listName = name; }

    public Spigot spigot() { return new Spigot(); }

    public class Spigot {
        public void respawn() { Bukkit.getServer().respawn(Player.this); }
    }

    private void show(String text) { Bukkit.getServer().print("[" + name + "] " + text); }
}
