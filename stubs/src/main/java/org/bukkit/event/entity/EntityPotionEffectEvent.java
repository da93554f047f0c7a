/*
 * Stand-in for Bukkit's EntityPotionEffectEvent: an effect about to be added to or removed from an entity.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffectType;

/**
 * Bukkit's also carries old and new effects, cause and action; this stub only the type.
 */
public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final PotionEffectType modifiedType;
    private boolean cancelled;

    public EntityPotionEffectEvent(Entity entity, PotionEffectType modifiedType) {
        super(entity);
        this.modifiedType = modifiedType;
    }

    public PotionEffectType getModifiedType() { return modifiedType; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
