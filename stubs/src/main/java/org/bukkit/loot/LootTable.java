/*
 * Stand-in for Bukkit's LootTable: the loot a container rolls when first opened.
 */
package org.bukkit.loot;

public record LootTable(String key) {
}
