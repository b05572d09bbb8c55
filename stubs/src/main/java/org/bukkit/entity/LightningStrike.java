// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
