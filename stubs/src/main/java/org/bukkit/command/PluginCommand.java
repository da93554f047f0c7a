/*
 * Stand-in for Bukkit's PluginCommand: a command from a plug-in's plugin.yml, run by the executor
 * and completed by the tab completer that the plug-in sets.
 */
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String permission, Plugin owner) {
        super(name, aliases, permission);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    @Override public Plugin getPlugin() { return owner; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled plug-in; this stub only sends a message.
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage(Component.text("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled."));
        } else if (!testPermissionSilent(sender)) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
        } else if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(Component.text("Usage: /" + getName()));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owner.isEnabled()) return List.of();
        // Bukkit also tries an executor that implements TabCompleter; this stub does not.
        return completer == null ? super.tabComplete(sender, alias, args) : completer.onTabComplete(sender, this, alias, args);
    }
}
