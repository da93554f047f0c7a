/*
 * Stand-in for Bukkit's ItemStack: an amount of one material.
 */
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * There is no equals here, unlike Bukkit, so two stacks of the same type and amount compare only
 * by identity.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override public ItemStack clone() { return new ItemStack(type, amount); }
    @Override public String toString() { return amount + " " + type; }
}
