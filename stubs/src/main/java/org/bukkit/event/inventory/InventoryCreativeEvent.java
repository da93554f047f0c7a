/*
 * Stand-in for Bukkit's InventoryCreativeEvent: a creative-mode inventory action; it shares the handler
 * list of InventoryClickEvent, as on the server.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryCreativeEvent extends InventoryClickEvent {

    public InventoryCreativeEvent(InventoryView view) {
        super(view);
    }

}
