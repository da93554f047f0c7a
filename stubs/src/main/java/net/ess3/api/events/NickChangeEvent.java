/*
 * Stand-in for EssentialsX's NickChangeEvent: a player's nickname about to change.
 */
package net.ess3.api.events;

import net.ess3.api.IUser;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class NickChangeEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final IUser affected;
    private final IUser controller;
    private final String value;
    private boolean cancelled;

    public NickChangeEvent(IUser affected, IUser controller, String value) {
        this.affected = affected;
        this.controller = controller;
        this.value = value;
    }

    /**
     * The controller is stored but has no getter here, unlike EssentialsX, whose event also offers
     * getController().
     */
    public IUser getAffected() { return affected; }
    public String getValue() { return value; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
