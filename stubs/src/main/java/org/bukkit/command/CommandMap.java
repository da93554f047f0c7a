/*
 * Stand-in for Bukkit's command map: every label (name, alias and plugin:name) and the command it
 * runs; a later registration takes over a bare label, its namespaced one stays.
 */
package org.bukkit.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMap {
    private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    public void register(String fallbackPrefix, Command command) {
        knownCommands.put(fallbackPrefix + ":" + command.getName().toLowerCase(Locale.ROOT), command);
        knownCommands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            knownCommands.put(fallbackPrefix + ":" + alias.toLowerCase(Locale.ROOT), command);
            knownCommands.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    /** Runs a command line without its slash; false when no command has its label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = getCommand(parts[0]);
        if (command == null) return false;
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
}
