/*
 * Stand-in for Bukkit's EntityDamageByEntityEvent: damage dealt by another entity; it shares the handler
 * list of EntityDamageEvent, as on the server.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damagee, DamageCause cause, Entity damager) {
        super(damagee, cause);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
