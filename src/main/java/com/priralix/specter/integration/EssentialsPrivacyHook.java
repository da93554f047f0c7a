/*
 * Connects Essentials private messaging to callbacks supplied by the caller. Before a message goes
 * out, the canMessage policy may cancel it, and the sender is then reported through
 * onMessageBlocked. After a successful send, the sender and recipient pair goes to onMessageSent,
 * and nickname changes go to onNickChanged. The constructor registers the listener immediately and
 * close unregisters it, so each instance covers exactly one registration.
 */
package com.priralix.specter.integration;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.ess3.api.IUser;
import net.ess3.api.events.NickChangeEvent;
import net.ess3.api.events.PrivateMessagePreSendEvent;
import net.ess3.api.events.PrivateMessageSentEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Applies the sender/recipient message policy to Essentials private messages and reports sends and nickname changes. */
public final class EssentialsPrivacyHook implements AutoCloseable, Listener {
    private final BiPredicate<UUID, UUID> canMessage;
    private final Consumer<UUID> onMessageBlocked;
    private final BiConsumer<UUID, UUID> onMessageSent;
    private final BiConsumer<UUID, String> onNickChanged;

    /** Stores the policy and callbacks and registers this listener. */
    public EssentialsPrivacyHook(JavaPlugin plugin,
                                 BiPredicate<UUID, UUID> canMessage,
                                 Consumer<UUID> onMessageBlocked,
                                 BiConsumer<UUID, UUID> onMessageSent,
                                 BiConsumer<UUID, String> onNickChanged) {
        this.canMessage = canMessage;
        this.onMessageBlocked = onMessageBlocked;
        this.onMessageSent = onMessageSent;
        this.onNickChanged = onNickChanged;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * HIGHEST lets this decision come after most other handlers; ignoreCancelled skips messages
     * that another handler has already stopped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void preSend(PrivateMessagePreSendEvent event) {
        UUID sender = event.getSender().getUUID();
        UUID recipient = event.getRecipient().getUUID();
        // A null UUID on either side lets the message through untouched; only a false result from
        // canMessage cancels it.
        if (sender == null || recipient == null || canMessage.test(sender, recipient)) return;
        event.setCancelled(true);
        onMessageBlocked.accept(sender);
    }

    /** Reports a send only after Essentials reports that it succeeded. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void sent(PrivateMessageSentEvent event) {
        // The handler runs at MONITOR and only observes, so failed deliveries are filtered out
        // here before anything is reported.
        if (!event.getResponse().isSuccess()) return;
        UUID sender = event.getSender().getUUID();
        UUID recipient = event.getRecipient().getUUID();
        if (sender != null && recipient != null) onMessageSent.accept(sender, recipient);
    }

    /** Forwards Essentials nickname changes. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void nick(NickChangeEvent event) {
        IUser affected = event.getAffected();
        // Changes with no affected user are skipped; otherwise that user's UUID and the new value
        // are forwarded, also when staff or the console changed the nickname.
        if (affected != null) onNickChanged.accept(affected.getUUID(), event.getValue());
    }

    /**
     * Removes every handler this listener registered, across all event types.
     */
    @Override public void close() { HandlerList.unregisterAll(this); }
}
