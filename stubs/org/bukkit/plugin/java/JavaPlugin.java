// Stand-in for the Paper server API: the base of a plug-in, with its commands, logger and
// config.yml in its data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;

public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private Server server;
    private Logger logger;
    private File configFile;
    private ConfigurationSection config;

    /** Called by the server with the plug-in's plugin.yml before onEnable. */
    public final void init(Server server, Map<String, Object> description, File dataFolder) {
        this.server = server;
        configFile = new File(dataFolder, "config.yml");
        if (description.get("commands") instanceof Map<?, ?> names) {
            for (Object name : names.keySet()) commands.put(name.toString(), new Command());
        }
        String name = description.get("name").toString();
        logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) logger.removeHandler(handler);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Bukkit.getConsoleSender().sendMessage("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(configFile.getParentFile().toPath());
            Files.copy(bundled, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        try {
            // No defaults from the bundled config.yml are set here, unlike Bukkit's reloadConfig,
            // so a missing key reads the getter's own default.
            config = ConfigurationSection.loadConfiguration(configFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            // A failed save throws here; Bukkit's saveConfig logs it instead.
            throw new UncheckedIOException(e);
        }
    }
}
