/*
 * Stand-in for Bukkit's ProjectileHitEvent: a projectile about to hit an entity.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ProjectileHitEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    /**
     * Bukkit's also gives the hit block and its face; this stub gives only the entity.
     */
    private final Entity hitEntity;
    private boolean cancelled;

    public ProjectileHitEvent(Projectile projectile, Entity hitEntity) {
        super(projectile);
        this.hitEntity = hitEntity;
    }

    public Entity getHitEntity() { return hitEntity; }
    @Override public Projectile getEntity() { return (Projectile) super.getEntity(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
