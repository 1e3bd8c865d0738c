// Stand-in for the Paper server API: a console server with three worlds. It loads the plug-in
// named by plugin.yml on the classpath, reads console lines (see README.md), and stands in for the
// points plug-in's "points give <player> <amount>" command. It is its own plug-in manager and
// scheduler, 20 ticks a second.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    final Map<String, World> worlds = new HashMap<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final CommandSender console;
    private final PrintStream out;
    private final Map<?, ?> permissions;
    private final JavaPlugin plugin;
    private final Set<String> operators = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, Integer> balances = new HashMap<>();
    private long tick;

    private static final class Task {
        final Runnable run;
        final long period;
        long next;

        Task(Runnable run, long next, long period) {
            this.run = run;
            this.next = next;
            this.period = period;
        }
    }

    /** Loads and enables the plug-in with its data folder in folder/plugins/name/. */
    public Server(File folder, PrintStream out) throws Exception {
        this.out = out;
        console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                out.println(message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        for (World world : List.of(new World("world", -64, 320), new World("world_nether", 0, 256), new World("world_the_end", 0, 256))) {
            worlds.put(world.getName(), world);
        }
        Bukkit.server = this;
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        permissions = description.get("permissions") instanceof Map<?, ?> map ? map : Map.of();
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // Each line is handled in turn until "stop" or the end of input.
        }
    }

    /**
     * Returns the server itself, where Bukkit returns a separate PluginManager; getScheduler does
     * the same in place of the scheduler.
     */
    public Server getPluginManager() {
        return this;
    }

    public Server getScheduler() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin owner) {
        listeners.add(listener);
    }

    /**
     * The owner is ignored and no task is returned, unlike Bukkit's runTaskTimer, which returns a
     * cancellable BukkitTask.
     */
    public void runTaskTimer(JavaPlugin owner, Runnable task, long delay, long period) {
        tasks.add(new Task(task, tick + delay, period));
    }

    /** Handles one console line; false after "stop". */
    public boolean handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> {
                    String name = words[1];
                    // Joining fires no PlayerJoinEvent here, and tp fires no teleport event,
                    // unlike Bukkit.
                    players.put(name, new Player(name, location(words), out::println, permission -> allows(name, permission)));
                    out.println(name + " joined the game");
                }
                case "tp" -> player(words[1]).teleport(location(words));
                case "quit" -> {
                    fire(new PlayerQuitEvent(player(words[1])));
                    players.remove(words[1]);
                    out.println(words[1] + " left the game");
                }
                case "op" -> operators.add(words[1]);
                case "deop" -> operators.remove(words[1]);
                case "as" -> {
                    if (!dispatch(player(words[1]), line.trim().split(" +", 3)[2])) player(words[1]).sendMessage("Unknown command.");
                }
                case "tab" -> {
                    String[] typed = line.stripLeading().split(" +", 3)[2].split(" ", -1);
                    Command command = plugin.getCommand(typed[0].toLowerCase(Locale.ROOT));
                    out.println(command == null ? "Unknown command." : command.tabComplete(player(words[1]), typed[0], Arrays.copyOfRange(typed, 1, typed.length)));
                }
                case "wait" -> {
                    for (long end = tick + 20L * Integer.parseInt(words[1]); tick < end; ) {
                        tick++;
                        for (Task task : tasks) {
                            if (task.next != tick) continue;
                            task.run.run();
                            task.next += task.period;
                        }
                    }
                }
                case "stop" -> {
                    return false;
                }
                default -> {
                    if (!dispatch(console, line.trim())) out.println("Unknown command: " + words[0]);
                }
            }
        } catch (Exception e) {
            out.println("Error: " + e);
        }
        return true;
    }

    /** Runs a command line; false when no command has its first word as label. */
    boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (sender == console && words[0].equalsIgnoreCase("points")) return givePoints(sender, args);
        Command command = plugin.getCommand(words[0].toLowerCase(Locale.ROOT));
        // The executor runs without the check Bukkit makes against a command's permission from
        // plugin.yml.
        return command != null && command.execute(sender, words[0], args);
    }

    // The points plug-in's console command: points give <player> <amount>.
    private boolean givePoints(CommandSender sender, String[] args) {
        if (args.length != 3 || !args[0].equalsIgnoreCase("give") || !args[2].matches("\\d{1,9}")) {
            sender.sendMessage("Usage: points give <player> <amount>");
            return true;
        }
        int balance = balances.merge(args[1].toLowerCase(Locale.ROOT), Integer.parseInt(args[2]), Integer::sum);
        sender.sendMessage(args[1] + " now has " + balance + " points.");
        return true;
    }

    private boolean allows(String player, String permission) {
        Object value = permissions.get(permission) instanceof Map<?, ?> declared ? declared.get("default") : null;
        // Only the defaults true and op grant here: an undeclared permission is refused even to
        // operators, who would have it in Bukkit, and a not op default never grants.
        return "true".equals(String.valueOf(value)) || "op".equals(value) && operators.contains(player);
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " is online.");
        return player;
    }

    private Location location(String[] words) {
        World world = worlds.get(words[2]);
        if (world == null) throw new IllegalArgumentException("No world " + words[2] + ".");
        return new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
    }

    private void fire(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
