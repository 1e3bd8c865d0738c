// Stand-in for the Paper server API: a command from plugin.yml, handed to its executor.
package org.bukkit.command;

import java.util.List;

public final class Command {
    private TabExecutor executor;
    private TabExecutor completer;

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabExecutor completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer.onTabComplete(sender, this, alias, args);
    }
}
