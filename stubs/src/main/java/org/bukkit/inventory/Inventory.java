/*
 * Stand-in for Bukkit's Inventory: numbered slots of items, a holder and a title.
 */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A concrete class here, while Bukkit's Inventory is an interface.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public ItemStack[] getContents() { return items.clone(); }
    public void setItem(int index, ItemStack item) { items[index] = item; }

    @Override
    public String toString() {
        return "'" + PlainTextComponentSerializer.plainText().serialize(title) + "' " + Arrays.stream(items).filter(Objects::nonNull).toList();
    }
}
