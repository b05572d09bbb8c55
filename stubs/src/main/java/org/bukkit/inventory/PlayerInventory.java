// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {
    /** Returns what did not fit, by the index of its argument. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
