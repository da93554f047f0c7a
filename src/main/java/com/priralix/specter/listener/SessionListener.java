/*
 * Keeps vanish state in step with a player's session: joins and quits are passed to VanishManager,
 * and the join and quit messages of vanished players are removed or announced to staff according
 * to settings. World changes, respawns, game-mode changes, night-vision changes and op or deop
 * commands each trigger a permission, snapshot or player refresh. Refreshes that must see the
 * outcome of their event are queued with refreshLater and run on a later server tick.
 */
package com.priralix.specter.listener;

import com.priralix.specter.api.TransitionReason;
import com.priralix.specter.state.VanishManager;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public final class SessionListener implements Listener {
    private final JavaPlugin plugin;
    private final VanishManager services;

    public SessionListener(JavaPlugin plugin, VanishManager services) {
        this.plugin = plugin;
        this.services = services;
    }

    /**
     * Runs at LOWEST, so the manager has set up the player's vanish state before the HIGHEST join
     * handler reads it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void prepareJoin(PlayerJoinEvent event) {
        services.handleJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void joinMessage(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!services.isVanished(player.getUniqueId())) return;

        // The real join message is removed when public messages are off or when hiding real joins
        // is enabled.
        if (!services.settings().isEnabled("messages.public-messages")
                || services.settings().isEnabled("messages.hide-real-join-while-vanished")) {
            event.joinMessage(null);
        }
        if (services.settings().isEnabled("messages.notify-staff-on-real-join")) {
            services.sendObserverMessage(player, "staff-join");
        }
        if (services.settings().isEnabled("messages.remind-on-join")) {
            UUID id = player.getUniqueId();
            // The reminder waits a tick and is sent only if the player is still online and
            // vanished by then.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Player online = plugin.getServer().getPlayer(id);
                if (online != null && services.isVanished(id)) {
                    services.messages().send(online, "reminder");
                }
            });
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void quit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (services.isVanished(player.getUniqueId())) {
            if (!services.settings().isEnabled("messages.public-messages")
                    || services.settings().isEnabled("messages.hide-real-quit-while-vanished")) {
                event.quitMessage(null);
            }
            if (services.settings().isEnabled("messages.notify-staff-on-real-quit")) {
                services.sendObserverMessage(player, "staff-quit");
            }
        }
        // handleQuit runs after the message checks, so isVanished still gives the player's state
        // while the quit message is decided.
        services.handleQuit(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void world(PlayerChangedWorldEvent event) {
        // Called first, so the auto-unvanish step and the player refresh act on refreshed
        // permissions.
        services.refreshPermissions(event.getPlayer());
        if (services.settings().isEnabled("vanish.auto-unvanish-on-world-change")
                && services.isVanished(event.getPlayer().getUniqueId())) {
            services.setVanished(event.getPlayer(), false, TransitionReason.WORLD_CHANGE);
        }
        services.refreshPlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void respawn(PlayerRespawnEvent event) {
        // Deferred to a later tick, because the player has not finished respawning when this event
        // fires.
        refreshLater(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void gameMode(PlayerGameModeChangeEvent event) {
        // MONITOR with ignoreCancelled means only changes that actually go through drop the flight
        // grant; the refresh waits a tick, because the new mode is applied after the event.
        services.effects().markFlightRemoved(event.getPlayer().getUniqueId());
        refreshLater(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void effect(EntityPotionEffectEvent event) {
        // Only night-vision changes on players drop the night-vision grant; other effects and other
        // entities are ignored. The refresh waits a tick, because the effect changes after the
        // event.
        if (event.getEntity() instanceof Player
                && PotionEffectType.NIGHT_VISION.equals(event.getModifiedType())) {
            services.effects().markNightVisionRemoved(event.getEntity().getUniqueId());
            refreshLater(event.getEntity().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void operatorCommand(PlayerCommandPreprocessEvent event) {
        // Player-typed and console commands are both watched for op and deop.
        trackOpCommand(event.getMessage());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void operatorCommand(ServerCommandEvent event) {
        trackOpCommand(event.getCommand());
    }

    // Refreshes a player whose operator status was changed via op/deop.
    private void trackOpCommand(String command) {
        // The leading slash is stripped and the text is split into at most three parts, so only
        // "op <name>" or "deop <name>" with nothing after it passes; "/op Alex" gives ["op",
        // "Alex"].
        String[] parts = command.strip().replaceFirst("^/", "").split("\\s+", 3);
        if (parts.length != 2) return;
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (!label.equals("op") && !label.equals("deop")
                && !label.equals("minecraft:op") && !label.equals("minecraft:deop")) return;
        Player target = plugin.getServer().getPlayerExact(parts[1]);
        // The refresh is deferred, so it runs after the op command itself has changed the player's
        // status.
        if (target != null) refreshLater(target.getUniqueId());
    }

    private void refreshLater(UUID id) {
        // The player is looked up again by id when the task runs, and is skipped if they have left
        // by then.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) services.refreshPlayer(player);
        });
    }
}
