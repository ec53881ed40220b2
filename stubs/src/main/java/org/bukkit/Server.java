// Stand-in for the Paper server (see README): loads the plugin by its plugin.yml, keeps the world,
// the players and the clock, and plays the players' part from the console, one action a line.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final List<Player> online = new ArrayList<>();
    final List<BossBar> bossBars = new ArrayList<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final PluginManager pluginManager = new PluginManager();
    // Everyone who has joined, kept while offline so they come back as the same player.
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final World world = new World("world");
    private final File directory;
    private final PrintStream out;
    private JavaPlugin plugin;

    public Server(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        Bukkit.server = this;
    }

    // java org.bukkit.Server [plugin.jar]: without a jar the plugin is taken from the class path.
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.load(args.length > 0 ? new File(args[0]) : null);
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    // Creates the plugin's main class named in plugin.yml, with its data folder plugins/<name>/
    // and its commands, and enables it.
    public void load(File jar) throws Exception {
        ClassLoader loader = jar == null ? getClass().getClassLoader()
                : new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) commands.put((String) command, new Command());
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(directory, "plugins/" + name), commands);
        print("Enabling " + name + " " + description.get("version"));
        plugin.onEnable();
    }

    // Plays one action a line until stop or the end of the input, then disables the plugin.
    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            try {
                perform(line, line.split(" +"));
            } catch (RuntimeException e) {
                print("Could not do \"" + line + "\": " + e);
            }
        }
        plugin.onDisable();
        print("Server stopped");
    }

    private void perform(String line, String[] w) {
        String afterSlash = line.substring(line.indexOf('/') + 1);
        if (w[0].equals("join")) join(w[1], w.length > 2 && w[2].equals("op"));
        else if (w[0].equals("quit")) quit(online(w[1]));
        else if (w[0].equals("tick")) tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
        else if (w[0].equals("console")) command(new CommandSender(), afterSlash, w[1].equals("tab"));
        else act(online(w[0]), line, w, afterSlash);
    }

    private void act(Player p, String line, String[] w, String afterSlash) {
        Inventory inv = p.getInventory();
        switch (w[1]) {
            case "tab" -> command(p, afterSlash, true);
            case "click" -> click(p, Integer.parseInt(w[2]), w.length > 3 && w[3].equals("right"));
            case "cursor" -> p.setItemOnCursor(item(w, 2));
            case "give" -> inv.setItem(Integer.parseInt(w[2]), item(w, 3));
            case "close" -> p.closeInventory();
            case "hold" -> inv.setHeldItemSlot(Integer.parseInt(w[2]));
            case "use" -> pluginManager.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, inv.getItemInMainHand()));
            case "place" -> place(p, world.getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
            case "drop" -> drop(p);
            case "damage" -> damage(p, null, Double.parseDouble(w[2]));
            case "hit" -> damage(online(w[2]), p, Double.parseDouble(w[3]));
            case "respawn" -> respawn(p);
            case "chat" -> chat(p, line.substring(line.indexOf(" chat ") + 6));
            case "tp" -> p.teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
            case "info" -> info(p);
            default -> {
                if (!w[1].startsWith("/")) throw new IllegalArgumentException("unknown action " + w[1]);
                command(p, afterSlash, false);
            }
        }
    }

    private void join(String name, boolean op) {
        Player p = players.computeIfAbsent(name, n -> new Player(n, world.getSpawnLocation()));
        if (p.isOnline()) return;
        p.setOp(op);
        online.add(p);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        online.remove(p);
        print(p.getName() + " left the game");
    }

    private void tick(int count) {
        long now = 0;
        for (int i = 0; i < count; i++) {
            now = scheduler.tick();
            if (now % 80 == 0) regenerate();
        }
        print("[time] tick " + now);
    }

    // Every 80 ticks a fed player (food 18 or more) who is hurt regains 1 health.
    private void regenerate() {
        for (Player p : new ArrayList<>(online)) {
            if (p.getFoodLevel() < 18 || p.getHealth() <= 0 || p.getHealth() >= 20) continue;
            EntityRegainHealthEvent event = new EntityRegainHealthEvent(p, EntityRegainHealthEvent.RegainReason.SATIATED);
            pluginManager.callEvent(event);
            // Regaining health costs no food or saturation here, and there is no faster healing at
            // full food, unlike the vanilla server.
            if (!event.isCancelled()) p.setHealth(p.getHealth() + 1);
        }
    }

    // label args..., as typed after the slash
    private void command(CommandSender sender, String text, boolean tab) {
        String[] words = text.split(" ", -1);
        Command command = commands.get(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            print("Unknown command: /" + words[0]);
        } else if (tab) {
            print("[" + sender.getName() + "] completions: " + command.tabComplete(sender, words[0], args));
        } else {
            try {
                // A false result prints no usage message here, while Bukkit sends the command's
                // usage.
                command.execute(sender, words[0], args);
            } catch (RuntimeException e) {
                error("/" + text, e);
            }
        }
    }

    private void click(Player p, int rawSlot, boolean rightClick) {
        if (p.getOpenInventory() == null) throw new IllegalStateException(p.getName() + " has no menu open");
        InventoryClickEvent event = new InventoryClickEvent(p.getOpenInventory(), rawSlot, rightClick);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        ItemStack slot = event.getCurrentItem();
        // Left and right clicks both swap the whole cursor and slot here, with no stack merging or
        // halving as on the real server.
        event.setCurrentItem(p.getItemOnCursor());
        p.setItemOnCursor(slot);
    }

    // MATERIAL [AMOUNT] [POTION TYPE]
    private static ItemStack item(String[] w, int i) {
        ItemStack item = new ItemStack(Material.valueOf(w[i].toUpperCase()), w.length > i + 1 ? Integer.parseInt(w[i + 1]) : 1);
        if (w.length > i + 2 && item.getItemMeta() instanceof PotionMeta meta) {
            meta.setBasePotionType(PotionType.valueOf(w[i + 2].toUpperCase()));
            item.setItemMeta(meta);
        }
        return item;
    }

    // Places the block in hand: a right-click on the block, then the block is set and the place
    // event fired; it is put back if that event is cancelled.
    private void place(Player p, Block block) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent interact = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand);
        pluginManager.callEvent(interact);
        if (interact.isCancelled() || hand == null || !hand.getType().isSolid()) return;
        Material before = block.getType();
        // The held stack is not used up here, unlike a survival placement on the real server.
        block.setType(hand.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(p, block);
        pluginManager.callEvent(event);
        if (event.isCancelled()) block.setType(before);
        print("[" + p.getName() + "] " + (event.isCancelled() ? "could not place " : "placed ") + hand.getType() + " at " + block.getLocation());
    }

    private void drop(Player p) {
        Inventory inv = p.getInventory();
        if (inv.getItemInMainHand() == null) return;
        PlayerDropItemEvent event = new PlayerDropItemEvent(p);
        pluginManager.callEvent(event);
        print("[" + p.getName() + "] " + (event.isCancelled() ? "could not drop " : "dropped ") + inv.getItemInMainHand());
        // The whole held stack vanishes and no item entity appears, while the real server's drop
        // key throws one item into the world.
        if (!event.isCancelled()) inv.setItem(inv.getHeldItemSlot(), null);
    }

    // Players in creative or spectator mode, and the dead, take no damage.
    private void damage(Player victim, Player damager, double amount) {
        if (damager != null && damager.getHealth() <= 0) throw new IllegalStateException(damager.getName() + " is dead");
        if (victim.getHealth() <= 0 || victim.getGameMode() == GameMode.CREATIVE || victim.getGameMode() == GameMode.SPECTATOR) {
            print("[" + victim.getName() + "] can't be hurt");
            return;
        }
        EntityDamageEvent event = damager == null ? new EntityDamageEvent(victim) : new EntityDamageByEntityEvent(damager, victim);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("[" + victim.getName() + "] damage cancelled");
            return;
        }
        // The event carries no amount here, so listeners can't change the damage as Bukkit's
        // setDamage allows, and armour doesn't reduce it.
        victim.setHealth(Math.max(0, victim.getHealth() - amount));
        print("[" + victim.getName() + "] health " + victim.getHealth());
        if (victim.getHealth() > 0) return;
        victim.setKiller(damager);
        print("[" + victim.getName() + "] died");
        // Items and potion effects stay through death and respawn here, while the vanilla server
        // by default drops items and clears effects.
        pluginManager.callEvent(new PlayerDeathEvent(victim));
    }

    public void respawn(Player p) {
        if (p.getHealth() > 0) return;
        PlayerRespawnEvent event = new PlayerRespawnEvent(p, world.getSpawnLocation());
        pluginManager.callEvent(event);
        p.setHealth(20);
        p.setFoodLevel(20);
        p.teleport(event.getRespawnLocation());
    }

    private void chat(Player p, String text) {
        // Fired on the calling thread here, though Paper fires this event asynchronously.
        AsyncChatEvent event = new AsyncChatEvent(p, Component.text(text));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        for (Player viewer : online) {
            print("[" + viewer.getName() + "] chat: " + legacy(event.renderer().render(p, Component.text(p.getName()), event.message(), viewer)));
        }
    }

    private void info(Player p) {
        String team = null;
        for (Team t : scoreboardManager.getMainScoreboard().getTeams()) if (t.hasEntry(p.getName())) team = t.getName() + " " + t.color();
        String bar = null;
        for (BossBar b : bossBars) if (b.getPlayers().contains(p)) bar = b.getTitle();
        print("[" + p.getName() + "] at " + p.getLocation() + ", " + p.getGameMode() + ", health " + p.getHealth() + ", food " + p.getFoodLevel()
                + ", effects " + p.getActivePotionEffects() + ", list name " + (p.playerListName() == null ? null : legacy(p.playerListName()))
                + ", team " + team + ", boss bar " + bar + ", cursor " + p.getItemOnCursor());
        for (int i = 0; i < p.getInventory().getSize(); i++) {
            if (p.getInventory().getItem(i) != null) print("  slot " + i + ": " + p.getInventory().getItem(i));
        }
    }

    private Player online(String name) {
        Player p = players.get(name);
        if (p == null || !p.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    public Player getOfflinePlayer(UUID id) {
        // An unknown id gives null here, whereas Bukkit's getOfflinePlayer always returns an
        // object.
        for (Player p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public void print(String line) { out.println(line); }

    public void error(String what, Throwable e) {
        print("Error in " + what + ":");
        e.printStackTrace(out);
    }

    public static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    // Colours and decorations shown as &-codes, e.g. &b&l for bold aqua.
    private static String legacy(Component text) { return LegacyComponentSerializer.legacyAmpersand().serialize(text); }
}
