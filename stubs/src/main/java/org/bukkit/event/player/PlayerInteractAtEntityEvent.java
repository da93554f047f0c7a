/*
 * Stand-in for Bukkit's PlayerInteractAtEntityEvent: a player right-clicking a point on an entity.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    private static final HandlerList handlers = new HandlerList();

    public PlayerInteractAtEntityEvent(Player player, Entity clickedEntity) {
        super(player, clickedEntity);
    }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
