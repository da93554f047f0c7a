/*
 * Keeps each player's visibility permissions in a record keyed by UUID and decides whether one
 * player can see another. createState reads the permissions, and with layered visibility the
 * highest level held, into a VisibilityState and stores it. canSee compares the viewer's and
 * target's records through canSeeAtLevel, the same rule VisibilityResolver reuses.
 * registerLevelPermissions records which level nodes it added, so reset can remove only those and
 * clear every state. Until createState has run for a player, canSee returns true for that player
 * only when they look at themselves.
 */
package com.priralix.specter.state;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.priralix.specter.config.Settings;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

public final class VisibilityManager {

    /**
     * One record per player, replaced by each createState and dropped by removeState; a missing
     * entry makes canSee return false.
     */
    private final Map<UUID, VisibilityState> states = new HashMap<>();
    /**
     * Holds only the nodes this class added, so reset never removes level permissions that were
     * registered elsewhere.
     */
    private final Set<String> grantedPermissions = new HashSet<>();
    private final PluginManager pluginManager;

    public VisibilityManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Registers the vanish and see level permissions up to the given level,
     * defaulting to op, unless they are already registered.
     */
    public void registerLevelPermissions(int max) {
        // With max 2 this checks four nodes, vanish and see for levels 1 and 2; a max of zero or
        // less registers nothing.
        for (int i = 1; i <= max; i++) {
            for (String prefix : new String[]{"specter.vanish.level.", "specter.see.level."}) {
                String node = prefix + i;
                // An existing node is not recorded in grantedPermissions, so reset leaves it in
                // place.
                if (this.pluginManager.getPermission(node) == null) {
                    this.pluginManager.addPermission(new Permission(node, PermissionDefault.OP));
                    this.grantedPermissions.add(node);
                }
            }
        }
    }

    public VisibilityState createState(Player player, Settings settings) {
        // Ops skip every permission check and get all flags plus bypass, with both levels at the
        // configured maximum.
        if (player.isOp()) {
            VisibilityState state = new VisibilityState(true, true, true, true, settings.getMaxLevel(), settings.getMaxLevel(), true);
            this.states.put(player.getUniqueId(), state);
            return state;
        }

        // Vanish level 1 hides a player with no level node at the lowest level, while see level 0
        // makes canSeeAtLevel return false whenever layered visibility is on.
        int vanishLevel = 1;
        int seeLevel = 0;
        if (settings.getBoolean("permissions.layered-visibility")) {
            // The scan runs downward so the highest held level wins; holding levels 1 and 3 with a
            // maximum of 5 gives 3.
            for (int level = settings.getMaxLevel(); level >= 1; level--) {
                if (player.hasPermission("specter.vanish.level." + level)) {
                    vanishLevel = level;
                    break;
                }
            }
            for (int level = settings.getMaxLevel(); level >= 1; level--) {
                if (player.hasPermission("specter.see.level." + level)) {
                    seeLevel = level;
                    break;
                }
            }
        }
        // Anyone who may vanish may also see vanished players, whether or not they hold
        // specter.see.
        boolean canVanish = player.hasPermission("specter.use");
        VisibilityState state = new VisibilityState(
            canVanish,
            canVanish || player.hasPermission("specter.see"),
            player.hasPermission("specter.notify"),
            player.hasPermission("specter.bypass.chat"),
            vanishLevel,
            seeLevel,
            false
        );
        this.states.put(player.getUniqueId(), state);
        return state;
    }

    public VisibilityState getState(UUID playerId) {
        return this.states.get(playerId);
    }

    public Map<UUID, VisibilityState> getStates() {
        // The returned copy does not change with later createState or removeState calls.
        return Map.copyOf(this.states);
    }

    /**
     * Whether the viewer can see the target, honoring bypass and the optional
     * visibility levels.
     */
    public boolean canSee(UUID viewerId, UUID targetId, Settings settings) {
        // A player always sees themselves, even with no stored state.
        if (viewerId.equals(targetId)) {
            return true;
        }

        VisibilityState viewer = this.states.get(viewerId);
        VisibilityState target = this.states.get(targetId);
        // A viewer without state sees no one, and bypass is checked before the target lookup, so
        // bypass also sees targets with no state.
        if (viewer == null) {
            return false;
        }
        if (viewer.bypass()) {
            return true;
        }

        if (target == null) {
            return false;
        }

        return canSeeAtLevel(
            settings.getBoolean("permissions.layered-visibility"),
            settings.getBoolean("permissions.equal-level-can-see"),
            viewer.canSee(),
            viewer.seeLevel(),
            target.vanishLevel()
        );
    }

    /**
     * With layered off only viewerCanSee counts and the levels are ignored; with layered on, see 2
     * against vanish 2 is false, or true when equalLevelCanSee is set.
     */
    public static boolean canSeeAtLevel(boolean layeredVisibility, boolean equalLevelCanSee, boolean viewerCanSee, int seeLevel, int vanishLevel) {
        if (!layeredVisibility) {
            return viewerCanSee;
        }
        return seeLevel > 0 && (equalLevelCanSee ? seeLevel >= vanishLevel : seeLevel > vanishLevel);
    }

    /** Ops always pass; everyone else needs the permission. */
    public static boolean hasPermissionOrOp(Permissible sender, String permission) {
        return sender.isOp() || sender.hasPermission(permission);
    }

    public void removeState(UUID playerId) {
        this.states.remove(playerId);
    }

    /** Removes the level permissions registered here and clears all states. */
    public void reset() {
        // After reset, a new registerLevelPermissions call adds these nodes again because
        // getPermission no longer finds them.
        this.grantedPermissions.forEach(this.pluginManager::removePermission);
        this.grantedPermissions.clear();
        this.states.clear();
    }

    public record VisibilityState(boolean canVanish, boolean canSee, boolean canNotify, boolean bypassChat, int vanishLevel, int seeLevel, boolean bypass) { }
}
