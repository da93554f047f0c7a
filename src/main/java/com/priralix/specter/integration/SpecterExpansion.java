/*
 * Serves specter placeholders for vanished, status, visible_count and vanished_count. The plain
 * form answers about the given player and never reports a vanished total. The relational form
 * answers from the viewer's side through VanishManager.canSee, so a target the viewer cannot see
 * reads as unavailable. In that form, counts include only players the viewer can see.
 */
package com.priralix.specter.integration;

import com.priralix.specter.state.VanishManager;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Relational;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** PlaceholderAPI expansion exposing Specter vanish state. */
public final class SpecterExpansion extends PlaceholderExpansion implements Relational {
    private final JavaPlugin plugin;
    private final VanishManager vanish;

    public SpecterExpansion(JavaPlugin plugin, VanishManager vanish) {
        this.plugin = plugin;
        this.vanish = vanish;
    }

    @Override public String getIdentifier() { return "specter"; }
    public String getAuthor() { return "Example Devs"; }
    public String getVersion() { return plugin.getPluginMeta().getVersion(); }
    /**
     * Keeps the expansion registered across PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    /** Returns self-centric values for targeted or global placeholders. */
    @Override public String onRequest(OfflinePlayer player, String params) {
        String key = params.toLowerCase(Locale.ROOT);
        // A null player reads as not vanished.
        boolean vanished = player != null && vanish.isVanished(player.getUniqueId());
        return switch (key) {
            case "vanished" -> Boolean.toString(vanished);
            case "status" -> vanished ? "vanished" : "visible";
            case "visible_count" -> Integer.toString(vanish.getVisiblePlayerCount());
            // Always "0", so the non-relational placeholder never reveals how many players are
            // vanished.
            case "vanished_count" -> "0";
            default -> null;
        };
    }

    /** Relational values only reveal what the viewer can see; off the primary thread they fall back to non-revealing values. */
    @Override public String onPlaceholderRequest(Player viewer, Player target, String params) {
        String key = params.toLowerCase(Locale.ROOT);
        // canSee and the online-player scan are only used on the primary thread; elsewhere the
        // answers reveal no hidden players.
        if (viewer == null || target == null || !plugin.getServer().isPrimaryThread()) {
            return switch (key) {
                case "visible_count" -> Integer.toString(vanish.getVisiblePlayerCount());
                case "vanished_count" -> "0";
                case "vanished" -> "false";
                case "status" -> "unavailable";
                default -> null;
            };
        }
        boolean visible = vanish.canSee(viewer, target);
        return switch (key) {
            // A vanished target the viewer cannot see reads false, just like a visible player.
            case "vanished" -> Boolean.toString(visible && vanish.isVanished(target.getUniqueId()));
            case "status" -> visible ? (vanish.isVanished(target.getUniqueId()) ? "vanished" : "visible") : "unavailable";
            // Example: if the viewer can see two online players, one of them vanished, and a third
            // vanished player is hidden from them, visible_count is 2 and vanished_count is 1.
            case "vanished_count", "visible_count" -> {
                int count = 0;
                for (Player online : plugin.getServer().getOnlinePlayers()) {
                    if (vanish.canSee(viewer, online)
                            && (key.equals("visible_count") || vanish.isVanished(online.getUniqueId()))) {
                        count++;
                    }
                }
                yield Integer.toString(count);
            }
            default -> null;
        };
    }
}
