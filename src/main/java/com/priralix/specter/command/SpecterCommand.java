/*
 * Dispatches /vanish and /specter and their tab completion. /vanish toggles, forces or reports
 * vanish state for the caller or for a named target, while /specter runs admin subcommands, each
 * gated by the permission that permissionFor maps it to. Both entry points refresh a player
 * sender's permissions first, so changes take effect immediately. Every name lookup, listing and
 * completion only includes players the sender can see. Console and RCON senders skip permission
 * checks.
 */
package com.priralix.specter.command;

import com.priralix.specter.SpecterPlugin;
import com.priralix.specter.state.VanishManager;
import com.priralix.specter.state.VisibilityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the /vanish and /specter commands and their tab completion, using
 * permission-gated subcommands.
 */
public final class SpecterCommand implements CommandExecutor, TabCompleter {
    private final SpecterPlugin plugin;
    private final VanishManager vanish;

    public SpecterCommand(SpecterPlugin plugin, VanishManager vanish) {
        this.plugin = plugin;
        this.vanish = vanish;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text; every error path
     * sends its own message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            vanish.refreshPermissions(player);
        }
        if (command.getName().equalsIgnoreCase("vanish")) {
            return handleVanish(sender, args);
        }

        // No arguments means help; an unknown action maps to specter.use and then falls through to
        // the default help branch.
        String action = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        if (!hasPerm(sender, permissionFor(action))) {
            vanish.messages().send(sender, "no-permission");
            return true;
        }

        switch (action) {
            case "help" -> vanish.messages().send(sender, "help");
            case "version" -> vanish.messages().send(sender, "version",
                    Map.of("version", plugin.getPluginMeta().getVersion()));
            case "reload" -> plugin.reload(sender);
            case "debug" -> vanish.messages().send(sender, "debug",
                    Map.of("details", vanish.describe() + ", integrations=" + plugin.integrationStatus()));
            // With a name, only that player is refreshed, and a name the sender cannot see gives
            // not-found just like an offline one. Without a name, every online player is
            // refreshed.
            case "refresh" -> {
                if (args.length > 1) {
                    Player target = findVisiblePlayer(sender, args[1]);
                    if (target == null) {
                        vanish.messages().send(sender, "not-found");
                        return true;
                    }
                    vanish.refreshPermissions(target);
                } else {
                    for (Player player : plugin.getServer().getOnlinePlayers()) {
                        vanish.refreshPermissions(player);
                    }
                }
                vanish.messages().send(sender, "refreshed");
            }
            // visible_count counts online players the sender can see, and names lists the vanished
            // ones among them. For example, with 10 online and 2 vanished where the viewer can see
            // one of the vanished players: visible_count 9, vanished_count 1.
            case "list", "status" -> {
                List<String> names = new ArrayList<>();
                int visibleCount = 0;
                for (Player listed : plugin.getServer().getOnlinePlayers()) {
                    if (!isVisibleTo(sender, listed)) continue;
                    visibleCount++;
                    if (vanish.isVanished(listed.getUniqueId())) names.add(listed.getName());
                }
                names.sort(String.CASE_INSENSITIVE_ORDER);
                // list and status share the counting but use different message keys, list and
                // overview.
                vanish.messages().send(sender, action.equals("list") ? "list" : "overview", Map.of(
                        "players", names.isEmpty() ? vanish.messages().text("none") : String.join(", ", names),
                        "visible_count", Integer.toString(visibleCount),
                        "vanished_count", Integer.toString(names.size())));
            }
            default -> vanish.messages().send(sender, "help");
        }
        return true;
    }

    /**
     * help, version and any unknown action fall to specter.use.
     */
    private String permissionFor(String action) {
        return switch (action) {
            case "list", "status" -> "specter.list";
            case "reload" -> "specter.reload";
            case "debug" -> "specter.debug";
            case "refresh" -> "specter.refresh";
            default -> "specter.use";
        };
    }

    /**
     * The first argument is either a keyword (on, off, status), which allows one optional target
     * after it, or a target name that is toggled. For example, /vanish off Alex gives action off
     * with target Alex; /vanish Alex gives action alex, which is not a keyword, so Alex becomes
     * the target of a toggle; /vanish on a b exceeds two arguments and gets usage.
     */
    private boolean handleVanish(CommandSender sender, String[] args) {
        if (!hasPerm(sender, "specter.use")) {
            vanish.messages().send(sender, "no-permission");
            return true;
        }
        String action = args.length == 0 ? "toggle" : args[0].toLowerCase(Locale.ROOT);
        boolean actionKeyword = List.of("on", "off", "status").contains(action);
        if (args.length > (actionKeyword ? 2 : 1)) {
            vanish.messages().send(sender, "usage");
            return true;
        }
        String targetName = actionKeyword ? (args.length == 2 ? args[1] : null) : (args.length > 0 ? args[0] : null);
        Player target;
        if (targetName != null) {
            if (!hasPerm(sender, "specter.others")) {
                vanish.messages().send(sender, "no-permission");
                return true;
            }
            target = findVisiblePlayer(sender, targetName);
            if (target == null) {
                vanish.messages().send(sender, "not-found");
                return true;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            vanish.messages().send(sender, "player-only");
            return true;
        }

        // The target's permissions are refreshed before its state is read, because the target's
        // own specter.use is checked below.
        vanish.refreshPermissions(target);
        boolean currentlyVanished = vanish.isVanished(target.getUniqueId());
        if (action.equals("status")) {
            vanish.messages().send(sender, "status", statusPlaceholders(target, currentlyVanished));
            return true;
        }

        // on always vanishes and off always unvanishes; toggle or a bare name inverts the current
        // state.
        boolean shouldVanish = action.equals("on") || (!action.equals("off") && !currentlyVanished);
        // general.enabled only blocks vanishing; unvanishing still proceeds while the plugin is
        // disabled.
        if (shouldVanish && !vanish.settings().getBoolean("general.enabled")) {
            vanish.messages().send(sender, "disabled");
            return true;
        }
        // The target itself must hold specter.use, even when the sender is allowed to act on
        // others.
        if (shouldVanish && !VisibilityManager.hasPermissionOrOp(target, "specter.use")) {
            vanish.messages().send(sender, "no-permission");
            return true;
        }

        // A false result from vanish or unvanish is reported to the sender as cancelled.
        if (shouldVanish ? !vanish.vanish(target) : !vanish.unvanish(target)) {
            vanish.messages().send(sender, "cancelled");
            return true;
        }
        vanish.messages().send(sender, "changed", statusPlaceholders(target, shouldVanish));
        // The target is told only when someone else changed them and the state actually flipped;
        // /vanish on Alex for an already vanished Alex tells only the sender.
        if (!sender.equals(target) && currentlyVanished != shouldVanish) {
            vanish.messages().send(target, "changed", statusPlaceholders(target, shouldVanish));
        }
        return true;
    }

    /**
     * The same name is supplied as both target and player, so message templates can use either
     * key.
     */
    private Map<String, String> statusPlaceholders(Player target, boolean state) {
        return Map.of("target", target.getName(), "player", target.getName(),
                "status", vanish.messages().text(state ? "status-vanished" : "status-visible"));
    }

    /**
     * Only an exact-name match is accepted, with no prefix matching, and a player the sender
     * cannot see is treated the same as an offline one.
     */
    private Player findVisiblePlayer(CommandSender sender, String query) {
        Player exact = plugin.getServer().getPlayerExact(query);
        if (exact != null && isVisibleTo(sender, exact)) return exact;
        return null;
    }

    /**
     * Non-player senders can see everyone.
     */
    private boolean isVisibleTo(CommandSender sender, Player online) {
        return !(sender instanceof Player viewer) || vanish.canSee(viewer, online);
    }

    private static boolean hasPerm(CommandSender sender, String permission) {
        return sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender
                || VisibilityManager.hasPermissionOrOp(sender, permission);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (sender instanceof Player player) {
            vanish.refreshPermissions(player);
        }
        List<String> completions = new ArrayList<>();
        if (command.getName().equalsIgnoreCase("specter")) {
            if (args.length == 1) {
                // Only the subcommands the sender has permission for are offered.
                for (String action : List.of("help", "list", "reload", "status", "version", "debug", "refresh")) {
                    if (hasPerm(sender, permissionFor(action))) {
                        completions.add(action);
                    }
                }
            } else if (args.length == 2 && args[0].equalsIgnoreCase("refresh")
                    && hasPerm(sender, "specter.refresh")) {
                addVisibleNames(sender, completions);
            }
        } else if (hasPerm(sender, "specter.use")) {
            if (args.length == 1) {
                // The first /vanish argument offers the keywords and, with specter.others, visible
                // player names too, matching the two forms handleVanish accepts.
                completions.addAll(List.of("on", "off", "status"));
                if (hasPerm(sender, "specter.others")) addVisibleNames(sender, completions);
            } else if (args.length == 2
                    && List.of("on", "off", "status").contains(args[0].toLowerCase(Locale.ROOT))
                    && hasPerm(sender, "specter.others")) {
                addVisibleNames(sender, completions);
            }
        }

        // Candidates are filtered case-insensitively by the prefix of the last argument, so st
        // yields status; with no arguments the prefix is empty and everything matches.
        String partial = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return completions.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(partial))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Applies the same visibility rule as findVisiblePlayer, so completions never include names
     * the sender cannot see.
     */
    private void addVisibleNames(CommandSender sender, List<String> completions) {
        for (Player candidate : plugin.getServer().getOnlinePlayers()) {
            if (isVisibleTo(sender, candidate)) completions.add(candidate.getName());
        }
    }
}
