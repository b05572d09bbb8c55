// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
