// Stand-in for the Paper server API: static calls that reach the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static World getWorld(String name) {
        return server.worlds.get(name);
    }

    public static Collection<Player> getOnlinePlayers() {
        return List.copyOf(server.players.values());
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    public static boolean dispatchCommand(CommandSender sender, String line) {
        return server.dispatch(sender, line);
    }
}
