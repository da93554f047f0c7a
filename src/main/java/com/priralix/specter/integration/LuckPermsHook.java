/*
 * Turns LuckPerms permission recalculations into VanishManager.refreshPermissions calls on the
 * server's main thread. The event can arrive on any thread, so each user sits in a concurrent set
 * until the scheduled task runs. This keeps at most one refresh queued per user. close stops new
 * scheduling and drops pending entries.
 */
package com.priralix.specter.integration;

import com.priralix.specter.state.VanishManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

/** Coalesces LuckPerms recalculation events into one pending primary-thread refresh per user. */
public final class LuckPermsHook implements AutoCloseable {
    private final EventSubscription<UserDataRecalculateEvent> subscription;
    private final Set<UUID> pendingUsers = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public LuckPermsHook(JavaPlugin plugin, VanishManager vanish, LuckPerms luckPerms) {
        subscription = luckPerms.getEventBus().subscribe(plugin, UserDataRecalculateEvent.class, event -> {
            UUID uuid = event.getUser().getUniqueId();
            // add returns false when a refresh is already queued, so repeated recalculations for
            // one user become a single task.
            if (closed || !pendingUsers.add(uuid)) return;
            try {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // The entry is removed before the refresh, so a recalculation that arrives
                    // during it schedules another one.
                    pendingUsers.remove(uuid);
                    if (closed || !plugin.isEnabled()) return;
                    Player player = plugin.getServer().getPlayer(uuid);
                    if (player != null) vanish.refreshPermissions(player);
                });
            } catch (IllegalPluginAccessException ignored) {
                // The scheduler refuses tasks from a disabled plugin; releasing the entry keeps
                // later events for this user from being ignored for good.
                pendingUsers.remove(uuid);
            }
        });
    }

    @Override public void close() {
        closed = true;
        subscription.close();
        pendingUsers.clear();
    }
}
