// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.event;

public interface Listener {
}
