/*
 * Stand-in for Bukkit's Container: a block state with an inventory (a barrel, or a chest or
 * shulker box through their subclasses) and an optional loot table.
 */
package org.bukkit.block;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;

public class Container extends BlockState implements InventoryHolder, Lootable {
    private final Inventory inventory;
    private final LootTable lootTable;

    public Container(Material type, LootTable lootTable) {
        super(type);
        this.inventory = new Inventory(this, 27, Component.text(type.name()));
        this.lootTable = lootTable;
    }

    @Override public Inventory getInventory() { return inventory; }
    @Override public LootTable getLootTable() { return lootTable; }
}
