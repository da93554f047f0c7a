/*
 * Stand-in for Bukkit's FormattedCommandAlias: an alias from commands.yml whose lines are run in
 * turn, with $1 (required), $$1 (optional) and $1- (that argument and the rest) filled in.
 */
package org.bukkit.command;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

public class FormattedCommandAlias extends Command {
    private static final Pattern ARGUMENT = Pattern.compile("\\$(\\$?)([0-9]+)(-?)");
    private final String[] formatStrings;

    public FormattedCommandAlias(String alias, String[] formatStrings) {
        super(alias, List.of(), null);
        this.formatStrings = formatStrings.clone();
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        for (String format : formatStrings) {
            Matcher matcher = ARGUMENT.matcher(format);
            StringBuilder line = new StringBuilder();
            while (matcher.find()) {
                int index = Integer.parseInt(matcher.group(2)) - 1;
                if (index >= args.length && matcher.group(1).isEmpty()) {
                    sender.sendMessage(Component.text("Missing required argument " + (index + 1)));
                    return false;
                }
                String value = index >= args.length ? "" : matcher.group(3).isEmpty() ? args[index]
                        : String.join(" ", List.of(args).subList(index, args.length));
                matcher.appendReplacement(line, Matcher.quoteReplacement(value));
            }
            matcher.appendTail(line);
            // Bukkit builds all lines before dispatching, so a missing argument runs none, and
            // returns the dispatch results; this stub runs each line at once, ignoring results.
            sender.getServer().dispatchCommand(sender, line.toString().strip());
        }
        return true;
    }
}
