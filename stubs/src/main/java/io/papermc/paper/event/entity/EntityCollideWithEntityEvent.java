/*
 * Stand-in for Paper's entity collision event: entities about to push each other.
 */
package io.papermc.paper.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntityCollideWithEntityEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final List<Entity> entities;
    private boolean cancelled;

    public EntityCollideWithEntityEvent(List<Entity> entities) {
        this.entities = entities;
    }

    public List<Entity> getEntities() { return entities; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
