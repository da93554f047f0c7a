/*
 * Stand-in for Bukkit's Chest: getInventory is the whole double chest when it has a neighbour,
 * getBlockInventory only this half.
 */
package org.bukkit.block;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.LootTable;

public class Chest extends Container {
    private Chest neighbour;

    public Chest(Material type, LootTable lootTable) {
        super(type, lootTable);
    }

    public void pairWith(Chest other) { neighbour = other; other.neighbour = this; }
    public Inventory getBlockInventory() { return super.getInventory(); }

    @Override
    public Inventory getInventory() {
        if (neighbour == null) return super.getInventory();
        // This stub builds a new 54-slot copy on each call, so writes to it reach neither half,
        // unlike Bukkit's double-chest inventory, which writes through.
        Inventory both = new Inventory(this, 54, Component.text("Large Chest"));
        for (int i = 0; i < 27; i++) {
            both.setItem(i, getBlockInventory().getContents()[i]);
            both.setItem(27 + i, neighbour.getBlockInventory().getContents()[i]);
        }
        return both;
    }
}
