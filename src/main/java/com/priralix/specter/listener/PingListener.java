/*
 * Hides vanished players from server-list pings by lowering the reported player count and removing
 * their profiles from the listed sample.
 */
package com.priralix.specter.listener;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.priralix.specter.state.VanishManager;

import java.util.Set;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class PingListener implements Listener {
    private final VanishManager services;

    public PingListener(VanishManager services) {
        this.services = services;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void ping(PaperServerListPingEvent event) {
        Set<UUID> vanished = services.snapshot().vanished();
        // With no vanished players the ping is left as it is.
        if (vanished.isEmpty()) return;
        // The count is clamped at zero, so 3 online with 5 vanished ids reports 0 rather than -2.
        event.setNumPlayers(Math.max(0, event.getNumPlayers() - vanished.size()));
        event.getListedPlayers().removeIf(profile -> vanished.contains(profile.id()));
    }
}
