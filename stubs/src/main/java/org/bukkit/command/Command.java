/*
 * Stand-in for Bukkit's Command: a name with aliases and an optional permission; by default it
 * completes the names of online players the sender can see.
 */
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String permission;

    protected Command(String name, List<String> aliases, String permission) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }

    public boolean testPermissionSilent(CommandSender target) {
        return permission == null || permission.isEmpty() || Arrays.stream(permission.split(";")).anyMatch(target::hasPermission);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no arguments this stub offers every visible name, while Bukkit returns an empty
        // list; Bukkit also sorts matches case-insensitively, which this stub does not.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return sender.getServer().getOnlinePlayers().stream()
                .filter(player -> !(sender instanceof Player viewer) || viewer.canSee(player))
                .map(Player::getName).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
