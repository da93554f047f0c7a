/*
 * Stand-in for Bukkit's InventoryView: the inventory a player has open above their own.
 */
package org.bukkit.inventory;

public record InventoryView(Inventory topInventory) {
    public Inventory getTopInventory() { return topInventory; }
}
