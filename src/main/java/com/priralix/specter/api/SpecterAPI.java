/*
 * The service Specter publishes for other plug-ins, loaded from the server's services manager. The
 * getters read the last published snapshot from any thread; vanish, unvanish, canSee and
 * refreshPermissions must be called on the server thread.
 */
package com.priralix.specter.api;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface SpecterAPI {

    boolean isVanished(UUID uuid);

    Set<UUID> getVanishedPlayers();

    /** Online players less the vanished ones, never below zero. */
    int getVisiblePlayerCount();

    /** True when the player ends vanished; false when a listener cancelled it or they may not vanish. */
    boolean vanish(Player player);

    boolean unvanish(Player player);

    boolean canSee(Player viewer, Player subject);

    /** Reads the player's permissions again and applies what changed. */
    void refreshPermissions(Player player);
}
