// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
