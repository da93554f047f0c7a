/*
 * Stand-in for Bukkit's Event: the base of every event that the stand-in server fires through
 * PluginManager.callEvent.
 */
package org.bukkit.event;

public abstract class Event {

    public abstract HandlerList getHandlers();

    public enum Result { DENY, DEFAULT, ALLOW }
}
