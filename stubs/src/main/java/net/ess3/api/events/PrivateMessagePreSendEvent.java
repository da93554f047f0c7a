/*
 * Stand-in for EssentialsX's PrivateMessagePreSendEvent: a private message about to be delivered.
 */
package net.ess3.api.events;

import com.earth2me.essentials.messaging.IMessageRecipient;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PrivateMessagePreSendEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final IMessageRecipient sender;
    private final IMessageRecipient recipient;
    private final String message;
    private boolean cancelled;

    public PrivateMessagePreSendEvent(IMessageRecipient sender, IMessageRecipient recipient, String message) {
        this.sender = sender;
        this.recipient = recipient;
        this.message = message;
    }

    /**
     * The message is stored but this stub offers no getMessage(), unlike EssentialsX's event,
     * which exposes it.
     */
    public IMessageRecipient getSender() { return sender; }
    public IMessageRecipient getRecipient() { return recipient; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
