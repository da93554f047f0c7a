/*
 * Stand-in for Paper's AsyncTabCompleteEvent: completions a plug-in offers before the server's own;
 * once handled, the server's are skipped.
 */
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncTabCompleteEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final CommandSender sender;
    private final String buffer;
    private final boolean command;
    private boolean cancelled;

    /**
     * Event() makes this event synchronous here, whereas Paper's constructor marks it
     * asynchronous.
     */
    public AsyncTabCompleteEvent(CommandSender sender, String buffer, boolean command) {
        this.sender = sender;
        this.buffer = buffer;
        this.command = command;
    }

    public CommandSender getSender() { return sender; }
    public String getBuffer() { return buffer; }
    public boolean isCommand() { return command; }
    private final List<Completion> completions = new ArrayList<>();
    private boolean handled;

    public List<Completion> completions() { return completions; }
    public boolean isHandled() { return handled; }
    public void setHandled(boolean handled) { this.handled = handled; }

    /**
     * This is a record here, whereas Paper's Completion is an interface built through
     * Completion.completion.
     */
    public record Completion(String suggestion, Component tooltip) { }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
