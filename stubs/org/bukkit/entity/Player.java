// Stand-in for the Paper server API: an online player, a command sender and an Adventure audience.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public final class Player implements CommandSender, Audience {
    private final String name;
    private final Consumer<String> console;
    private final Predicate<String> permissions;
    private Location location;

    public Player(String name, Location location, Consumer<String> console, Predicate<String> permissions) {
        this.name = name;
        this.location = location;
        this.console = console;
        this.permissions = permissions;
    }

    /** The same for every join under this name, as on an offline-mode server. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * Returns nothing and fires no event, unlike Bukkit's teleport, which returns a boolean.
     */
    public void teleport(Location location) {
        this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        // Messages go to the console after the player's name in brackets, rather than to a client.
        console.accept("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.test(permission);
    }

    @Override
    public void sendActionBar(Component message) {
        console.accept("[" + name + " action bar] " + LegacyComponentSerializer.legacySection().serialize(message));
    }
}
