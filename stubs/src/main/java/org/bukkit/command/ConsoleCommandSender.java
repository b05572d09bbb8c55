// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
