// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    void onEnable();

    void onDisable();
}
