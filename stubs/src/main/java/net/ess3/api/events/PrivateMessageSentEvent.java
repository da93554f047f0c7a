/*
 * Stand-in for EssentialsX's PrivateMessageSentEvent: a private message was handed on, with the answer.
 */
package net.ess3.api.events;

import com.earth2me.essentials.messaging.IMessageRecipient;
import com.earth2me.essentials.messaging.IMessageRecipient.MessageResponse;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PrivateMessageSentEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final IMessageRecipient sender;
    private final IMessageRecipient recipient;
    private final String message;
    private final MessageResponse response;

    public PrivateMessageSentEvent(IMessageRecipient sender, IMessageRecipient recipient, String message, MessageResponse response) {
        this.sender = sender;
        this.recipient = recipient;
        this.message = message;
        this.response = response;
    }

    /**
     * The message is stored but this stub offers no getMessage(), unlike EssentialsX's event,
     * which exposes it.
     */
    public IMessageRecipient getSender() { return sender; }
    public IMessageRecipient getRecipient() { return recipient; }
    public MessageResponse getResponse() { return response; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
