/*
 * Stand-in for Bukkit's GenericGameEvent: a game event (a step, a sound) that sculk sensors can hear.
 */
package org.bukkit.event.world;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class GenericGameEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Entity entity;
    private boolean cancelled;

    /**
     * Only the entity is held; Bukkit's event also carries the game event, location and radius.
     */
    public GenericGameEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
