/*
 * Stand-in for Paper's PaperServerListPingEvent: the player count and sample a server-list ping answers.
 */
package com.destroystokyo.paper.event.server;

import java.util.List;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Extends Event directly, whereas Paper's extends ServerListPingEvent, which carries the MOTD and
 * maximum player count.
 */
public class PaperServerListPingEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private int numPlayers;
    private final List<ListedPlayerInfo> listedPlayers;
    private boolean cancelled;

    public PaperServerListPingEvent(int numPlayers, List<ListedPlayerInfo> listedPlayers) {
        this.numPlayers = numPlayers;
        this.listedPlayers = listedPlayers;
    }

    public int getNumPlayers() { return numPlayers; }
    public List<ListedPlayerInfo> getListedPlayers() { return listedPlayers; }
    public void setNumPlayers(int numPlayers) { this.numPlayers = numPlayers; }

    public record ListedPlayerInfo(String name, UUID id) { }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
