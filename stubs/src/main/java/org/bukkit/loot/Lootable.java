/*
 * Stand-in for Bukkit's Lootable: a container that may still hold an unrolled loot table.
 */
package org.bukkit.loot;

public interface Lootable {
    LootTable getLootTable();
}
