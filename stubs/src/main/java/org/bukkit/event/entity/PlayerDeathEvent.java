/*
 * Stand-in for Bukkit's PlayerDeathEvent: a player has died; a null death message is not broadcast.
 */
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Bukkit's also carries the drops, experience and keep-inventory flag; this stub only the message.
 */
public class PlayerDeathEvent extends EntityEvent {
    private static final HandlerList handlers = new HandlerList();
    private Component deathMessage;

    public PlayerDeathEvent(Player player, Component deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component deathMessage) { this.deathMessage = deathMessage; }
    @Override public Player getEntity() { return (Player) super.getEntity(); }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
