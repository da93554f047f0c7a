/*
 * Stand-in for Bukkit's PlayerArmorStandManipulateEvent: a player taking or placing an armour stand's item.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    private static final HandlerList handlers = new HandlerList();

    public PlayerArmorStandManipulateEvent(Player player, Entity clickedEntity) {
        super(player, clickedEntity);
    }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
