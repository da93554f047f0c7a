/*
 * Stand-in for Bukkit's Material: the block and item types the stand-in world uses.
 */
package org.bukkit;

public enum Material {
    STONE, DIRT, CHEST, TRAPPED_CHEST, BARREL, ENDER_CHEST, SHULKER_BOX, RED_SHULKER_BOX, CRAFTING_TABLE, RED_BED,
    STONE_PRESSURE_PLATE, OAK_PRESSURE_PLATE, TRIPWIRE, DIAMOND, BREAD
}
