/*
 * Rewards players who stay inside configured cuboid zones by running a console command after a set
 * number of seconds, and gives admins a command to manage those zones and settings. Settings are
 * read from the plugin config into fields, and zones into a map keyed by lowercase name. A
 * repeating task checks every online player against the zones and advances a per-player counter
 * that drives countdown action bars and rewards. Admin subcommands change the same fields and map
 * and write the changes back to the config file. Corner selections made with pos1/pos2 are used up
 * by create, and both counters and selections are dropped when a player quits.
 */
package ru.obledex.pointszone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerPointsZonePlugin extends JavaPlugin implements TabExecutor, Listener {
    private static final String ADMIN_PERMISSION = "afkrewardzones.admin";
    private static final String EARN_PERMISSION = "afkrewardzones.earn";

    /**
     * Zones keyed by lowercased name; each CuboidRegion keeps the name it was written under in the
     * config, which is the key used in the file.
     */
    private final Map<String, CuboidRegion> regions = new HashMap<>();
    /**
     * Corner picks per admin, filled by pos1/pos2 and removed after create or on quit.
     */
    private final Map<UUID, Selection> selections = new HashMap<>();
    /**
     * Whole seconds each eligible player has spent inside any zone since the last reward; no entry
     * means the player is not counting.
     */
    private final Map<UUID, Integer> secondsInside = new HashMap<>();
    /**
     * Turns &-style color codes in action bar templates into Adventure components.
     */
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();

    /**
     * These fields mirror the settings section of the config and are refreshed by
     * loadSettingsAndRegions or by the matching subcommand.
     */
    private int intervalSeconds;
    private int rewardAmount;
    private String rewardCommand;
    private String countdownActionbar;
    private String rewardActionbar;
    private boolean consoleLog;
    private boolean fullHeight;
    private boolean actionbarEnabled;
    private String currencyName;
    private String prefix;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists yet, so edits already made are kept.
        saveDefaultConfig();
        loadSettingsAndRegions();
        getCommand("afkzone").setExecutor(this);
        getCommand("afkzone").setTabCompleter(this);
        getServer().getPluginManager().registerEvents(this, this);
        // The first run comes after 20 ticks and then every 20 ticks, which is one second at the
        // normal 20 ticks per second.
        getServer().getScheduler().runTaskTimer(this, this::tickPlayers, 20L, 20L);
        getLogger().info("Loaded zones: " + regions.size() + ". Reward: " + rewardAmount + " " + currencyName + " every " + intervalSeconds + " seconds.");
    }

    private void loadSettingsAndRegions() {
        // Rereads the file from disk so that reload picks up manual edits.
        reloadConfig();
        // Values below 1 are raised to 1; for example, an interval of 0 becomes a reward every
        // tick.
        intervalSeconds = Math.max(1, getConfig().getInt("settings.interval-seconds", 60));
        rewardAmount = Math.max(1, getConfig().getInt("settings.points-per-interval", 1));
        currencyName = getConfig().getString("settings.currency-name", "Coins");
        prefix = getConfig().getString("settings.message-prefix", "&8[&bAFK Zone&8] ");
        actionbarEnabled = getConfig().getBoolean("settings.actionbar-enabled", true);
        fullHeight = getConfig().getBoolean("settings.full-height", true);
        rewardCommand = getConfig().getString("settings.reward-command", "points give {player} {amount}");
        countdownActionbar = getConfig().getString("settings.countdown-actionbar", "&bAFK Zone &8• &fNext reward in: &e{seconds}s &8• &fReward: &e{amount} {currency}");
        rewardActionbar = getConfig().getString("settings.reward-actionbar", "&bAFK Zone &8• &a+{amount} {currency}");
        consoleLog = getConfig().getBoolean("settings.console-log", true);

        // The map is cleared before reading so zones removed from the file disappear on reload.
        regions.clear();
        ConfigurationSection section = getConfig().getConfigurationSection("regions");
        // A missing regions section leaves the map empty.
        if (section == null) return;
        for (String name : section.getKeys(false)) {
            String path = "regions." + name + ".";
            String world = getConfig().getString(path + "world");
            // A zone whose world is not loaded at this moment stays out of the map until a later
            // reload finds the world.
            if (world == null || Bukkit.getWorld(world) == null) {
                getLogger().warning("Zone '" + name + "' skipped: world '" + world + "' is not loaded.");
                continue;
            }
            // Keys are lowercased, so two config names that differ only in case collapse into one
            // entry, with the later one read replacing the earlier; the region keeps its
            // original-case name for writing back.
            regions.put(name.toLowerCase(Locale.ROOT), new CuboidRegion(
                    name,
                    world,
                    getConfig().getInt(path + "min.x"), getConfig().getInt(path + "min.y"), getConfig().getInt(path + "min.z"),
                    getConfig().getInt(path + "max.x"), getConfig().getInt(path + "max.y"), getConfig().getInt(path + "max.z")));
        }
    }

    // Runs once per second; counts how long each eligible player has stayed inside a zone.
    private void tickPlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Leaving every zone or losing the permission drops the counter entirely, so progress
            // restarts from zero on return rather than pausing.
            if (!player.hasPermission(EARN_PERMISSION) || !isInsideAnyRegion(player.getLocation())) {
                secondsInside.remove(player.getUniqueId());
                continue;
            }

            // merge stores 1 for a new entry or adds 1 to the existing count, and returns the new
            // count.
            int elapsed = secondsInside.merge(player.getUniqueId(), 1, Integer::sum);
            // With an interval of 60, counts 1 to 59 show 59 down to 1 second left; at 60 the
            // counter goes back to 0 and the reward runs, so the next cycle again takes 60 runs.
            if (elapsed < intervalSeconds) {
                showCountdown(player, intervalSeconds - elapsed);
            } else {
                // The reset comes before the reward, so the next cycle starts even if the reward
                // command fails.
                secondsInside.put(player.getUniqueId(), 0);
                giveReward(player);
            }
        }
    }

    private boolean isInsideAnyRegion(Location location) {
        // A player counts as inside when any zone contains the location, so overlapping zones do
        // not stack rewards.
        return regions.values().stream().anyMatch(region -> region.contains(location));
    }

    private void giveReward(Player player) {
        // Only {player} and {amount} are filled in here; any {currency} or {seconds} in the
        // command is left as written.
        String command = rewardCommand
                .replace("{player}", player.getName())
                .replace("{amount}", Integer.toString(rewardAmount));
        // The command runs with console rights, whatever permissions the player has.
        boolean successful = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        // On failure the player sees no action bar and only the warning is logged.
        if (!successful) {
            getLogger().warning("Failed to execute reward command: " + command);
            return;
        }
        if (actionbarEnabled && rewardActionbar != null && !rewardActionbar.isBlank()) {
            // Passing 0 means a {seconds} placeholder in the reward template shows 0.
            Component message = legacy.deserialize(format(rewardActionbar, player, 0));
            player.sendActionBar(message);
        }
        if (consoleLog) {
            getLogger().info(player.getName() + " received " + rewardAmount + " " + currencyName + " for staying in a zone.");
        }
    }

    private void showCountdown(Player player, int seconds) {
        // A null or blank template turns the countdown off even while actionbarEnabled is true.
        if (actionbarEnabled && countdownActionbar != null && !countdownActionbar.isBlank()) {
            Component message = legacy.deserialize(format(countdownActionbar, player, seconds));
            player.sendActionBar(message);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the counter means a player who rejoins starts the interval over.
        secondsInside.remove(event.getPlayer().getUniqueId());
        selections.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check covers every subcommand, including help.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            reply(sender, "&cYou do not have permission &f" + ADMIN_PERMISSION + "&c.");
            return true;
        }
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Subcommands are matched case-insensitively, and unknown ones fall through to help.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "pos1" -> setPosition(sender, true);
            case "pos2" -> setPosition(sender, false);
            case "create" -> createRegion(sender, args);
            case "delete", "remove" -> deleteRegion(sender, args);
            case "list" -> listRegions(sender);
            case "info" -> regionInfo(sender, args);
            case "currency" -> changeCurrency(sender, args);
            case "amount" -> changeAmount(sender, args);
            case "interval" -> changeInterval(sender, args);
            case "rewardcommand" -> changeRewardCommand(sender, args);
            case "status" -> showStatus(sender);
            // Counters are cleared because the zones or the interval may have changed, which
            // restarts everyone's countdown.
            case "reload" -> {
                loadSettingsAndRegions();
                secondsInside.clear();
                reply(sender, "&aConfiguration reloaded. Zones: &e" + regions.size() + "&a.");
            }
            default -> sendHelp(sender);
        }
        return true;
    }

    private void setPosition(CommandSender sender, boolean first) {
        // The position comes from the player's own location, so the console is refused.
        if (!(sender instanceof Player player)) {
            reply(sender, "&cThis command must be used in game.");
            return;
        }
        Selection selection = selections.computeIfAbsent(player.getUniqueId(), ignored -> new Selection());
        // Snapping to the block's location gives whole-number coordinates, matching the integers
        // saveRegion stores.
        Location point = player.getLocation().getBlock().getLocation();
        if (first) selection.first = point;
        else selection.second = point;
        reply(sender, "&aPosition " + (first ? "1" : "2") + " set: &e" + point.getBlockX() + " " + point.getBlockY() + " " + point.getBlockZ() + " &7(" + point.getWorld().getName() + ")");
    }

    private void createRegion(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            reply(sender, "&cThis command must be used in game.");
            return;
        }
        // Names are 1 to 32 Latin or Cyrillic letters, digits, underscores or hyphens, so a name
        // cannot contain the dot that separates config path segments.
        if (args.length < 2 || !args[1].matches("[A-Za-zА-Яа-я0-9_-]{1,32}")) {
            reply(sender, "&cUsage: &f/afkzone create <name>");
            return;
        }
        // Lowercasing here makes the stored name, the map key and the config key the same.
        String name = args[1].toLowerCase(Locale.ROOT);
        Selection selection = selections.get(player.getUniqueId());
        if (selection == null || selection.first == null || selection.second == null) {
            reply(sender, "&cSet both positions first: &f/afkzone pos1 &cand &f/afkzone pos2&c.");
            return;
        }
        // Both corners must share a world because the region stores a single world name.
        if (!selection.first.getWorld().equals(selection.second.getWorld())) {
            reply(sender, "&cBoth positions must be in the same world.");
            return;
        }

        // The corners are cloned so the Y changes below do not alter the selection's own
        // locations.
        Location first = selection.first.clone();
        Location second = selection.second.clone();
        if (fullHeight) {
            first.setY(first.getWorld().getMinHeight());
            // Blocks exist only below the world's max height, so the top usable layer is one less.
            second.setY(second.getWorld().getMaxHeight() - 1);
        }
        CuboidRegion region = CuboidRegion.between(name, first, second);
        CuboidRegion existing = regions.get(name);
        // An existing zone with the same lowercase name may be stored under a different-case key,
        // so that entry is cleared before the new one is written.
        if (existing != null) getConfig().set("regions." + existing.name(), null);
        saveRegion(region);
        regions.put(name, region);
        // The selection is used up, so the next zone needs both positions set again.
        selections.remove(player.getUniqueId());
        reply(sender, "&aZone &e" + name + " &acreated in world &e" + region.world() + "&a.");
    }

    private void saveRegion(CuboidRegion region) {
        // Coordinates go under the region's own name, at the same paths loadSettingsAndRegions
        // reads them from.
        String path = "regions." + region.name() + ".";
        getConfig().set(path + "world", region.world());
        getConfig().set(path + "min.x", region.minX());
        getConfig().set(path + "min.y", region.minY());
        getConfig().set(path + "min.z", region.minZ());
        getConfig().set(path + "max.x", region.maxX());
        getConfig().set(path + "max.y", region.maxY());
        getConfig().set(path + "max.z", region.maxZ());
        saveConfig();
    }

    private void deleteRegion(CommandSender sender, String[] args) {
        if (args.length < 2) {
            reply(sender, "&cUsage: &f/afkzone delete <name>");
            return;
        }
        String name = args[1].toLowerCase(Locale.ROOT);
        CuboidRegion removed = regions.remove(name);
        if (removed == null) {
            reply(sender, "&cZone &f" + name + " &cwas not found.");
            return;
        }
        // The file keeps the zone under the name it was written with, which may not be lowercase.
        getConfig().set("regions." + removed.name(), null);
        saveConfig();
        // Every counter is cleared, not only those of players in the deleted zone, so all
        // countdowns restart.
        secondsInside.clear();
        reply(sender, "&aZone &e" + name + " &awas deleted.");
    }

    private void listRegions(CommandSender sender) {
        if (regions.isEmpty()) {
            reply(sender, "&7No zones have been created yet.");
            return;
        }
        // Shows the map keys, so names appear lowercase, in map iteration order and unsorted.
        reply(sender, "&bZones: &e" + String.join("&7, &e", regions.keySet()));
    }

    private void regionInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            reply(sender, "&cUsage: &f/afkzone info <name>");
            return;
        }
        CuboidRegion region = regions.get(args[1].toLowerCase(Locale.ROOT));
        if (region == null) {
            reply(sender, "&cZone was not found.");
            return;
        }
        reply(sender, "&b" + region.name() + "&8: &e" + region.world() + " &7| &f" + region.minX() + " " + region.minY() + " " + region.minZ() + " &8→ &f" + region.maxX() + " " + region.maxY() + " " + region.maxZ());
    }

    private void sendHelp(CommandSender sender) {
        reply(sender, "&b/afkzone pos1|pos2 &8— &fselect zone corners");
        reply(sender, "&b/afkzone create|delete <name> &8— &fmanage zones");
        reply(sender, "&b/afkzone list|info <name> &8— &fzone information");
        reply(sender, "&b/afkzone currency <name> &8— &fchange currency display name");
        reply(sender, "&b/afkzone amount <number> &8— &fchange reward amount");
        reply(sender, "&b/afkzone interval <seconds> &8— &fchange reward interval");
        reply(sender, "&b/afkzone rewardcommand <command> &8— &fchange reward command");
        reply(sender, "&b/afkzone status|reload");
    }

    private void changeCurrency(CommandSender sender, String[] args) {
        if (args.length < 2) {
            reply(sender, "&cUsage: &f/afkzone currency <name>");
            return;
        }
        // All remaining arguments are joined with single spaces, so multi-word names work.
        currencyName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        getConfig().set("settings.currency-name", currencyName);
        saveConfig();
        reply(sender, "&aCurrency display name changed to: &e" + currencyName);
    }

    private void changeAmount(CommandSender sender, String[] args) {
        if (args.length < 2) {
            reply(sender, "&cUsage: &f/afkzone amount <number>");
            return;
        }
        try {
            // Values below 1 become 1; text that is not a number or is out of int range throws
            // before anything is assigned or saved.
            rewardAmount = Math.max(1, Integer.parseInt(args[1]));
            getConfig().set("settings.points-per-interval", rewardAmount);
            saveConfig();
            reply(sender, "&aReward changed to: &e" + rewardAmount + " " + currencyName);
        } catch (NumberFormatException e) {
            reply(sender, "&cEnter a whole number.");
        }
    }

    private void changeInterval(CommandSender sender, String[] args) {
        if (args.length < 2) {
            reply(sender, "&cUsage: &f/afkzone interval <seconds>");
            return;
        }
        try {
            intervalSeconds = Math.max(1, Integer.parseInt(args[1]));
            getConfig().set("settings.interval-seconds", intervalSeconds);
            saveConfig();
            // Counters restart so the new interval counts from zero for everyone.
            secondsInside.clear();
            reply(sender, "&aInterval changed to: &e" + intervalSeconds + " seconds.");
        } catch (NumberFormatException e) {
            reply(sender, "&cEnter a whole number.");
        }
    }

    private void changeRewardCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            reply(sender, "&cUsage: &f/afkzone rewardcommand <command>");
            return;
        }
        // One leading slash is stripped because dispatched commands are given without it; for
        // example, "/points give {player} {amount}" becomes "points give {player} {amount}".
        rewardCommand = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).replaceFirst("^/", "");
        getConfig().set("settings.reward-command", rewardCommand);
        saveConfig();
        reply(sender, "&aReward command changed to: &f" + rewardCommand);
    }

    private void showStatus(CommandSender sender) {
        reply(sender, "&bCurrency: &e" + currencyName + " &8| &bReward: &e" + rewardAmount + " &8| &bInterval: &e" + intervalSeconds + "s &8| &bZones: &e" + regions.size());
    }

    /**
     * The four placeholders are replaced as literal text, and any other braces are left untouched.
     */
    private String format(String text, Player player, int seconds) {
        return text
                .replace("{player}", player.getName())
                .replace("{seconds}", Integer.toString(seconds))
                .replace("{amount}", Integer.toString(rewardAmount))
                .replace("{currency}", currencyName);
    }

    private void reply(CommandSender sender, String message) {
        // The prefix is added before translation, so its & codes are converted as well.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + message));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) return List.of();
        // The alias remove is accepted by onCommand but is not offered in this list.
        if (args.length == 1) return filter(List.of("pos1", "pos2", "create", "delete", "list", "info", "currency", "amount", "interval", "rewardcommand", "status", "reload", "help"), args[0]);
        // Zone names are offered for the second argument of delete, remove and info.
        if (args.length == 2 && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("info"))) {
            return filter(new ArrayList<>(regions.keySet()), args[1]);
        }
        return List.of();
    }

    private List<String> filter(List<String> values, String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        // Matches by case-insensitive prefix and returns the matches sorted; an empty input
        // matches every value.
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).sorted().toList();
    }
}
