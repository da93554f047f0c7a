/*
 * Owns the optional PlaceholderAPI, LuckPerms and Essentials adapters and rebuilds them as a
 * group. registerHooks first closes every existing adapter, then creates each one whose config
 * switch is on and whose plugin is enabled. Linkage and runtime errors are caught per adapter, so
 * one missing API does not stop the others, and the result is recorded in a status string. Enable
 * and disable events for those three plugins trigger a rebuild, and Essentials callbacks are moved
 * onto the main thread before they touch VanishManager.
 */
package com.priralix.specter.integration;

import com.priralix.specter.state.VanishManager;

import net.luckperms.api.LuckPerms;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers and tears down optional third-party integrations. */
public final class IntegrationManager implements AutoCloseable, Listener {
    private final JavaPlugin plugin;
    private final VanishManager vanish;
    private SpecterExpansion expansion;
    private LuckPermsHook luckPermsHook;
    private EssentialsPrivacyHook essentialsHook;
    /**
     * Space-separated names of the active adapters followed by "; packet-adapter=disabled", or
     * "none; packet-adapter=disabled".
     */
    private String status = "none";

    public IntegrationManager(JavaPlugin plugin, VanishManager vanish) {
        this.plugin = plugin;
        this.vanish = vanish;
    }

    /** Optional adapters fail independently while Specter's core vanish behavior remains available. */
    public void registerHooks() {
        // Closing first means repeated calls replace the existing listeners and subscriptions
        // instead of stacking new ones.
        close();
        PluginManager plugins = plugin.getServer().getPluginManager();
        var enabled = new StringBuilder();
        if (vanish.settings().isEnabled("integrations.placeholderapi") && plugins.isPluginEnabled("PlaceholderAPI")) {
            try {
                var candidate = new SpecterExpansion(plugin, vanish);
                // When register returns false, the candidate is discarded and expansion stays
                // null.
                if (candidate.register()) { expansion = candidate; enabled.append("PlaceholderAPI "); }
                else plugin.getLogger().warning("PlaceholderAPI identifier 'specter' could not be registered.");
            } catch (LinkageError | RuntimeException ex) { plugin.getLogger().warning("PlaceholderAPI unavailable: " + ex); }
        }
        if (vanish.settings().isEnabled("integrations.luckperms") && plugins.isPluginEnabled("LuckPerms")) {
            try {
                // load returns null when no LuckPerms provider is registered, which is handled in
                // the else branch.
                var provider = plugin.getServer().getServicesManager().load(LuckPerms.class);
                if (provider != null) { luckPermsHook = new LuckPermsHook(plugin, vanish, provider); enabled.append("LuckPerms "); }
                else plugin.getLogger().warning("LuckPerms service is unavailable; use /specter refresh after permission edits.");
            } catch (LinkageError | RuntimeException ex) { plugin.getLogger().warning("LuckPerms hook unavailable: " + ex); }
        }
        // The message guard needs both the Essentials switch and the player-command guard switch
        // to be on.
        if (vanish.settings().isEnabled("integrations.essentialsx")
                && vanish.settings().isEnabled("privacy.guard-player-commands")
                && plugins.isPluginEnabled("Essentials")) {
            try {
                // The policy check runs directly on the event's thread against a VanishManager
                // snapshot, while the three notifications go through runOnServerThread.
                essentialsHook = new EssentialsPrivacyHook(plugin,
                        (sender, target) -> vanish.snapshot().visibility().canSeeMutually(sender, target),
                        sender -> runOnServerThread(() -> {
                            Player player = plugin.getServer().getPlayer(sender);
                            if (player != null) player.sendMessage(vanish.messages().component("target-unavailable"));
                        }),
                        (sender, recipient) -> runOnServerThread(() -> vanish.pairWith(sender, recipient)),
                        (uuid, nickname) -> runOnServerThread(() -> vanish.setDisplayName(uuid, nickname)));
                enabled.append("EssentialsX(message-privacy) ");
            } catch (LinkageError | RuntimeException ex) {
                plugin.getLogger().warning("EssentialsX message guard unavailable; command guard remains active: " + ex);
            }
        }
        if (plugins.isPluginEnabled("packetevents")) {
            plugin.getLogger().warning("Packet protection is DISABLED: Specter 1.0.0 has no validated Paper 26.3 PacketEvents adapter. Core vanish remains active; see COMPATIBILITY.md.");
        }
        // Example: with PlaceholderAPI and LuckPerms active, status is "PlaceholderAPI LuckPerms;
        // packet-adapter=disabled".
        status = enabled.isEmpty() ? "none; packet-adapter=disabled" : enabled.toString().trim() + "; packet-adapter=disabled";
    }

    /** Re-registers optional adapters when a supported plugin is enabled. */
    @EventHandler public void enabled(PluginEnableEvent event) {
        String name = event.getPlugin().getName();
        // Enabling any one of these rebuilds every hook, so an adapter for a plugin that loads
        // later is picked up.
        if (name.equals("LuckPerms") || name.equals("PlaceholderAPI") || name.equals("Essentials")) registerHooks();
    }

    /** Drops all hooks when a supported plugin is disabled and re-registers the remaining ones on the next tick. */
    @EventHandler public void disabled(PluginDisableEvent event) {
        String name = event.getPlugin().getName();
        if (name.equals("LuckPerms") || name.equals("PlaceholderAPI") || name.equals("Essentials")) {
            // Hooks are closed at once so nothing calls into the departing plugin; the rebuild is
            // deferred to a task rather than run inside the event.
            close();
            // Skipped while Specter itself is disabled, since its scheduler would refuse the task.
            if (plugin.isEnabled()) plugin.getServer().getScheduler().runTask(plugin, this::registerHooks);
        }
    }

    public String getStatus() { return status; }
    public boolean hasEssentialsHook() { return essentialsHook != null; }

    /** Runs the action directly on the primary thread, otherwise schedules it there. */
    private void runOnServerThread(Runnable action) {
        // Once Specter is disabled, callbacks are dropped.
        if (!plugin.isEnabled()) return;
        // If the plugin is disabled between the check and the scheduling call,
        // IllegalPluginAccessException is swallowed and the action is dropped.
        if (plugin.getServer().isPrimaryThread()) action.run();
        else try { plugin.getServer().getScheduler().runTask(plugin, action); } catch (IllegalPluginAccessException ignored) {}
    }

    /** Closes managed event subscriptions in a fixed order. */
    @Override public void close() {
        // Each field is nulled after closing, so a second close does nothing and hasEssentialsHook
        // reports false.
        if (expansion != null) { expansion.unregister(); expansion = null; }
        if (luckPermsHook != null) { luckPermsHook.close(); luckPermsHook = null; }
        if (essentialsHook != null) { essentialsHook.close(); essentialsHook = null; }
    }
}
