package com.ralvaNor;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * The one instance is the plugin, the event listener, the /ct executor and its tab completer;
 * onEnable registers it in each of those roles.
 */
public class CustomTeamsPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * kitsDb holds far more than kits: "kits.active" is the 54-entry master kit,
     * "playerkits.<uuid>.<index>" the personal kits, "spawns.<TEAM>" the team spawn lists and
     * "ffaspawns.mode", "ffaspawns.points" and "ffaspawns.center" the FFA spawn setup. Every read
     * in this class goes to this in-memory copy, and a write reaches kits.yml only when
     * saveKitsDatabase runs.
     */
    private FileConfiguration kitsDb;
    private File kitsFile;

    // --- CORE CONFIG STATES ---
    public enum EventTeam {
        /**
         * Each team carries its chat and scoreboard color, the wool used both in the color picker
         * and as the spawn-placing block, the dye that clears its pending spawns, and its firework
         * color. The four wools are distinct from each other and so are the four dyes, which lets
         * fromWool and fromResetDye map a material back to a single team.
         */
        RED("RED", NamedTextColor.RED, Material.PINK_WOOL, Material.PINK_DYE, org.bukkit.Color.fromRGB(255, 85, 85)),
        BLUE("BLUE", NamedTextColor.AQUA, Material.LIGHT_BLUE_WOOL, Material.LIGHT_BLUE_DYE, org.bukkit.Color.fromRGB(85, 255, 255)),
        GREEN("GREEN", NamedTextColor.GREEN, Material.LIME_WOOL, Material.LIME_DYE, org.bukkit.Color.fromRGB(85, 255, 85)),
        YELLOW("YELLOW", NamedTextColor.YELLOW, Material.YELLOW_WOOL, Material.YELLOW_DYE, org.bukkit.Color.fromRGB(255, 255, 85));

        private final String displayName;
        private final NamedTextColor color;
        private final Material wool;
        private final Material resetDye;
        private final org.bukkit.Color fireworkColor;

        EventTeam(String displayName, NamedTextColor color, Material wool, Material resetDye, org.bukkit.Color fireworkColor) {
            this.displayName = displayName;
            this.color = color;
            this.wool = wool;
            this.resetDye = resetDye;
            this.fireworkColor = fireworkColor;
        }

        public String getDisplayName() { return displayName; }
        public NamedTextColor getScoreboardColor() { return color; }
        public Material getWool() { return wool; }
        public Material getResetDye() { return resetDye; }
        public org.bukkit.Color getFireworkColor() { return fireworkColor; }

        /**
         * Linear scan over the four teams; any material that is not one of their wools gives null,
         * which callers use to reject the input: the color menu ignores the click and team spawn
         * editing cancels the placement without adding a spawn.
         */
        public static EventTeam fromWool(Material material) {
            for (EventTeam team : EventTeam.values()) {
                if (team.getWool() == material) return team;
            }
            return null;
        }

        /**
         * Returns null for any item that is not a team's reset dye, so onPlayerInteract falls
         * through to its Save, Cancel and Reset All checks.
         */
        public static EventTeam fromResetDye(Material material) {
            for (EventTeam team : EventTeam.values()) {
                if (team.getResetDye() == material) return team;
            }
            return null;
        }
    }

    public enum EventMode { TEAMS, FFA }

    /**
     * eventRunning is true from startEvent until endEvent. countdownActive covers the five-second
     * countdown before that. celebrationActive is set when a winner or draw is found and makes
     * onPlayerDeath and updateGameState do nothing, so a result is declared only once per event.
     */
    private boolean eventRunning = false;
    private boolean countdownActive = false;
    private boolean celebrationActive = false;
    /**
     * Only the player stored here may cancel the countdown from the main menu; it is cleared when
     * the countdown finishes or is cancelled.
     */
    private UUID countdownInitiator = null;
    /**
     * Kept so the cancel button can stop the countdown timer before it reaches startEvent.
     */
    private BukkitTask countdownTask = null;

    /**
     * Loaded from config in onEnable and toggled in the main menu between SURVIVAL and ADVENTURE
     * only; setupCommonMatchState applies it to every participant at start.
     */
    private GameMode targetGameMode = GameMode.SURVIVAL;
    /**
     * When true, a participant who kills another participant is refilled to 20 health, 20 food and
     * 10 saturation.
     */
    private boolean healthOnKill = true;
    /**
     * When false, onEntityRegainHealth cancels hunger-based healing for participants only.
     */
    private boolean naturalRegenEnabled = true;

    // Mode of the *queued/staged* participant set. null until an FFA roster or a team assignment is set.
    private EventMode queuedMode = null;
    // Mode of the *currently running* event. null when no event is running.
    private EventMode currentMode = null;

    // preEventInventories, playerTeams, ffaPlayers and spectatingPlayers are concurrent, because the
    // async chat handler reads them.
    private final Map<UUID, ItemStack[]> preEventInventories = new ConcurrentHashMap<>();
    /**
     * preEventGameModes and preEventLocations are keyed like preEventInventories: filled in
     * startEvent, read by restorePlayerToPreEventState and emptied in endEvent.
     */
    private final Map<UUID, GameMode> preEventGameModes = new HashMap<>();
    private final Map<UUID, Location> preEventLocations = new HashMap<>();
    /**
     * Filled when a participant dies and taken out again in onPlayerRespawn, so a spectator
     * reappears where they fell instead of at their normal respawn point.
     */
    private final Map<UUID, Location> deathLocations = new HashMap<>();
    /**
     * Stash of a non-creative admin's inventory and game mode while the kit creator is open, given
     * back in onInventoryClose.
     */
    private final Map<UUID, ItemStack[]> savedKitBuilderInventories = new HashMap<>();
    private final Map<UUID, GameMode> savedKitBuilderGameModes = new HashMap<>();
    /**
     * Stash for the spawn editors, shared by team and FFA editing; see stashSpawnEditorInventory.
     */
    private final Map<UUID, ItemStack[]> savedSpawnEditorInventories = new HashMap<>();
    private final Map<UUID, GameMode> savedSpawnEditorGameModes = new HashMap<>();
    /**
     * Team assignments, written from the assign menu. endEvent never clears them and
     * handleLeaveEvent removes only the leaving player, so the remaining assignments stay queued
     * for the next TEAMS event.
     */
    private final Map<UUID, EventTeam> playerTeams = new ConcurrentHashMap<>();
    /**
     * The color whose assign menu each admin has open; read when a head is clicked there to know
     * which team the target joins.
     */
    private final Map<UUID, EventTeam> adminEditingTeam = new HashMap<>();

    // Menu inventory currently opened by this plugin for each player
    private final Map<UUID, Inventory> openMenus = new HashMap<>();

    // FFA participant picker: temp selection per admin + page tracking
    private final Map<UUID, Set<UUID>> ffaSelections = new HashMap<>();
    /**
     * Page index each admin last opened in the FFA selector, so clicks there know which page to
     * redraw or move from.
     */
    private final Map<UUID, Integer> ffaSelectPage = new HashMap<>();

    // FFA roster: players queued for (and then in) an FFA match
    private Set<UUID> ffaPendingPlayers = new HashSet<>();
    /**
     * Filled in startEvent with the roster members who were online, emptied by endEvent. In FFA a
     * player counts as alive while here and absent from spectatingPlayers.
     */
    private final Set<UUID> ffaPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Participants who died and now watch in spectator mode; they no longer count toward a team or
     * player being alive.
     */
    private final Set<UUID> spectatingPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Players whose damage is cancelled; filled by grantInvincibility at event start and for
     * celebration targets.
     */
    private final Set<UUID> invinciblePlayers = new HashSet<>();
    // Pending end of each player's latest invincibility grant
    private final Map<UUID, BukkitTask> invincibilityTasks = new HashMap<>();

    // Team spawn editing state (per admin)
    private final Set<UUID> teamSpawnEditMode = new HashSet<>();
    /**
     * Per admin, each team's pending spawn list while team spawn editing is on; only
     * exitTeamSpawnEditMode with save writes it to kitsDb.
     */
    private final Map<UUID, Map<EventTeam, List<Location>>> teamSpawnBuffer = new HashMap<>();

    // FFA spawn editing state (per admin)
    private final Set<UUID> ffaSpawnEditMode = new HashSet<>();
    /**
     * Edit type string compared with "EXACT" and "RADIUS" in onBlockPlace and
     * exitFfaSpawnEditMode.
     */
    private final Map<UUID, String> ffaSpawnEditType = new HashMap<>(); // "EXACT" or "RADIUS"
    /**
     * Pending exact points and the count the admin was asked for, taken from the roster size when
     * editing began; onBlockPlace refuses points beyond that count.
     */
    private final Map<UUID, List<Location>> ffaExactSpawnBuffer = new HashMap<>();
    private final Map<UUID, Integer> ffaExactSpawnNeeded = new HashMap<>();

    /**
     * Created once in onEnable; startEvent adds participants, updateGameState rewrites its title
     * with the count still alive, and endEvent removes everyone.
     */
    private BossBar eventBossBar;

    /**
     * Default config and kits.yml are loaded first, because the settings read below and every menu
     * depend on them.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadKitsDatabase();

        getServer().getPluginManager().registerEvents(this, this);
        getCommand("ct").setExecutor(this);
        getCommand("ct").setTabCompleter(this);

        eventBossBar = Bukkit.createBossBar("Event Active", BarColor.RED, BarStyle.SOLID);

        // The configured value is upper-cased and must name a GameMode constant, since
        // GameMode.valueOf throws for any other text.
        targetGameMode = GameMode.valueOf(getConfig().getString("settings.gamemode-on-start", "SURVIVAL").toUpperCase());
        healthOnKill = getConfig().getBoolean("settings.health-on-kill", true);
        naturalRegenEnabled = getConfig().getBoolean("settings.natural-regen", true);

        // Scoreboard Teams setup
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // Reuses a CT_<TEAM> scoreboard team if one already exists on the main scoreboard,
        // otherwise registers it; its color is what tints a member's name tag once startEvent adds
        // the player as an entry.
        for (EventTeam team : EventTeam.values()) {
            Team sTeam = board.getTeam("CT_" + team.name());
            if (sTeam == null) {
                sTeam = board.registerNewTeam("CT_" + team.name());
            }
            sTeam.color(team.getScoreboardColor());
            sTeam.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
        }

        getLogger().info("CustomTeams initialized successfully.");
    }

    /**
     * Order matters here: the event is ended first, then the boss bar is emptied, then each online
     * player's inventory view and spawn editing are closed so the stashed inventories are given
     * back.
     */
    @Override
    public void onDisable() {
        // A running event is ended so participants are restored before the snapshots are lost.
        if (eventRunning) endEvent();
        if (eventBossBar != null) eventBossBar.removeAll();
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Closing the kit creator and leaving spawn editing give back the stashed inventory.
            p.closeInventory();
            if (teamSpawnEditMode.contains(p.getUniqueId())) exitTeamSpawnEditMode(p, false);
            if (ffaSpawnEditMode.contains(p.getUniqueId())) exitFfaSpawnEditMode(p, false);
            // Every CT_ team loses each online player's name, whether or not they were in an
            // event, so no team color outlives the plugin.
            for (EventTeam team : EventTeam.values()) {
                Team sTeam = board.getTeam("CT_" + team.name());
                if (sTeam != null) sTeam.removeEntry(p.getName());
            }
            // A null list name returns the player to the default tab-list name.
            p.playerListName(null);
        }
    }

    /**
     * kits.yml is created empty when absent, and an IOException there is ignored; the file is then
     * parsed into kitsDb.
     */
    private void loadKitsDatabase() {
        kitsFile = new File(getDataFolder(), "kits.yml");
        if (!kitsFile.exists()) {
            try { kitsFile.createNewFile(); } catch (IOException ignored) {}
        }
        kitsDb = YamlConfiguration.loadConfiguration(kitsFile);
    }

    /**
     * Writes the whole in-memory kitsDb to kits.yml; an IOException is ignored and nothing is
     * reported back to the caller.
     */
    private void saveKitsDatabase() {
        try { kitsDb.save(kitsFile); } catch (IOException ignored) {}
    }

    // --- COMMANDS ---
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get no reply; returning true means Bukkit shows no
        // usage text.
        if (!(sender instanceof Player player)) return true;

        // A bare /ct is the admin entry point; every admin action after this happens through the
        // menus.
        if (args.length == 0) {
            if (player.hasPermission("customteams.admin")) {
                openMainGUI(player);
            } else {
                player.sendMessage(Component.text("You do not have permission to manage events.").color(NamedTextColor.RED));
            }
            return true;
        }

        // /ct leave is universal — no admin permission required for participating
        if (args[0].equalsIgnoreCase("leave")) {
            handleLeaveEvent(player);
            return true;
        }

        // Personal kits need no permission; the kits menu itself blocks use during an event.
        if (args[0].equalsIgnoreCase("kits")) {
            openPersonalKitsGUI(player);
            return true;
        }

        // Any other argument is silently ignored.
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by case-insensitive prefix: typing "K" offers
        // "kits", an empty argument offers both words.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            completions.add("leave");
            completions.add("kits");
            List<String> result = new ArrayList<>();
            for (String c : completions) {
                if (c.toLowerCase().startsWith(args[0].toLowerCase())) {
                    result.add(c);
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    // --- COUNTDOWN & EVENT LIFECYCLE ---
    private void beginStartCountdown(Player admin) {
        // A second press while a countdown runs does nothing, so only one countdown timer exists
        // at a time.
        if (countdownActive) return;

        // Event can only start if something has been queued (an FFA roster or team assignments)
        if (queuedMode == null) {
            admin.sendMessage(Component.text("No FFA participants or team assignments have been set up yet.").color(NamedTextColor.RED));
            return;
        }

        countdownActive = true;
        countdownInitiator = admin.getUniqueId();
        // Runs every 20 ticks from tick 0: ticks 0, 20, 40, 60 and 80 show 5, 4, 3, 2 and 1, and
        // the run at tick 100 calls startEvent, so the event starts five seconds after the click.
        countdownTask = new BukkitRunnable() {
            int count = 5;
            @Override
            public void run() {
                if (count > 0) {
                    Component title = Component.text(count).color(NamedTextColor.RED).decorate(TextDecoration.BOLD);
                    Component subtitle = Component.text("Event starting...").color(NamedTextColor.GOLD);
                    // The participant set is read fresh on each tick, so roster changes made
                    // during the countdown change who sees the numbers.
                    for (UUID id : upcomingParticipants()) {
                        Player p = Bukkit.getPlayer(id);
                        if (p != null) p.showTitle(Title.title(title, subtitle));
                    }
                    count--;
                } else {
                    // The countdown flags are cleared only after startEvent has run, then the
                    // timer cancels itself.
                    startEvent(admin);
                    countdownActive = false;
                    countdownInitiator = null;
                    this.cancel();
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    // The set of players who will participate if the event start is confirmed now
    private Set<UUID> upcomingParticipants() {
        // Returns the live set, not a copy; the teams branch covers TEAMS mode because queuedMode
        // is not null by the time this is called.
        if (queuedMode == EventMode.FFA) return ffaPendingPlayers;
        return playerTeams.keySet();
    }

    private void startEvent(Player admin) {
        // queuedMode is whichever was set last: confirming an FFA roster sets FFA, assigning any
        // player a team sets TEAMS, and the other roster stays stored but unused.
        if (queuedMode == null) {
            admin.sendMessage(Component.text("No FFA participants or team assignments have been set up yet.").color(NamedTextColor.RED));
            return;
        }

        eventRunning = true;
        currentMode = queuedMode;
        // Cleared in case a celebration flag was left from an event that ended in another way.
        celebrationActive = false;
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();

        if (currentMode == EventMode.FFA) {
            // FFA: spread participants across resolved spawns, no teleport if no spawns are available
            List<Location> spawns = resolveFfaSpawns(ffaPendingPlayers.size());
            if (spawns.isEmpty()) {
                admin.sendMessage(Component.text("Warning: No FFA spawns configured!").color(NamedTextColor.RED));
            }

            int idx = 0;
            // Iterates a copy of the roster; members who are offline are skipped and never enter
            // ffaPlayers, so they are not participants in this event.
            for (UUID uuid : new ArrayList<>(ffaPendingPlayers)) {
                Player p = Bukkit.getPlayer(uuid);
                if (p == null) continue;

                ffaPlayers.add(uuid);
                // The snapshot is taken before the teleport and kit so
                // restorePlayerToPreEventState can put back what the player had.
                preEventInventories.put(uuid, p.getInventory().getContents());
                preEventGameModes.put(uuid, p.getGameMode());
                preEventLocations.put(uuid, p.getLocation());

                // Spawns are handed out in list order and idx only advances when one is used: with
                // 4 players and 3 points, the fourth player is not teleported and fights from
                // where they stand.
                if (idx < spawns.size()) p.teleport(spawns.get(idx++));

                // Health, hunger, effects and game mode are reset and any leftover spectator or
                // death entry is dropped before the kit is given.
                setupCommonMatchState(p);
                p.playerListName(Component.text(p.getName()).color(NamedTextColor.WHITE));
                giveKit(p);
                eventBossBar.addPlayer(p);
                // Five seconds of spawn protection, during which the player neither takes nor
                // deals damage.
                grantInvincibility(p, 5);
                p.sendMessage(Component.text("\n\n★ THE EVENT HAS STARTED! ★\n\n").color(NamedTextColor.GOLD).decorate(TextDecoration.BOLD));
            }
        } else {
            // TEAMS mode
            for (Player p : Bukkit.getOnlinePlayers()) {
                EventTeam team = playerTeams.get(p.getUniqueId());
                if (team == null) continue;

                preEventInventories.put(p.getUniqueId(), p.getInventory().getContents());
                preEventGameModes.put(p.getUniqueId(), p.getGameMode());
                preEventLocations.put(p.getUniqueId(), p.getLocation());

                // Each player gets an independent random pick, so teammates can share a point;
                // with no saved points the player stays in place and the admin is warned once per
                // player.
                Location spawn = getRandomTeamSpawn(team);
                if (spawn != null) {
                    p.teleport(spawn);
                } else {
                    admin.sendMessage(Component.text("Warning: No spawn points set for " + team.getDisplayName()).color(NamedTextColor.RED));
                }

                setupCommonMatchState(p);
                Team sTeam = board.getTeam("CT_" + team.name());
                // Joining the CT_ scoreboard team colors the name tag; the list name below colors
                // the tab list.
                if (sTeam != null) sTeam.addEntry(p.getName());
                p.playerListName(Component.text(p.getName()).color(team.getScoreboardColor()));
                giveKit(p);
                eventBossBar.addPlayer(p);
                grantInvincibility(p, 5);
                p.sendMessage(Component.text("\n\n★ THE EVENT HAS STARTED! ★\n\n").color(NamedTextColor.GOLD).decorate(TextDecoration.BOLD));
            }
        }

        // Checked right away: a roster of one FFA player, or players on only one team, ends in a
        // win at once and goes straight to the celebration.
        updateGameState();
    }

    private void setupCommonMatchState(Player p) {
        // Called for every participant at start so each one begins at full health and hunger with
        // no effects; spectator and death entries are dropped because a player may still carry
        // them from a previous state.
        p.setHealth(20.0);
        p.setFoodLevel(20);
        p.setSaturation(10.0f);
        p.clearActivePotionEffects();
        p.setGameMode(targetGameMode);
        spectatingPlayers.remove(p.getUniqueId());
        deathLocations.remove(p.getUniqueId());
    }

    /**
     * eventRunning is turned off first, so a celebration timer still running sees it and stops
     * without calling endEvent again.
     */
    private void endEvent() {
        eventRunning = false;
        celebrationActive = false;
        eventBossBar.removeAll();

        // Participants are copied before restoring, then currentMode is reset only at the end,
        // because restorePlayerToPreEventState uses currentMode to decide whether to remove
        // scoreboard team entries.
        Set<UUID> participants = currentMode == EventMode.FFA
                ? new HashSet<>(ffaPlayers)
                : new HashSet<>(playerTeams.keySet());

        // Offline participants are skipped and their snapshots are discarded by the clears below.
        for (UUID uuid : participants) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.clearTitle();
                restorePlayerToPreEventState(p);
            }
        }

        // Only match-time state is cleared; playerTeams, ffaPendingPlayers and queuedMode survive,
        // so the same roster can be started again.
        preEventInventories.clear();
        preEventGameModes.clear();
        preEventLocations.clear();
        deathLocations.clear();
        spectatingPlayers.clear();
        invinciblePlayers.clear();
        ffaPlayers.clear();
        currentMode = null;
    }

    // --- LEAVE / QUIT / RESTORE ---
    private void handleLeaveEvent(Player player) {
        // Reached from /ct leave and from onQuit, so a disconnecting participant is restored while
        // still online.
        UUID id = player.getUniqueId();
        boolean inMatch = eventRunning && isParticipant(id);
        if (!inMatch) {
            player.sendMessage(Component.text("You are not currently in an active event.").color(NamedTextColor.RED));
            return;
        }

        // Restoring comes before the playerTeams removal below, because restore looks up the
        // player's team to take them off its scoreboard team.
        restorePlayerToPreEventState(player);

        // In TEAMS mode the player loses their assignment entirely and is not queued for the next
        // event either.
        if (currentMode == EventMode.FFA) ffaPlayers.remove(id);
        else playerTeams.remove(id);

        spectatingPlayers.remove(id);
        deathLocations.remove(id);
        invinciblePlayers.remove(id);
        eventBossBar.removePlayer(player);

        // A leave can remove the last member of a team or leave one FFA player standing, which
        // ends the match here.
        updateGameState();
        player.sendMessage(Component.text("You have left the event.").color(NamedTextColor.YELLOW));
    }

    private void restorePlayerToPreEventState(Player p) {
        UUID id = p.getUniqueId();

        // Only TEAMS mode adds scoreboard entries, so only then is there one to remove.
        if (currentMode == EventMode.TEAMS) {
            EventTeam team = playerTeams.get(id);
            if (team != null) {
                Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
                Team sTeam = board.getTeam("CT_" + team.name());
                if (sTeam != null) sTeam.removeEntry(p.getName());
            }
        }

        p.playerListName(null);

        // Inventory, game mode, effects and location are restored only for players who were
        // snapshotted at start; health and hunger are left as they are.
        if (preEventInventories.containsKey(id)) {
            p.getInventory().setContents(preEventInventories.get(id));
            p.setGameMode(preEventGameModes.getOrDefault(id, GameMode.SURVIVAL));
            p.clearActivePotionEffects();
            Location preLoc = preEventLocations.get(id);
            if (preLoc != null) p.teleport(preLoc);
        }
    }

    /**
     * Used by the death, respawn, regen, chat, join, leave and menu code to tell participants of
     * the running event from everyone else.
     */
    private boolean isParticipant(UUID id) {
        if (!eventRunning) return false;
        // Outside a running event nobody is a participant. A team player counts only when snapshotted
        // at start, so one who was offline then is no participant.
        return currentMode == EventMode.FFA ? ffaPlayers.contains(id) : playerTeams.containsKey(id) && preEventInventories.containsKey(id);
    }

    // Returns the chat color for a participant (white in FFA, null if not on a team)
    private NamedTextColor getParticipantColor(UUID id) {
        if (currentMode == EventMode.FFA) return NamedTextColor.WHITE;
        EventTeam t = playerTeams.get(id);
        return t != null ? t.getScoreboardColor() : null;
    }

    // --- COMBAT ---
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        // During the celebration deaths are ignored, so they neither create spectators nor trigger
        // another result.
        if (!eventRunning || celebrationActive) return;

        Player victim = e.getEntity();
        if (!isParticipant(victim.getUniqueId())) return;

        // Remembered so onPlayerRespawn can put the new spectator at the spot of death.
        deathLocations.put(victim.getUniqueId(), victim.getLocation());
        Player killer = victim.getKiller();

        // The killer is refilled only when the kill happened between participants and the setting
        // is on.
        if (killer != null && isParticipant(killer.getUniqueId()) && healthOnKill) {
            killer.setHealth(20.0);
            killer.setFoodLevel(20);
            killer.setSaturation(10.0f);
        }

        // Respawn is forced one tick later, after the death event has finished, so the victim
        // never waits on the death screen.
        Bukkit.getScheduler().runTask(this, () -> victim.spigot().respawn());
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent e) {
        if (!eventRunning) return;
        Player player = e.getPlayer();
        if (!isParticipant(player.getUniqueId())) return;

        // The player counts as dead from this point on; updateGameState below uses that to count
        // who is still alive.
        spectatingPlayers.add(player.getUniqueId());
        if (deathLocations.containsKey(player.getUniqueId())) {
            // remove both returns the death spot and clears it, so a later respawn outside this
            // flow falls back to the normal point.
            e.setRespawnLocation(deathLocations.remove(player.getUniqueId()));
        }

        // The game mode switch, message and state check run a tick after the respawn event, once
        // the player is back in the world.
        Bukkit.getScheduler().runTask(this, () -> {
            player.setGameMode(GameMode.SPECTATOR);
            player.sendMessage(Component.text("You died! You are now spectating. Type /ct leave to exit.").color(NamedTextColor.YELLOW));
            updateGameState();
        });
    }

    /**
     * Does nothing outside an event or during a celebration, so repeated calls after a result
     * cannot start a second celebration.
     */
    private void updateGameState() {
        if (!eventRunning || celebrationActive) return;

        if (currentMode == EventMode.FFA) {
            List<UUID> alive = new ArrayList<>();
            // Alive means in ffaPlayers and not spectating: with three players of whom two
            // spectate, one remains and wins.
            for (UUID uuid : ffaPlayers) if (!spectatingPlayers.contains(uuid)) alive.add(uuid);
            eventBossBar.setTitle("Event Active - Players Left: " + alive.size());

            if (alive.size() <= 1) {
                celebrationActive = true;
                // No one alive, or a last survivor who is not online, gives a draw.
                Player winner = alive.size() == 1 ? Bukkit.getPlayer(alive.get(0)) : null;
                Component title;
                Set<UUID> winnerIds = new HashSet<>();

                if (winner != null) {
                    title = Component.text(winner.getName() + " Won!").color(NamedTextColor.WHITE).decorate(TextDecoration.BOLD);
                    winnerIds.add(winner.getUniqueId());
                } else {
                    title = Component.text("Event Ended in a Draw!").color(NamedTextColor.GRAY).decorate(TextDecoration.BOLD);
                }

                // Show the win title to everyone who participated
                for (UUID uuid : ffaPlayers) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null) p.showTitle(Title.title(title, Component.empty()));
                }

                // A copy of ffaPlayers is passed because endEvent empties it while the
                // celebration's targets may still be needed.
                startCelebration(winnerIds, null, new HashSet<>(ffaPlayers));
            }
        } else {
            Set<EventTeam> aliveTeams = new HashSet<>();
            // Only online, non-spectating participants keep a team alive.
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Example: RED has two online members with one spectating and BLUE's members all
                // spectate, so the set is {RED}, the count is 1 and RED wins.
                if (isParticipant(p.getUniqueId()) && !spectatingPlayers.contains(p.getUniqueId())) {
                    aliveTeams.add(playerTeams.get(p.getUniqueId()));
                }
            }

            int teamsLeft = aliveTeams.size();
            eventBossBar.setTitle("Event Active - Teams Left: " + teamsLeft);

            if (teamsLeft <= 1) {
                celebrationActive = true;
                EventTeam winnerTeam = teamsLeft == 1 ? aliveTeams.iterator().next() : null;
                Component title;

                if (winnerTeam != null) {
                    title = Component.text("Team " + winnerTeam.getDisplayName() + " Won!")
                            .color(winnerTeam.getScoreboardColor())
                            .decorate(TextDecoration.BOLD);
                } else {
                    title = Component.text("Event Ended in a Draw!").color(NamedTextColor.GRAY).decorate(TextDecoration.BOLD);
                }

                // Winner ids cover every player assigned to the winning team, including spectating
                // ones; for a draw the set stays empty.
                Set<UUID> winnerIds = new HashSet<>();
                for (Map.Entry<UUID, EventTeam> entry : playerTeams.entrySet()) {
                    if (winnerTeam != null && entry.getValue() == winnerTeam) winnerIds.add(entry.getKey());
                }

                // Show the win title to everyone who participated
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (playerTeams.containsKey(p.getUniqueId())) {
                        p.showTitle(Title.title(title, Component.empty()));
                    }
                }

                // The live key set is passed; startCelebration copies it only when it uses it,
                // which is for a draw.
                startCelebration(winnerIds, winnerTeam, playerTeams.keySet());
            }
        }
    }

    private void startCelebration(Set<UUID> winnerIds, EventTeam winnerTeamColor, Set<UUID> allParticipantsSnapshot) {
        // Winners get fireworks; in a draw every participant in the snapshot does instead.
        Set<UUID> fireworkTargets = winnerIds.isEmpty() ? new HashSet<>(allParticipantsSnapshot) : winnerIds;

        for (UUID uuid : fireworkTargets) {
            Player p = Bukkit.getPlayer(uuid);
            // Ten seconds is 200 ticks, the same length as the celebration below, so targets stay
            // protected until the event ends.
            if (p != null) grantInvincibility(p, 10);
        }

        // Runs every 20 ticks from tick 0: runs at ticks 0 to 180 each launch a volley, ten in
        // all, and the run at tick 200 calls endEvent.
        new BukkitRunnable() {
            int ticksElapsed = 0;

            @Override
            public void run() {
                // If the event was ended some other way, such as the force-end button or plugin
                // disable, the timer stops without ending it again.
                if (!eventRunning) { this.cancel(); return; }
                if (ticksElapsed < 200) {
                    for (UUID uuid : fireworkTargets) {
                        Player p = Bukkit.getPlayer(uuid);
                        // Fireworks spawn one block above each online target's current position.
                        if (p != null) spawnVictoryFirework(p.getLocation().add(0, 1, 0), winnerTeamColor);
                    }
                    ticksElapsed += 20;
                } else {
                    endEvent();
                    this.cancel();
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    private void spawnVictoryFirework(Location loc, EventTeam team) {
        Firework fw = loc.getWorld().spawn(loc, Firework.class);
        FireworkMeta fm = fw.getFireworkMeta();
        // Team wins use the team's color; FFA wins and draws pass no team and get white.
        org.bukkit.Color bukkitColor = team != null ? team.getFireworkColor() : org.bukkit.Color.WHITE;

        fm.addEffect(FireworkEffect.builder().flicker(true).trail(true).with(FireworkEffect.Type.BALL_LARGE)
                .withColor(bukkitColor).withFade(org.bukkit.Color.WHITE).build());
        // Power 1 sets a short flight before the burst.
        fm.setPower(1);
        fw.setFireworkMeta(fm);
    }

    /**
     * Invincibility cancels both damage the player takes and damage they deal as the direct
     * damager; endEvent empties the set, and a removal task that still runs afterwards finds
     * nothing to remove.
     */
    private void grantInvincibility(Player p, int seconds) {
        UUID id = p.getUniqueId();
        invinciblePlayers.add(id);
        // Removal is scheduled seconds × 20 ticks later, for example 5 → 100 ticks. It replaces the
        // pending removal of an earlier grant, which would otherwise end this one early.
        BukkitTask earlier = invincibilityTasks.put(id, Bukkit.getScheduler().runTaskLater(this, () -> invinciblePlayers.remove(id), seconds * 20L));
        if (earlier != null) earlier.cancel();
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent e) {
        // Covers every cause of damage, including falls and lava, and applies whether or not an
        // event is running.
        if (e.getEntity() instanceof Player p && invinciblePlayers.contains(p.getUniqueId())) e.setCancelled(true);
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        // Only damage whose damager is the Player entity is cancelled; a projectile is its own
        // entity, so shots fired by a protected player are not caught here.
        if (e.getDamager() instanceof Player p && invinciblePlayers.contains(p.getUniqueId())) e.setCancelled(true);
    }

    @EventHandler
    public void onEntityRegainHealth(EntityRegainHealthEvent e) {
        // Only intercept natural (saturation-based) healing — potions, golden apples, beacons, etc. still work
        if (naturalRegenEnabled) return;
        if (e.getRegainReason() != EntityRegainHealthEvent.RegainReason.SATIATED) return;
        // Non-participants keep natural healing even when the setting is off.
        if (e.getEntity() instanceof Player p && isParticipant(p.getUniqueId())) {
            e.setCancelled(true);
        }
    }

    // --- GUI SYSTEMS ---
    private void openMainGUI(Player player) {
        // Slot numbers and the title text here must match the checks in onInventoryClick, which
        // routes clicks by the view's plain-text title and the raw slot.
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Custom Teams Settings").color(NamedTextColor.DARK_GRAY));

        inv.setItem(11, createGuiItem(Material.LEATHER_CHESTPLATE, Component.text("Teams").color(NamedTextColor.AQUA), "Manage event teams."));
        inv.setItem(13, createGuiItem(Material.COMPASS, Component.text("Spawns").color(NamedTextColor.LIGHT_PURPLE), "Set spawn points."));
        inv.setItem(15, createGuiItem(Material.DIAMOND_SWORD, Component.text("Kit Creator").color(NamedTextColor.GOLD), "Design the master kit."));

        // The icon and label always show the game mode players will be switched to at start.
        Material gmMat = targetGameMode == GameMode.SURVIVAL ? Material.IRON_PICKAXE : Material.MAP;
        inv.setItem(24, createGuiItem(gmMat, Component.text("Gamemode: " + targetGameMode.name()).color(NamedTextColor.YELLOW), "Click to toggle Survival/Adventure."));

        Material regenMat = naturalRegenEnabled ? Material.GOLDEN_CARROT : Material.ROTTEN_FLESH;
        NamedTextColor regenColor = naturalRegenEnabled ? NamedTextColor.GREEN : NamedTextColor.RED;
        inv.setItem(25, createGuiItem(regenMat, Component.text("Natural Regen: " + (naturalRegenEnabled ? "ON" : "OFF")).color(regenColor), "Click to toggle natural regen for event participants only."));

        Material hokMat = healthOnKill ? Material.GOLDEN_APPLE : Material.APPLE;
        NamedTextColor hokColor = healthOnKill ? NamedTextColor.GREEN : NamedTextColor.RED;
        inv.setItem(26, createGuiItem(hokMat, Component.text("Health on Kill: " + (healthOnKill ? "ON" : "OFF")).color(hokColor), "Click to toggle."));

        // Slot 22 changes role with the lifecycle: force end while running, cancel during the
        // countdown, otherwise start.
        if (eventRunning) {
            inv.setItem(22, createGuiItem(Material.RED_WOOL, Component.text("Force End Event").color(NamedTextColor.RED).decorate(TextDecoration.BOLD)));
        } else if (countdownActive) {
            inv.setItem(22, createGuiItem(Material.ORANGE_WOOL, Component.text("Cancel Start").color(NamedTextColor.GOLD).decorate(TextDecoration.BOLD)));
        } else {
            // Shows which roster the start button will use, or "None" when nothing has been queued
            // yet.
            String modeLabel = queuedMode == null ? "None" : queuedMode.name();
            inv.setItem(22, createGuiItem(Material.GREEN_WOOL, Component.text("Start Event").color(NamedTextColor.GREEN).decorate(TextDecoration.BOLD),
                    "Queued mode: " + modeLabel));
        }

        openMenu(player, inv);
    }

    private void openTeamsMenuGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Team Management").color(NamedTextColor.DARK_GRAY));
        // Slot 11 leads to the FFA roster picker and slot 15 to the team color picker; both end up
        // setting queuedMode.
        inv.setItem(11, createGuiItem(Material.IRON_SWORD, Component.text("Free-For-All (FFA)").color(NamedTextColor.RED),
                "Select players and each fights solo."));
        inv.setItem(15, createGuiItem(Material.WHITE_WOOL, Component.text("Manual Teams").color(NamedTextColor.GREEN),
                "Select a color and assign players manually."));
        inv.setItem(22, createGuiItem(Material.ARROW, Component.text("Back").color(NamedTextColor.GRAY)));
        openMenu(player, inv);
    }

    /**
     * The page is stored so later clicks in this menu know where they are. Up to 45 heads fit per
     * page: page p shows online players p*45 to p*45+44, so with 100 online, page 2 shows players
     * 90 to 99 and no next-page button.
     */
    private void openFFASelectGUI(Player player, int page) {
        ffaSelectPage.put(player.getUniqueId(), page);
        Inventory inv = Bukkit.createInventory(null, 54, Component.text("FFA Participant Selector").color(NamedTextColor.DARK_GRAY));
        // The selection persists across pages and reopenings until the admin confirms or clears
        // it.
        Set<UUID> selected = ffaSelections.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>());

        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        int perPage = 45;
        int start = page * perPage;

        int slot = 0;
        for (int i = start; i < online.size() && slot < perPage; i++, slot++) {
            Player p = online.get(i);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                meta.setOwningPlayer(p);
                meta.displayName(Component.text(p.getName()).color(NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false));
                if (selected.contains(p.getUniqueId())) {
                    meta.lore(List.of(Component.text("SELECTED").color(NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false)));
                    // The enchantment glint marks a selected head; its tooltip line is hidden.
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                } else {
                    meta.lore(List.of(Component.text("Click to include in FFA").color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false)));
                }
                head.setItemMeta(meta);
            }
            inv.setItem(slot, head);
        }

        // Control row
        inv.setItem(45, createGuiItem(Material.BARRIER, Component.text("Clear Selection").color(NamedTextColor.RED)));
        // Previous and next buttons appear only when such a page exists.
        if (page > 0) inv.setItem(46, createGuiItem(Material.ARROW, Component.text("Previous Page").color(NamedTextColor.GRAY)));
        inv.setItem(49, createGuiItem(Material.OAK_DOOR, Component.text("Back").color(NamedTextColor.GRAY)));
        if (start + perPage < online.size()) inv.setItem(52, createGuiItem(Material.ARROW, Component.text("Next Page").color(NamedTextColor.GRAY)));
        // The lore counts selections across all pages, not just this one.
        inv.setItem(53, createGuiItem(Material.EMERALD_BLOCK, Component.text("Confirm & Set FFA Roster").color(NamedTextColor.GREEN).decorate(TextDecoration.BOLD),
                "Selected so far: " + selected.size()));

        openMenu(player, inv);
    }

    private void openColorSelectGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Select a Team Color").color(NamedTextColor.DARK_GRAY));
        // Wools fill slots 0 to 3 in enum order; the click handler finds the team from the wool
        // material, not from the slot.
        EventTeam[] teams = EventTeam.values();
        for (int i = 0; i < teams.length; i++) {
            inv.setItem(i, createGuiItem(teams[i].getWool(), Component.text(teams[i].getDisplayName()).color(teams[i].getScoreboardColor())));
        }
        inv.setItem(22, createGuiItem(Material.ARROW, Component.text("Back").color(NamedTextColor.GRAY)));
        openMenu(player, inv);
    }

    private void openPlayerAssignGUI(Player player, EventTeam teamColor) {
        // Remembered so a head click knows which team to put the target on.
        adminEditingTeam.put(player.getUniqueId(), teamColor);
        Inventory inv = Bukkit.createInventory(null, 54, Component.text("Assign: ").color(NamedTextColor.DARK_GRAY).append(Component.text(teamColor.getDisplayName()).color(teamColor.getScoreboardColor())));

        int slot = 0;
        // Only the first 45 online players are shown; this menu has no paging.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (slot >= 45) break;
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                meta.setOwningPlayer(p);
                meta.displayName(Component.text(p.getName()).color(NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false));
                // Heads of players already on this team glow; others show their current team or
                // "None".
                if (playerTeams.get(p.getUniqueId()) == teamColor) {
                    meta.lore(List.of(Component.text("Currently on this team!").color(NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false)));
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                } else {
                    EventTeam current = playerTeams.get(p.getUniqueId());
                    meta.lore(List.of(Component.text("Current Team: " + (current == null ? "None" : current.getDisplayName())).color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false)));
                }
                head.setItemMeta(meta);
            }
            inv.setItem(slot++, head);
        }
        inv.setItem(53, createGuiItem(Material.ARROW, Component.text("Back").color(NamedTextColor.GRAY)));
        openMenu(player, inv);
    }

    private void openKitCreatorGUI(Player player) {
        // Creative players keep their own inventory and nothing is stashed, so closing the creator
        // gives nothing back to them; everyone else is emptied and switched to creative to pick
        // items.
        if (player.getGameMode() != GameMode.CREATIVE) {
            savedKitBuilderInventories.put(player.getUniqueId(), player.getInventory().getContents());
            savedKitBuilderGameModes.put(player.getUniqueId(), player.getGameMode());
            player.getInventory().clear();
            player.setGameMode(GameMode.CREATIVE);
        }

        Inventory inv = Bukkit.createInventory(null, 54, Component.text("Master Kit Creator").color(NamedTextColor.DARK_GRAY));
        // The master kit is a 54-entry list matching this inventory: 0 to 3 armor, 4 offhand, 5 to
        // 16 potions whose effects are applied, 17 the save button, 18 to 44 main inventory and 45
        // to 53 hotbar.
        List<ItemStack> existingKit = (List<ItemStack>) kitsDb.getList("kits.active");

        // A stored list of any other length is ignored and the creator opens empty.
        if (existingKit != null && existingKit.size() == 54) {
            for (int i = 0; i < 54; i++) {
                if (existingKit.get(i) != null) inv.setItem(i, existingKit.get(i));
            }
        }

        // Empty special slots get labelled glass panes; saveKitFromGUI turns these back into
        // nothing when saving.
        if (inv.getItem(0) == null) inv.setItem(0, createGuiItem(Material.RED_STAINED_GLASS_PANE, Component.text("Helmet Slot").color(NamedTextColor.RED)));
        if (inv.getItem(1) == null) inv.setItem(1, createGuiItem(Material.RED_STAINED_GLASS_PANE, Component.text("Chestplate Slot").color(NamedTextColor.RED)));
        if (inv.getItem(2) == null) inv.setItem(2, createGuiItem(Material.RED_STAINED_GLASS_PANE, Component.text("Leggings Slot").color(NamedTextColor.RED)));
        if (inv.getItem(3) == null) inv.setItem(3, createGuiItem(Material.RED_STAINED_GLASS_PANE, Component.text("Boots Slot").color(NamedTextColor.RED)));
        if (inv.getItem(4) == null) inv.setItem(4, createGuiItem(Material.BLUE_STAINED_GLASS_PANE, Component.text("Offhand Slot").color(NamedTextColor.BLUE)));
        for (int i = 5; i <= 16; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createGuiItem(Material.MAGENTA_STAINED_GLASS_PANE, Component.text("Potion Effect").color(NamedTextColor.LIGHT_PURPLE)));
        }

        // Slot 17 always becomes the save button, replacing whatever was stored there.
        inv.setItem(17, createGuiItem(Material.EMERALD_BLOCK, Component.text("SAVE EVENT KIT").color(NamedTextColor.GREEN).decorate(TextDecoration.BOLD)));
        openMenu(player, inv);
        player.sendMessage(Component.text("Place items in the slots. Click a stained glass pane with an item to swap it in. Click Emerald Block to save!").color(NamedTextColor.AQUA));
    }
    
    private void openSpawnsMenuGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Spawn Setup").color(NamedTextColor.DARK_GRAY));
        // FFA spawns in slot 11 need a roster first; team spawns in slot 15 go straight to the
        // editor.
        inv.setItem(11, createGuiItem(Material.PLAYER_HEAD, Component.text("FFA Spawns").color(NamedTextColor.RED),
                "Set up spawns for Free-For-All."));
        inv.setItem(15, createGuiItem(Material.WHITE_BANNER, Component.text("Team Spawns").color(NamedTextColor.AQUA),
                "Set up spawns for each team."));
        inv.setItem(22, createGuiItem(Material.ARROW, Component.text("Back").color(NamedTextColor.GRAY)));
        openMenu(player, inv);
    }
    
    private void openFfaSpawnChoiceGUI(Player player) {
        // The roster size at the time of opening sets how many wools the exact mode asks for and
        // is shown in both choices.
        int n = ffaPendingPlayers.size();
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("FFA Spawn Setup").color(NamedTextColor.DARK_GRAY));
        inv.setItem(11, createGuiItem(Material.WHITE_WOOL, Component.text("Exact Spawn Points").color(NamedTextColor.WHITE),
                "Place one white wool per player (" + n + " needed).", "Based on the current FFA roster."));
        inv.setItem(15, createGuiItem(Material.BEACON, Component.text("Radius Spawn Point").color(NamedTextColor.AQUA),
                "Place a single white wool.", "Players spread out around it in a circle,", "sized to fit " + n + " players."));
        inv.setItem(22, createGuiItem(Material.ARROW, Component.text("Back").color(NamedTextColor.GRAY)));
        openMenu(player, inv);
    }
    
    private void openPersonalKitsGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("My Kits").color(NamedTextColor.DARK_GRAY));

        // Menu slots 11, 13 and 15 stand for kit indices 0, 1 and 2, shown to players as Kit Slot
        // 1 to 3.
        int[] slots = {11, 13, 15};

        for (int i = 0; i < slots.length; i++) {
            // A slot counts as saved when its path exists in kitsDb.
            boolean hasKit = kitsDb.contains("playerkits." + player.getUniqueId() + "." + i);
            Material mat = hasKit ? Material.ENDER_CHEST : Material.CHEST;

            inv.setItem(slots[i], createGuiItem(mat, Component.text("Kit Slot " + (i + 1)).color(NamedTextColor.GOLD),
                    "Left-Click: Load this kit",
                    "Right-Click: Save your current inventory here",
                    hasKit ? "Status: Saved" : "Status: Empty"));
        }

        inv.setItem(22, createGuiItem(Material.ARROW, Component.text("Close").color(NamedTextColor.GRAY)));
        openMenu(player, inv);
    }

    private void openMenu(Player player, Inventory inv) {
        // Recorded before opening: opening a new view closes the previous one, and
        // onInventoryClose only removes the entry if it still points at the inventory being
        // closed.
        openMenus.put(player.getUniqueId(), inv);
        player.openInventory(inv);
    }

    private void savePersonalKit(Player player, int slotIndex) {
        String path = "playerkits." + player.getUniqueId() + "." + slotIndex;
        // A slot holds the items themselves, so a full slot is not overwritten.
        if (kitsDb.contains(path)) {
            player.sendMessage(Component.text("Kit Slot " + (slotIndex + 1) + " is already in use.").color(NamedTextColor.RED));
            return;
        }
        List<ItemStack> combined = new ArrayList<>();
        // With a standard player inventory that is 36 storage entries, 4 armor and 1 offhand, 41
        // in all.
        combined.addAll(Arrays.asList(player.getInventory().getStorageContents()));
        combined.addAll(Arrays.asList(player.getInventory().getArmorContents()));
        combined.add(player.getInventory().getItemInOffHand());

        // Stored as storage contents, then armor, then offhand, in one flat list under the
        // player's UUID and slot index. The items move into the slot, leaving the inventory empty.
        kitsDb.set(path, combined);
        saveKitsDatabase();
        player.getInventory().clear();
        player.sendMessage(Component.text("Saved your current inventory to Kit Slot " + (slotIndex + 1) + "!").color(NamedTextColor.GREEN));
    }

    private void loadPersonalKit(Player player, int slotIndex) {
        String path = "playerkits." + player.getUniqueId() + "." + slotIndex;
        if (!kitsDb.contains(path)) {
            player.sendMessage(Component.text("Kit Slot " + (slotIndex + 1) + " is empty.").color(NamedTextColor.RED));
            return;
        }

        // A path holding something other than a list gives null and the load stops silently.
        List<ItemStack> saved = (List<ItemStack>) kitsDb.getList(path);
        if (saved == null) return;
        // Loading replaces the inventory, so it must hold nothing that would be lost.
        if (!player.getInventory().isEmpty()) {
            player.sendMessage(Component.text("Empty your inventory before loading Kit Slot " + (slotIndex + 1) + ".").color(NamedTextColor.RED));
            return;
        }

        // saved layout: [storage (36)][armor (4)][offhand (1)]
        int mainSize = player.getInventory().getStorageContents().length;
        int armorSize = player.getInventory().getArmorContents().length;

        ItemStack[] main = new ItemStack[mainSize];
        ItemStack[] armor = new ItemStack[armorSize];
        ItemStack offhand = null;

        // With 36 storage and 4 armor slots, indices 0 to 35 go to storage, 36 to 39 to armor and
        // 40 to the offhand; any later entries also land in the offhand, the last one winning.
        for (int i = 0; i < saved.size(); i++) {
            ItemStack item = saved.get(i);
            if (i < mainSize) main[i] = item;
            else if (i < mainSize + armorSize) armor[i - mainSize] = item;
            else offhand = item;
        }

        player.getInventory().setStorageContents(main);
        player.getInventory().setArmorContents(armor);
        player.getInventory().setItemInOffHand(offhand);
        // The items move out of the slot, so each saved item is loaded once.
        kitsDb.set(path, null);
        saveKitsDatabase();

        player.sendMessage(Component.text("Loaded Kit Slot " + (slotIndex + 1) + "!").color(NamedTextColor.GREEN));
    }

    // --- LISTENERS ---
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        // Only views whose top inventory is the exact menu this plugin last opened for the player
        // are handled; any other inventory, even with the same title, is left alone.
        if (openMenus.get(player.getUniqueId()) != e.getView().getTopInventory()) return;
        // Menus are told apart by their plain-text title, so each title string must stay identical
        // to the one its open method sets.
        String title = PlainTextComponentSerializer.plainText().serialize(e.getView().title());

        if (title.equals("Custom Teams Settings")) {
            // Cancelled so menu icons can't be taken or moved.
            e.setCancelled(true);
            if (e.getRawSlot() == 11) openTeamsMenuGUI(player);
            else if (e.getRawSlot() == 13) openSpawnsMenuGUI(player);
            else if (e.getRawSlot() == 15) openKitCreatorGUI(player);
            else if (e.getRawSlot() == 24) {
                // Each toggle is written to config.yml right away and the menu is redrawn to show
                // the new value.
                targetGameMode = targetGameMode == GameMode.SURVIVAL ? GameMode.ADVENTURE : GameMode.SURVIVAL;
                getConfig().set("settings.gamemode-on-start", targetGameMode.name());
                saveConfig();
                openMainGUI(player);
            }
            else if (e.getRawSlot() == 25) {
                naturalRegenEnabled = !naturalRegenEnabled;
                getConfig().set("settings.natural-regen", naturalRegenEnabled);
                saveConfig();
                openMainGUI(player);
            }
            else if (e.getRawSlot() == 26) {
                healthOnKill = !healthOnKill;
                getConfig().set("settings.health-on-kill", healthOnKill);
                saveConfig();
                openMainGUI(player);
            }
            else if (e.getRawSlot() == 22) {
                // The menu closes before acting, so the end, cancel or countdown runs with no view
                // open.
                player.closeInventory();
                if (eventRunning) {
                    endEvent();
                } else if (countdownActive) {
                    // Only the initiator can cancel
                    if (player.getUniqueId().equals(countdownInitiator)) {
                        if (countdownTask != null) countdownTask.cancel();
                        countdownActive = false;
                        countdownInitiator = null;
                        Bukkit.broadcast(Component.text("Event start cancelled.").color(NamedTextColor.RED));
                    } else {
                        player.sendMessage(Component.text("Only the person who initiated the start can cancel it.").color(NamedTextColor.RED));
                    }
                } else {
                    beginStartCountdown(player);
                }
            }
        }
        else if (title.equals("Team Management")) {
            e.setCancelled(true);
            if (e.getRawSlot() == 11) openFFASelectGUI(player, 0);
            else if (e.getRawSlot() == 15) openColorSelectGUI(player);
            else if (e.getRawSlot() == 22) openMainGUI(player);
        }
        else if (title.equals("FFA Participant Selector")) {
            e.setCancelled(true);
            Set<UUID> selected = ffaSelections.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>());
            int page = ffaSelectPage.getOrDefault(player.getUniqueId(), 0);

            if (e.getRawSlot() == 45) {
                selected.clear();
                openFFASelectGUI(player, page);
            } else if (e.getRawSlot() == 46) {
                // Moving back stops at page 0.
                openFFASelectGUI(player, Math.max(0, page - 1));
            } else if (e.getRawSlot() == 49) {
                openTeamsMenuGUI(player);
            } else if (e.getRawSlot() == 52) {
                openFFASelectGUI(player, page + 1);
            } else if (e.getRawSlot() == 53) {
                // Confirm and queue the FFA roster
                ffaPendingPlayers = new HashSet<>(selected);
                queuedMode = EventMode.FFA;
                for (UUID uuid : ffaPendingPlayers) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null) p.sendMessage(Component.text("You are registered for the next FFA event!").color(NamedTextColor.WHITE).decorate(TextDecoration.BOLD));
                }
                player.sendMessage(Component.text("FFA roster set with " + ffaPendingPlayers.size() + " players!").color(NamedTextColor.GREEN));
                selected.clear();
                openTeamsMenuGUI(player);
            } else if (e.getCurrentItem() != null && e.getCurrentItem().getType() == Material.PLAYER_HEAD) {
                SkullMeta meta = (SkullMeta) e.getCurrentItem().getItemMeta();
                if (meta != null && meta.getOwningPlayer() != null) {
                    UUID targetId = meta.getOwningPlayer().getUniqueId();
                    if (selected.contains(targetId)) selected.remove(targetId);
                    else selected.add(targetId);
                    openFFASelectGUI(player, page);
                }
            }
        }
        else if (title.equals("Select a Team Color")) {
            e.setCancelled(true);
            if (e.getRawSlot() == 22) openTeamsMenuGUI(player);
            else if (e.getCurrentItem() != null && EventTeam.fromWool(e.getCurrentItem().getType()) != null) {
                openPlayerAssignGUI(player, EventTeam.fromWool(e.getCurrentItem().getType()));
            }
        }
        else if (title.startsWith("Assign: ")) {
            e.setCancelled(true);
            if (e.getRawSlot() == 53) openColorSelectGUI(player);
            else if (e.getCurrentItem() != null && e.getCurrentItem().getType() == Material.PLAYER_HEAD) {
                SkullMeta meta = (SkullMeta) e.getCurrentItem().getItemMeta();
                if (meta != null && meta.getOwningPlayer() != null) {
                    // getPlayer gives null for owners who are offline, so their heads do nothing.
                    Player target = meta.getOwningPlayer().getPlayer();
                    if (target != null) {
                        EventTeam editingColor = adminEditingTeam.get(player.getUniqueId());
                        // put replaces any earlier team, so each player is on at most one team;
                        // this menu has no way to unassign.
                        playerTeams.put(target.getUniqueId(), editingColor);
                        queuedMode = EventMode.TEAMS;
                        target.sendMessage(Component.text("You joined team: ").color(NamedTextColor.GRAY).append(Component.text(editingColor.getDisplayName()).color(editingColor.getScoreboardColor()).decorate(TextDecoration.BOLD)));
                        openPlayerAssignGUI(player, editingColor);
                    }
                }
            }
        }
        else if (title.equals("Master Kit Creator")) {
            // Raw slots below 17 are the creator's special slots. Clicking a pane there with an
            // item on the cursor swaps in a copy of that item and empties the cursor; a click with
            // an empty cursor does nothing.
            if (e.getRawSlot() < 17) {
                ItemStack clicked = e.getCurrentItem();
                // Matching on the name suffix catches every glass pane type, plain or stained.
                if (clicked != null && clicked.getType().name().endsWith("GLASS_PANE")) {
                    // Only pane clicks are cancelled; any other click in the creator moves items
                    // normally so the kit can be arranged.
                    e.setCancelled(true); 
                    ItemStack cursorItem = e.getCursor();
                    if (cursorItem != null && cursorItem.getType() != Material.AIR) {
                        e.setCurrentItem(cursorItem.clone());
                        e.getView().setCursor(null);
                    }
                }
            }
            // Saving closes the view, which gives a stashed inventory back through
            // onInventoryClose.
            if (e.getRawSlot() == 17) {
                e.setCancelled(true);
                saveKitFromGUI(player, e.getInventory());
                player.closeInventory();
            }
        }
        else if (title.equals("Spawn Setup")) {
            e.setCancelled(true);
            if (e.getRawSlot() == 11) {
                // FFA spawns require a roster to know how many points/radius to set up
                if (ffaPendingPlayers.isEmpty()) {
                    player.sendMessage(Component.text("Select FFA participants first (Team Management > Free-For-All).").color(NamedTextColor.RED));
                } else {
                    openFfaSpawnChoiceGUI(player);
                }
            }
            else if (e.getRawSlot() == 15) enterTeamSpawnEditMode(player);
            else if (e.getRawSlot() == 22) openMainGUI(player);
        }
        else if (title.equals("FFA Spawn Setup")) {
            e.setCancelled(true);
            // The roster size at this click becomes the exact point count or the radius sizing.
            if (e.getRawSlot() == 11) enterFfaExactSpawnEditMode(player, ffaPendingPlayers.size());
            else if (e.getRawSlot() == 15) enterFfaRadiusSpawnEditMode(player, ffaPendingPlayers.size());
            else if (e.getRawSlot() == 22) openSpawnsMenuGUI(player);
        }
        else if (title.equals("My Kits")) {
            e.setCancelled(true);

            int[] slots = {11, 13, 15};
            int idx = -1;
            // Maps the raw slot back to a kit index: a click on slot 13 gives index 1, Kit Slot 2.
            for (int i = 0; i < slots.length; i++) if (slots[i] == e.getRawSlot()) idx = i;

            if (idx >= 0) {
                // Kit items would leave the event with the player, or enter it past the event kit.
                if (isParticipant(player.getUniqueId())) {
                    player.sendMessage(Component.text("Personal kits can't be used during an event.").color(NamedTextColor.RED));
                } else if (e.isLeftClick()) {
                    loadPersonalKit(player, idx);
                } else if (e.isRightClick()) {
                    savePersonalKit(player, idx);
                }
                // Reopening redraws the status lines after a save or load.
                openPersonalKitsGUI(player);
            } else if (e.getRawSlot() == 22) {
                player.closeInventory();
            }
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player)) return;
        // The two-argument remove drops the entry only if it still maps to this inventory, so
        // closing the old view while a new menu opens keeps the new one tracked.
        openMenus.remove(player.getUniqueId(), e.getInventory());
        String title = PlainTextComponentSerializer.plainText().serialize(e.getView().title());

        // The stash is given back only when one was taken, which skips admins who were already in
        // creative.
        if (title.equals("Master Kit Creator") && savedKitBuilderInventories.containsKey(player.getUniqueId())) {
            player.setGameMode(savedKitBuilderGameModes.get(player.getUniqueId()));
            player.getInventory().setContents(savedKitBuilderInventories.get(player.getUniqueId()));
            savedKitBuilderInventories.remove(player.getUniqueId());
            savedKitBuilderGameModes.remove(player.getUniqueId());
        }
    }

    private void saveKitFromGUI(Player player, Inventory gui) {
        // The whole 54-slot creator is saved so the list length matches what openKitCreatorGUI and
        // giveKit expect.
        List<ItemStack> kitToSave = new ArrayList<>(Arrays.asList(gui.getContents()));
        // In slots 0 to 17 every glass pane and the emerald block become nothing, so a real glass
        // pane put there is dropped too; panes in slots 18 and up are saved as items.
        for (int i = 0; i < 18; i++) {
            ItemStack item = kitToSave.get(i);
            if (item != null && (item.getType().name().contains("GLASS_PANE") || item.getType() == Material.EMERALD_BLOCK)) {
                kitToSave.set(i, null);
            }
        }
        kitsDb.set("kits.active", kitToSave);
        saveKitsDatabase();
        player.sendMessage(Component.text("Master Event Kit saved!").color(NamedTextColor.GREEN));
    }

    // --- TEAM SPAWN EDITING MODE ---
    private void enterTeamSpawnEditMode(Player player) {
        player.closeInventory();
        UUID id = player.getUniqueId();
        teamSpawnEditMode.add(id);

        // The buffer starts as a copy of the saved spawns, so the admin edits on top of them and a
        // cancel leaves kitsDb unchanged.
        Map<EventTeam, List<Location>> buffer = new EnumMap<>(EventTeam.class);
        for (EventTeam team : EventTeam.values()) {
            List<Location> existing = new ArrayList<>();
            List<?> raw = kitsDb.getList("spawns." + team.name());
            if (raw != null) {
                // Entries that did not load as a Location are skipped.
                for (Object o : raw) if (o instanceof Location loc) existing.add(loc);
            }
            buffer.put(team, existing);
        }
        teamSpawnBuffer.put(id, buffer);

        stashSpawnEditorInventory(player);
        player.getInventory().clear();
        player.setGameMode(GameMode.CREATIVE);

        // Wools — placing one of these adds a spawn
        EventTeam[] teams = EventTeam.values();
        // Hotbar slots 0 to 3 hold the team wools and 4 to 7 the reset dyes.
        for (int i = 0; i < teams.length; i++) {
            player.getInventory().setItem(i, createGuiItem(teams[i].getWool(),
                    Component.text(teams[i].getDisplayName() + " Team Spawnpoint").color(teams[i].getScoreboardColor()),
                    "Place to add a spawn location for this team."));
        }

        // Reset dyes (clear only that team's pending spawns)
        for (int i = 0; i < teams.length; i++) {
            player.getInventory().setItem(teams.length + i, createGuiItem(teams[i].getResetDye(),
                    Component.text(teams[i].getDisplayName() + " Team Reset").color(teams[i].getScoreboardColor()),
                    "Right-click to clear only this team's spawns."));
        }

        // Save sits in hotbar slot 8, while Cancel in slot 9 and Reset All in slot 10 are in the
        // main inventory; onPlayerInteract only sees the held item, so those two must be moved to
        // the hotbar before they can be used.
        player.getInventory().setItem(8, createGuiItem(Material.EMERALD_BLOCK,
                Component.text("Save and Exit").color(NamedTextColor.GREEN).decorate(TextDecoration.BOLD)));
        player.getInventory().setItem(9, createGuiItem(Material.BARRIER,
                Component.text("Cancel").color(NamedTextColor.RED).decorate(TextDecoration.BOLD),
                "Discard changes without saving."));
        player.getInventory().setItem(10, createGuiItem(Material.TNT,
                Component.text("Reset All").color(NamedTextColor.DARK_RED).decorate(TextDecoration.BOLD),
                "Clear every team's spawns."));

        player.sendMessage(Component.text("Place wool to add a team spawn point. Use the reset items or the Save/Cancel tools to finish.")
                .color(NamedTextColor.LIGHT_PURPLE));
    }

    private void exitTeamSpawnEditMode(Player player, boolean save) {
        UUID id = player.getUniqueId();
        teamSpawnEditMode.remove(id);
        Map<EventTeam, List<Location>> buffer = teamSpawnBuffer.remove(id);

        if (save && buffer != null) {
            for (EventTeam team : EventTeam.values()) {
                // Each team's whole list overwrites its saved list, so an emptied list wipes that
                // team's saved spawns.
                kitsDb.set("spawns." + team.name(), buffer.get(team));
            }
            saveKitsDatabase();
            player.sendMessage(Component.text("Team spawns saved!").color(NamedTextColor.GREEN));
        } else {
            player.sendMessage(Component.text("Team spawn changes discarded.").color(NamedTextColor.YELLOW));
        }

        // Exiting gives back the inventory and game mode the admin had before editing.
        restoreSpawnEditorInventory(player);
    }

    // The admin's own inventory and game mode are stashed until the edit is left. An admin who
    // enters a second edit mode keeps the first stash.
    private void stashSpawnEditorInventory(Player player) {
        savedSpawnEditorInventories.putIfAbsent(player.getUniqueId(), player.getInventory().getContents());
        savedSpawnEditorGameModes.putIfAbsent(player.getUniqueId(), player.getGameMode());
    }

    // An admin in both edit modes at once holds one stash, given back by the first exit.
    private void restoreSpawnEditorInventory(Player player) {
        UUID id = player.getUniqueId();
        if (!savedSpawnEditorInventories.containsKey(id)) return;
        player.getInventory().setContents(savedSpawnEditorInventories.remove(id));
        player.setGameMode(savedSpawnEditorGameModes.remove(id));
    }

    /**
     * Picks uniformly among the saved entries that loaded as a Location; null means the team has
     * none.
     */
    private Location getRandomTeamSpawn(EventTeam team) {
        List<?> raw = kitsDb.getList("spawns." + team.name());
        if (raw == null || raw.isEmpty()) return null;
        List<Location> locs = new ArrayList<>();
        for (Object o : raw) if (o instanceof Location loc) locs.add(loc);
        if (locs.isEmpty()) return null;
        return locs.get(new Random().nextInt(locs.size()));
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        Player player = e.getPlayer();
        UUID id = player.getUniqueId();
        Material type = e.getBlockPlaced().getType();

        // While team editing is on, every placement is cancelled so no real block appears; only
        // team wools add spawns.
        if (teamSpawnEditMode.contains(id)) {
            EventTeam team = EventTeam.fromWool(type);
            if (team != null) {
                e.setCancelled(true); // never place a real block
                // The spawn is the center of the block above the placed one: wool placed at (10,
                // 64, -3) gives (10.5, 65, -2.5), so the player stands on the surface the wool was
                // placed against.
                Location loc = e.getBlockPlaced().getLocation().add(0.5, 1, 0.5);
                // The warning does not stop the point from being added.
                if (!isSafe(loc)) {
                    player.sendMessage(Component.text("Warning: that spot looks unsafe (players may suffocate or fall).").color(NamedTextColor.RED));
                }
                teamSpawnBuffer.computeIfAbsent(id, k -> new EnumMap<>(EventTeam.class))
                        .computeIfAbsent(team, k -> new ArrayList<>()).add(loc);
                player.sendMessage(Component.text("Added a spawn point for ").color(NamedTextColor.GRAY)
                        .append(Component.text(team.getDisplayName()).color(team.getScoreboardColor())));
            } else {
                e.setCancelled(true);
            }
            return;
        }

        // Outside team editing only white wool is intercepted in FFA editing; any other block is
        // placed normally.
        if (ffaSpawnEditMode.contains(id) && type == Material.WHITE_WOOL) {
            e.setCancelled(true);
            String mode = ffaSpawnEditType.get(id);
            Location loc = e.getBlockPlaced().getLocation().add(0.5, 1, 0.5);

            if ("EXACT".equals(mode)) {
                List<Location> buffer = ffaExactSpawnBuffer.computeIfAbsent(id, k -> new ArrayList<>());
                // The needed count defaults to 0, which refuses every point if it was never set.
                int needed = ffaExactSpawnNeeded.getOrDefault(id, 0);
                // Points beyond the count asked for are refused, so the buffer never outgrows the
                // roster size given at entry.
                if (buffer.size() >= needed) {
                    player.sendMessage(Component.text("You already have enough spawn points (" + needed + "). Save & Exit to finish.").color(NamedTextColor.YELLOW));
                    return;
                }
                if (!isSafe(loc)) {
                    player.sendMessage(Component.text("Warning: that spot looks unsafe (players may suffocate or fall).").color(NamedTextColor.RED));
                }
                buffer.add(loc);
                player.sendMessage(Component.text("Spawn point added (" + buffer.size() + "/" + needed + ").").color(NamedTextColor.GREEN));
            } else if ("RADIUS".equals(mode)) {
                // The radius center is written to kitsDb and saved at once; a later Cancel does
                // not undo it.
                kitsDb.set("ffaspawns.mode", "RADIUS");
                kitsDb.set("ffaspawns.center", loc);
                saveKitsDatabase();
                player.sendMessage(Component.text("Radius center point set! Players will spread out around it. Save & Exit to finish.").color(NamedTextColor.GREEN));
            }
        }
    }

    // Lets the admin use the Save/Cancel/Reset items from inside the edit mode
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        // Only right-clicks are handled, and only with an item in hand, since every tool here is a
        // held item.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player player = e.getPlayer();
        UUID id = player.getUniqueId();
        ItemStack item = e.getItem();
        if (item == null) return;

        if (teamSpawnEditMode.contains(id)) {
            // Team reset dyes: clear only that team's pending spawns
            EventTeam resetTeam = EventTeam.fromResetDye(item.getType());
            if (resetTeam != null) {
                e.setCancelled(true);
                Map<EventTeam, List<Location>> buffer = teamSpawnBuffer.get(id);
                if (buffer != null) buffer.put(resetTeam, new ArrayList<>());
                player.sendMessage(Component.text("Cleared pending spawns for ").color(NamedTextColor.GRAY)
                        .append(Component.text(resetTeam.getDisplayName()).color(resetTeam.getScoreboardColor())));
                return;
            }

            if (item.getType() == Material.EMERALD_BLOCK) {
                e.setCancelled(true);
                exitTeamSpawnEditMode(player, true);
                return;
            }
            if (item.getType() == Material.BARRIER) {
                e.setCancelled(true);
                exitTeamSpawnEditMode(player, false);
                return;
            }
            if (item.getType() == Material.TNT) {
                e.setCancelled(true);
                // Reset All empties every team's pending list; nothing is saved until Save is
                // used.
                Map<EventTeam, List<Location>> buffer = teamSpawnBuffer.get(id);
                if (buffer != null) {
                    for (EventTeam team : EventTeam.values()) buffer.put(team, new ArrayList<>());
                }
                player.sendMessage(Component.text("Cleared all pending team spawns.").color(NamedTextColor.RED));
                return;
            }
        }

        // FFA editing has only Save and Cancel; the wool itself is handled in onBlockPlace.
        if (ffaSpawnEditMode.contains(id)) {
            if (item.getType() == Material.EMERALD_BLOCK) {
                e.setCancelled(true);
                exitFfaSpawnEditMode(player, true);
                return;
            }
            if (item.getType() == Material.BARRIER) {
                e.setCancelled(true);
                exitFfaSpawnEditMode(player, false);
                return;
            }
        }
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Editing tools can't be dropped while either spawn editor is on, so the stash can't be
        // bypassed through thrown items.
        if (teamSpawnEditMode.contains(id) || ffaSpawnEditMode.contains(id)) {
            e.setCancelled(true);
        }
    }

    // --- FFA SPAWN EDITING MODE ---
    private void enterFfaExactSpawnEditMode(Player player, int needed) {
        player.closeInventory();
        UUID id = player.getUniqueId();
        ffaSpawnEditMode.add(id);
        ffaSpawnEditType.put(id, "EXACT");
        ffaExactSpawnNeeded.put(id, needed);
        // Each entry starts a fresh point list; exact mode does not build on earlier saved points.
        ffaExactSpawnBuffer.put(id, new ArrayList<>());

        stashSpawnEditorInventory(player);
        player.getInventory().clear();
        player.setGameMode(GameMode.CREATIVE);
        // Save sits in slot 8 and Cancel in slot 35; the wool goes only into the slots between
        // them.
        player.getInventory().setItem(8, createGuiItem(Material.EMERALD_BLOCK,
                Component.text("Save and Exit").color(NamedTextColor.GREEN).decorate(TextDecoration.BOLD)));
        player.getInventory().setItem(35, createGuiItem(Material.BARRIER,
                Component.text("Cancel").color(NamedTextColor.RED).decorate(TextDecoration.BOLD)));

        // Hand out the number of white wools needed, in stacks across the usable slots
        int[] usableSlots = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
        int i = 0;
        for (int woolToGive = needed; woolToGive > 0 && i < usableSlots.length; i++) {
            int stackSize = Math.min(64, woolToGive);
            player.getInventory().setItem(usableSlots[i], new ItemStack(Material.WHITE_WOOL, stackSize));
            woolToGive -= stackSize;
        }

        player.sendMessage(Component.text("Place " + needed + " white wool blocks, one per player spawn point.").color(NamedTextColor.LIGHT_PURPLE));
    }

    private void enterFfaRadiusSpawnEditMode(Player player, int n) {
        player.closeInventory();
        UUID id = player.getUniqueId();
        ffaSpawnEditMode.add(id);
        ffaSpawnEditType.put(id, "RADIUS");

        stashSpawnEditorInventory(player);
        player.getInventory().clear();
        player.setGameMode(GameMode.CREATIVE);
        // A single wool is given; placing it again moves the center, because each placement
        // overwrites it.
        player.getInventory().setItem(0, new ItemStack(Material.WHITE_WOOL, 1));
        player.getInventory().setItem(8, createGuiItem(Material.EMERALD_BLOCK,
                Component.text("Save and Exit").color(NamedTextColor.GREEN).decorate(TextDecoration.BOLD)));
        player.getInventory().setItem(35, createGuiItem(Material.BARRIER,
                Component.text("Cancel").color(NamedTextColor.RED).decorate(TextDecoration.BOLD)));

        player.sendMessage(Component.text("Place the single white wool as the center point. Players (" + n + ") will spread out around it based on distance.").color(NamedTextColor.LIGHT_PURPLE));
    }

    private void exitFfaSpawnEditMode(Player player, boolean save) {
        UUID id = player.getUniqueId();
        // The edit type is removed first so later placements fall outside FFA editing.
        String mode = ffaSpawnEditType.remove(id);
        ffaSpawnEditMode.remove(id);

        // Exact points are written together with the mode, even when fewer were placed than asked
        // for.
        if (save && "EXACT".equals(mode)) {
            List<Location> buffer = ffaExactSpawnBuffer.getOrDefault(id, new ArrayList<>());
            int needed = ffaExactSpawnNeeded.getOrDefault(id, 0);
            if (buffer.size() < needed) {
                player.sendMessage(Component.text("You only placed " + buffer.size() + "/" + needed + " spawn points. Saving anyway; spawns will cycle.").color(NamedTextColor.YELLOW));
            }
            kitsDb.set("ffaspawns.mode", "EXACT");
            kitsDb.set("ffaspawns.points", buffer);
            saveKitsDatabase();
            player.sendMessage(Component.text("FFA exact spawn points saved!").color(NamedTextColor.GREEN));
        } else if (!save) {
            player.sendMessage(Component.text("FFA spawn changes discarded.").color(NamedTextColor.YELLOW));
        } else {
            player.sendMessage(Component.text("FFA radius spawn saved!").color(NamedTextColor.GREEN));
        }

        // The exact buffers are dropped in every case, including radius mode where they were never
        // filled.
        ffaExactSpawnBuffer.remove(id);
        ffaExactSpawnNeeded.remove(id);
        restoreSpawnEditorInventory(player);
    }

    // Resolve the FFA spawn list to use when starting an event for `n` players
    private List<Location> resolveFfaSpawns(int n) {
        List<Location> spawns = new ArrayList<>();
        // An empty roster gets no spawns at all.
        if (n <= 0) return spawns;

        String mode = kitsDb.getString("ffaspawns.mode");
        if ("EXACT".equals(mode)) {
            List<?> raw = kitsDb.getList("ffaspawns.points");
            if (raw != null) {
                for (Object o : raw) if (o instanceof Location loc) spawns.add(loc);
            }
            // Shuffling means players get a random point each event instead of roster order.
            Collections.shuffle(spawns);
        } else if ("RADIUS".equals(mode)) {
            Location center = kitsDb.getLocation("ffaspawns.center");
            if (center != null) {
                spawns = calculateRadiusSpawns(center, n);
            }
        }
        return spawns;
    }

    /**
     * Points are spread evenly around a circle at the center's height, then each is moved to a
     * spot that passes isSafe in its column.
     */
    private List<Location> calculateRadiusSpawns(Location center, int n) {
        List<Location> result = new ArrayList<>();
        // Scales with player count so everyone gets spread out naturally
        double radius = 5.0 + (n * 1.5);
        for (int i = 0; i < n; i++) {
            double angle = (2 * Math.PI / n) * i;
            double dx = Math.cos(angle) * radius;
            double dz = Math.sin(angle) * radius;
            Location candidate = center.clone().add(dx, 0, dz);
            result.add(findSafeLocation(candidate));
        }
        return result;
    }

    // Snap a candidate location to the nearest safe (air/player-standable) Y at that X/Z.
    // Scans outward from the candidate Y in both directions before falling back to the world's highest block,
    // so air on top of mountains or below ground gets found instead of placing someone floating or buried.
    private Location findSafeLocation(Location loc) {
        World world = loc.getWorld();
        if (world == null) return loc;

        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int startY = loc.getBlockY();

        // The scan order from a start height of 64 is 64, 65, 63, 66, 62 and so on out to 79 and
        // 49, with each height clamped to the world's build limits.
        for (int dy = 0; dy <= 15; dy++) {
            // Check above first, then below
            Location up = new Location(world, x + 0.5, Math.min(startY + dy, world.getMaxHeight() - 2), z + 0.5);
            if (isSafe(up)) return up;
            if (dy > 0) {
                Location down = new Location(world, x + 0.5, Math.max(startY - dy, world.getMinHeight() + 1), z + 0.5);
                if (isSafe(down)) return down;
            }
        }

        // Last resort: world surface height
        int highestY = world.getHighestBlockYAt(x, z);
        return new Location(world, x + 0.5, highestY + 1, z + 0.5);
    }

    /**
     * The given location is the feet: its block and the one above must not be solid and the one
     * below must be solid, so water or air count as standing room.
     */
    private boolean isSafe(Location feet) {
        Block feetBlock = feet.getBlock();
        Block headBlock = feetBlock.getRelative(0, 1, 0);
        Block groundBlock = feetBlock.getRelative(0, -1, 0);

        boolean feetPassable = !feetBlock.getType().isSolid();
        boolean headPassable = !headBlock.getType().isSolid();
        boolean groundSolid = groundBlock.getType().isSolid();

        // Reject lava/fire explicitly
        boolean notDangerous = feetBlock.getType() != Material.LAVA
                && feetBlock.getType() != Material.FIRE
                && headBlock.getType() != Material.LAVA
                && groundBlock.getType() != Material.LAVA;

        return feetPassable && headPassable && groundSolid && notDangerous;
    }

    @SuppressWarnings("unchecked")
    private void giveKit(Player player) {
        // The same 54-entry layout as the kit creator; with no saved kit, or one of another
        // length, nothing here runs and participants keep the inventory they came with.
        List<ItemStack> kitContents = (List<ItemStack>) kitsDb.getList("kits.active");

        if (kitContents != null && kitContents.size() == 54) {
            player.getInventory().clear();

            // Entries 0 to 4 go to helmet, chestplate, leggings, boots and offhand.
            player.getInventory().setHelmet(kitContents.get(0));
            player.getInventory().setChestplate(kitContents.get(1));
            player.getInventory().setLeggings(kitContents.get(2));
            player.getInventory().setBoots(kitContents.get(3));
            player.getInventory().setItemInOffHand(kitContents.get(4));

            // Apply effects from the potion slots (custom effects, or those of the base potion type)
            for (int i = 5; i <= 16; i++) {
                ItemStack potionItem = kitContents.get(i);
                if (potionItem != null && potionItem.hasItemMeta() && potionItem.getItemMeta() instanceof PotionMeta meta) {
                    // Custom effects on a potion take precedence; otherwise the effects of its
                    // base potion type are applied, and non-potion items in these slots are
                    // skipped.
                    if (meta.hasCustomEffects()) {
                        player.addPotionEffects(meta.getCustomEffects());
                    } else if (meta.getBasePotionType() != null) {
                        for (PotionEffect effect : meta.getBasePotionType().getPotionEffects()) {
                            player.addPotionEffect(effect);
                        }
                    }
                }
            }

            // Kit entries 18 to 44 fill inventory slots 9 to 35, so entry 20 lands in slot 11;
            // empty entries leave the slot as cleared above.
            for (int i = 0; i < 27; i++) {
                ItemStack item = kitContents.get(18 + i);
                if (item != null) player.getInventory().setItem(i + 9, item);
            }

            // Kit entries 45 to 53 fill the hotbar, slots 0 to 8.
            for (int i = 0; i < 9; i++) {
                ItemStack item = kitContents.get(45 + i);
                if (item != null) player.getInventory().setItem(i, item);
            }
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent e) {
        // Runs off the main thread, so it reads only the concurrent collections and the event
        // flags.
        UUID id = e.getPlayer().getUniqueId();
        boolean participant = eventRunning && isParticipant(id);
        // Participant status and color are worked out once per message; the renderer reuses them
        // for every viewer.
        NamedTextColor color = participant ? getParticipantColor(id) : null;

        e.renderer((source, sourceDisplayName, message, viewer) -> {
            // Spectator status is read when the message is rendered, so a participant who has died
            // chats with a plain name.
            if (participant && color != null && !spectatingPlayers.contains(id)) {
                Component prefix = Component.text("<").color(NamedTextColor.GRAY)
                        .append(sourceDisplayName.color(color).decorate(TextDecoration.BOLD))
                        .append(Component.text("> ").color(NamedTextColor.GRAY));
                return prefix.append(message.color(NamedTextColor.WHITE));
            } else {
                return Component.text("<").color(NamedTextColor.GRAY)
                        .append(sourceDisplayName)
                        .append(Component.text("> ").color(NamedTextColor.GRAY))
                        .append(message.color(NamedTextColor.WHITE));
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();

        // Reached only for a joining player who is still a participant of the running event.
        if (!eventRunning || !isParticipant(id)) return;

        if (currentMode == EventMode.FFA) {
            p.playerListName(Component.text(p.getName()).color(NamedTextColor.WHITE));
        } else {
            // isParticipant has already checked the team map for this player in TEAMS mode, so the
            // team lookup here is never null.
            EventTeam team = playerTeams.get(id);
            Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
            Team sTeam = board.getTeam("CT_" + team.name());
            if (sTeam != null) {
                sTeam.addEntry(p.getName());
                p.playerListName(Component.text(p.getName()).color(team.getScoreboardColor()));
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Disconnect leaves all participants automatically, no admin needed
        handleLeaveEvent(e.getPlayer());
    }

    // --- HELPER ---
    private ItemStack createGuiItem(Material material, Component name, String... lore) {
        // Builds the menu and tool icons: the name and each lore line are shown without the
        // default italics, lore in gray.
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(name.decoration(TextDecoration.ITALIC, false));
            if (lore.length > 0) {
                List<Component> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(Component.text(line).color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
                }
                meta.lore(loreList);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
