/*
 * Stand-in for Paper's AsyncPlayerSendSuggestionsEvent: the final suggestions about to reach a client.
 */
package com.destroystokyo.paper.event.brigadier;

import com.mojang.brigadier.suggestion.Suggestions;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerSendSuggestionsEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private Suggestions suggestions;
    private final String buffer;
    private boolean cancelled;

    /**
     * Unlike Paper, which marks this event asynchronous when it is fired off the main thread, this
     * stub records no thread flag.
     */
    public AsyncPlayerSendSuggestionsEvent(Player player, Suggestions suggestions, String buffer) {
        this.player = player;
        this.suggestions = suggestions;
        this.buffer = buffer;
    }

    public Player getPlayer() { return player; }
    public Suggestions getSuggestions() { return suggestions; }
    public String getBuffer() { return buffer; }
    public void setSuggestions(Suggestions suggestions) { this.suggestions = suggestions; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
