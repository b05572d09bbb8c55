// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
