/*
 * Guards player commands and tab completion so that players cannot reach or detect vanished
 * players or the plugin's staff commands. Command labels are resolved through two caches built
 * from the server command map. These caches are rebuilt when a plugin enables and before each
 * command list is sent. Rule matching, hidden-command checks and target lookup all read them. The
 * preprocess handler cancels, rewrites or pairs the sender depending on which configured rule
 * category the resolved command falls in, and formatted aliases are expanded and checked
 * recursively by canRunFor. The three completion handlers take one visibility snapshot per event
 * and strip suggestions that name a hidden command or that the snapshot reports as mentioning a
 * hidden player.
 */
package com.priralix.specter.listener;

import com.destroystokyo.paper.event.brigadier.AsyncPlayerSendSuggestionsEvent;
import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.priralix.specter.SpecterPlugin;
import com.priralix.specter.config.CommandRules;
import com.priralix.specter.state.VanishManager;
import com.priralix.specter.state.VisibilityResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.FormattedCommandAlias;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.TabCompleteEvent;

public final class CommandFilter implements Listener {
    /**
     * Any run of non-whitespace is one token, so several spaces between words never produce empty
     * tokens.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("\\S+");
    /**
     * Group 1 is an optional second dollar sign marking the argument optional, group 2 the
     * argument number, and group 3 a trailing dash meaning this argument and the rest of the line;
     * for example "$$2-" is optional and takes everything from the second typed argument on.
     */
    private static final Pattern ARG_PATTERN = Pattern.compile("\\$(\\$?)([0-9]+)(-?)");
    /**
     * Bare rule names whose successful target lookup also records the sender's conversation
     * partner, which the reply-command branch later reads.
     */
    private static final Set<String> MESSAGE_COMMANDS = Set.of(
            "msg", "tell", "w", "whisper", "m", "pm", "dm", "message", "privatemessage");

    private final SpecterPlugin plugin;
    private final VanishManager services;
    /**
     * Maps each lowercased label, including namespaced forms, to the bare name of the command it
     * belongs to; it is replaced whole by an immutable copy, so completion threads never see a
     * half-built map.
     */
    private volatile Map<String, String> knownCommands = Map.of();
    /**
     * Maps a bare alias name to its expansion lines from the server alias configuration; it stays
     * empty unless the command map holds at least one formatted alias.
     */
    private volatile Map<String, List<String>> commandAliases = Map.of();

    public CommandFilter(SpecterPlugin plugin, VanishManager services) {
        this.plugin = plugin;
        this.services = services;
        // The caches must be filled before any event arrives, because resolveLabel and isHidden
        // read them without checking.
        refreshCaches();
    }

    /**
     * Lowercases the label, drops one leading slash and keeps only the text after the last colon,
     * so "/Minecraft:Tell" becomes "tell" and "ban" stays "ban".
     */
    private static String bareName(String label) {
        String value = label.toLowerCase(Locale.ROOT);
        if (value.startsWith("/")) value = value.substring(1);
        return value.substring(value.lastIndexOf(':') + 1);
    }

    /**
     * Builds both caches into fresh maps from the live command map and publishes each with a
     * single volatile write.
     */
    private void refreshCaches() {
        Map<String, String> labels = new HashMap<>();
        plugin.getServer().getCommandMap().getKnownCommands().forEach((label, command) ->
                labels.put(label.toLowerCase(Locale.ROOT), bareName(command.getName())));
        this.knownCommands = Map.copyOf(labels);

        Map<String, List<String>> aliases = new HashMap<>();
        // Alias expansions are loaded only when a formatted alias is registered; otherwise
        // isHidden finds no expansions to follow.
        boolean formatted = plugin.getServer().getCommandMap().getKnownCommands().values().stream()
                .anyMatch(FormattedCommandAlias.class::isInstance);
        if (formatted) {
            plugin.getServer().getCommandAliases().forEach((alias, targets) ->
                    aliases.put(bareName(alias), List.of(targets)));
        }
        this.commandAliases = Map.copyOf(aliases);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void pluginEnabled(PluginEnableEvent event) {
        // A newly enabled plugin can register commands, so the label caches are rebuilt each time
        // one enables.
        refreshCaches();
    }

    /**
     * Checks the cached label first, so an alias label maps to its command's real name; unknown
     * labels fall back to bareName, so "foo:bar" gives "bar".
     */
    private String resolveLabel(String label) {
        String value = label.startsWith("/") ? label.substring(1) : label;
        return knownCommands.getOrDefault(value.toLowerCase(Locale.ROOT), bareName(value));
    }

    /**
     * Asks the live command map rather than the cache, so commands registered since the last
     * refresh still resolve; the cached lookup is used only when the map has no such command.
     */
    private String resolveCommand(String label) {
        String value = label.startsWith("/") ? label.substring(1) : label;
        org.bukkit.command.Command command = plugin.getServer().getCommandMap().getCommand(value.toLowerCase(Locale.ROOT));
        return command == null ? resolveLabel(label) : bareName(command.getName());
    }

    /**
     * Splits on whitespace and keeps each word's offsets in the original text, which later lets
     * one argument be replaced in place inside the message.
     */
    private static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        Matcher matcher = WORD_PATTERN.matcher(text);
        while (matcher.find()) tokens.add(new Token(matcher.group(), matcher.start(), matcher.end()));
        return tokens;
    }

    // Picks the longest configured rule whose words prefix the typed command.
    private Match matchRule(String name, List<Token> arguments, CommandRules rules) {
        Match selected = null;
        for (Map.Entry<String, Integer> rule : rules.ruleMap().entrySet()) {
            // The first word of the rule key is the command, normalised by bareName, and each
            // later word must equal the typed token at the same position, ignoring case; token 0
            // is the command itself, so a rule of n words needs at least n tokens.
            String[] parts = rule.getKey().split(" ");
            if (!name.equals(bareName(parts[0])) || arguments.size() < parts.length) continue;
            boolean matches = true;
            for (int index = 1; index < parts.length; index++) {
                if (!parts[index].equalsIgnoreCase(arguments.get(index).text())) {
                    matches = false;
                    break;
                }
            }
            // Among matching rules the longer key wins, so "mail send" beats "mail" for "/mail
            // send Bob"; on equal length the first rule met in map order stays.
            if (matches && (selected == null || rule.getKey().length() > selected.pattern().length())) {
                // The rule's value is the token index of the player argument, counting the command
                // as index 0.
                selected = new Match(rule.getKey(), rule.getValue());
            }
        }
        return selected;
    }

    private boolean isHidden(UUID viewer, String command, VisibilityResolver visibility) {
        // Starts the alias recursion at depth zero.
        return isHidden(viewer, command, visibility, 0);
    }

    // Alias chains nested deeper than eight levels are treated as hidden.
    private boolean isHidden(UUID viewer, String command, VisibilityResolver visibility, int depth) {
        // With the staff-command option off nothing is hidden here, including the plugin's own
        // command names.
        if (!services.settings().isEnabled("privacy.hide-staff-commands")) return false;
        if (depth > 8) return true;
        // The plugin's own command names are hidden from anyone who is not privileged, whatever
        // the configured rules say.
        if ((command.equals("specter") || command.equals("vanish") || command.equals("v"))
                && !visibility.isPrivileged(viewer)) return true;
        // A restricted command is hidden from a viewer for whom isVisibleToOthers is false.
        if (services.settings().commandRules().restrictedCommands().contains(command) && !visibility.isVisibleToOthers(viewer)) return true;
        // An alias counts as hidden when the first word of any of its expansions resolves to a
        // hidden command, following nested aliases one level deeper each time.
        for (String expansion : commandAliases.getOrDefault(command, List.of())) {
            List<Token> parts = tokenize(expansion);
            if (!parts.isEmpty() && isHidden(viewer, resolveLabel(parts.getFirst().text()), visibility, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    private boolean canSeePair(Player sender, Player target, boolean requireMutual) {
        // With requireMutual both directions of services.canSee must hold; without it, only the
        // sender seeing the target is needed.
        return services.canSee(sender, target) && (!requireMutual || services.canSee(target, sender));
    }

    // Resolves an exact id or a unique visible name prefix; ambiguous prefixes yield null.
    private Player findTarget(Player sender, String query, boolean requireMutual, VisibilityResolver visibility) {
        UUID exact = visibility.findUuid(query);
        // An exact identity from findUuid ends the search; if that player is offline or fails the
        // visibility check, the result is null and no prefix matching is tried.
        if (exact != null) {
            Player target = plugin.getServer().getPlayer(exact);
            return target != null && canSeePair(sender, target, requireMutual) ? target : null;
        }
        String needle = query.toLowerCase(Locale.ROOT);
        // Only name-like queries of 1 to 64 letters, digits or underscores are prefix-matched;
        // anything else is rejected at once.
        if (!needle.matches("[a-z0-9_]{1,64}")) return null;
        Player result = null;
        for (Map.Entry<UUID, VisibilityResolver.NameInfo> entry : visibility.getInfos().entrySet()) {
            VisibilityResolver.NameInfo info = entry.getValue();
            // A candidate matches when its name or its nickname starts with the query, ignoring
            // case.
            boolean byName = info.name().toLowerCase(Locale.ROOT).startsWith(needle)
                    || info.nickname().toLowerCase(Locale.ROOT).startsWith(needle);
            if (!byName) continue;
            Player candidate = plugin.getServer().getPlayer(entry.getKey());
            // Candidates the sender cannot see are skipped before the ambiguity check, so they
            // never make a prefix ambiguous; with a visible "Alex" and an unseen "Alan", "al"
            // resolves to Alex.
            if (candidate == null || !canSeePair(sender, candidate, requireMutual)) continue;
            // A second visible match means the prefix is ambiguous.
            if (result != null) return null;
            result = candidate;
        }
        return result;
    }

    private void cancelWithMessage(PlayerCommandPreprocessEvent event, String key) {
        // Cancels the command and sends the sender the configured message for the given key.
        event.setCancelled(true);
        event.getPlayer().sendMessage(services.messages().component(key));
    }

    // Substitutes $n / $$n / $n- references of a formatted alias; null when a required argument is missing.
    private String expandPlaceholders(String pattern, String message, List<Token> tokens) {
        Matcher matcher = ARG_PATTERN.matcher(pattern);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            int index;
            try {
                // A number too large for an int is refused like any other bad reference.
                index = Integer.parseInt(matcher.group(2));
            } catch (NumberFormatException invalid) {
                return null;
            }
            // Argument numbers start at 1 because token 0 is the alias itself, so $0 makes the
            // whole expansion fail.
            if (index < 1) return null;
            String value = "";
            if (index < tokens.size()) {
                // With a dash the value is the raw message from that argument's start to the end,
                // keeping its original spacing; without one it is just that token; for the message
                // "/a x  y", "$1-" gives "x  y" and "$1" gives "x".
                value = matcher.group(3).isEmpty() ? tokens.get(index).text() : message.substring(tokens.get(index).start());
            } else if (matcher.group(1).isEmpty()) {
                return null;
            }
            // quoteReplacement keeps dollar signs or backslashes typed in arguments from being
            // read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Decides whether a whole command line, which may be an alias expansion, would be allowed for
     * the player, returning false where the handler would cancel; recursion through formatted
     * aliases gives false beyond depth 8.
     */
    private boolean canRunFor(Player player, String message, VisibilityResolver visibility, int depth) {
        if (depth > 8) return false;
        List<Token> tokens = tokenize(message);
        if (tokens.isEmpty()) return false;
        // The typed label is used for the command-map lookups below, while commandName is the
        // resolved real command that the rules are checked against.
        String typedName = tokens.getFirst().text().replaceFirst("^/", "").toLowerCase(Locale.ROOT);
        String commandName = resolveCommand(typedName);
        UUID viewer = player.getUniqueId();
        CommandRules rules = services.settings().commandRules();
        if (isHidden(viewer, commandName, visibility)) return false;
        // A formatted alias is allowed only when every expansion line, with the typed arguments
        // filled in, is itself allowed; a missing alias entry or a missing required argument
        // denies it.
        if (plugin.getServer().getCommandMap().getCommand(typedName) instanceof FormattedCommandAlias) {
            String[] targets = plugin.getServer().getCommandAliases().get(commandName);
            if (targets == null) return false;
            for (String target : targets) {
                String expanded = expandPlaceholders(target, message, tokens);
                if (expanded == null || !canRunFor(player, expanded, visibility, depth + 1)) return false;
            }
            return true;
        }
        // Hidden and restricted commands are allowed only to a player for whom isVisibleToOthers
        // is true; no online list is produced here.
        if (rules.hiddenCommands().contains(commandName) || rules.restrictedCommands().contains(commandName)) {
            return visibility.isVisibleToOthers(viewer);
        }
        // A reply command needs a recorded partner who can see the player and whom the player can
        // see.
        if (rules.replyCommands().contains(commandName)) {
            UUID last = services.getPartner(viewer);
            return last != null && visibility.canSeeMutually(viewer, last);
        }

        Match rule = matchRule(commandName, tokens, rules);
        // When a rule applies and its argument is present, only the exact name or UUID, with or
        // without dashes, of an online visible player passes; prefixes are refused here. If the
        // argument is absent, the line falls through to the argument scan below.
        if (rule != null && tokens.size() > rule.index()) {
            Token argument = tokens.get(rule.index());
            UUID target = visibility.findUuid(argument.text());
            Player exact = target == null ? null : plugin.getServer().getPlayer(target);
            boolean exactIdentity = exact != null && (argument.text().equalsIgnoreCase(exact.getName())
                    || argument.text().equalsIgnoreCase(target.toString())
                    || argument.text().equalsIgnoreCase(target.toString().replace("-", "")));
            // Rules listed in targetCommands also require the target to see the player.
            boolean requireMutual = rules.targetCommands().contains(rule.pattern());
            return exactIdentity && canSeePair(player, exact, requireMutual);
        }

        // Any remaining argument that mentions a hidden player denies the line.
        for (int index = 1; index < tokens.size(); index++) {
            if (visibility.mentionsHidden(viewer, tokens.get(index).text())) return false;
        }
        return true;
    }

    /**
     * Runs at HIGHEST and skips cancelled commands, so cancellations by earlier listeners stand.
     * Branches are tried in a fixed order (formatted alias, hidden, restricted, own commands,
     * online list, reply, target rule, generic scan), and the first branch that applies decides
     * and returns.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void command(PlayerCommandPreprocessEvent event) {
        if (!services.settings().isEnabled("privacy.guard-player-commands")) return;
        Player sender = event.getPlayer();
        // Called before the snapshot below is taken, so the checks act on the sender's refreshed
        // permissions.
        services.refreshPermissions(sender);
        List<Token> tokens = tokenize(event.getMessage());
        if (tokens.isEmpty()) return;

        String commandName = resolveCommand(tokens.getFirst().text());
        CommandRules rules = services.settings().commandRules();
        // One visibility snapshot is used for every check in this call.
        VisibilityResolver visibility = services.snapshot().visibility();
        UUID viewer = sender.getUniqueId();

        // Formatted aliases are judged entirely by canRunFor on the whole message and never reach
        // the branches below.
        if (plugin.getServer().getCommandMap().getCommand(
                tokens.getFirst().text().replaceFirst("^/", "").toLowerCase(Locale.ROOT)) instanceof FormattedCommandAlias) {
            if (!canRunFor(sender, event.getMessage(), visibility, 0)) {
                cancelWithMessage(event, "target-unavailable");
            }
            return;
        }
        if (isHidden(viewer, commandName, visibility)) {
            cancelWithMessage(event, "command-unavailable");
            return;
        }
        // This check still applies when staff-command hiding is off, because isHidden then returns
        // false for everything.
        if (rules.restrictedCommands().contains(commandName) && !visibility.isVisibleToOthers(viewer)) {
            cancelWithMessage(event, "command-unavailable");
            return;
        }
        // Once past isHidden, the plugin's own commands run without any target checks.
        if (commandName.equals("specter") || commandName.equals("vanish") || commandName.equals("v")) return;

        // For a hidden command run by a sender for whom isVisibleToOthers is false, the command is
        // cancelled. It is replaced by a message listing only the online players this sender can
        // see, sorted ignoring case, with their count.
        if (rules.hiddenCommands().contains(commandName) && !visibility.isVisibleToOthers(viewer)) {
            org.bukkit.command.Command command = plugin.getServer().getCommandMap().getCommand(
                    tokens.getFirst().text().replaceFirst("^/", "").toLowerCase(Locale.ROOT));
            // A sender without permission for the real command gets no list; the command is left
            // to run and the server handles it as usual.
            if (command != null && !command.testPermissionSilent(sender)) return;

            List<String> names = new ArrayList<>();
            for (UUID candidate : visibility.getInfos().keySet()) {
                Player online = plugin.getServer().getPlayer(candidate);
                if (online != null && services.canSee(sender, online)) names.add(online.getName());
            }
            names.sort(String.CASE_INSENSITIVE_ORDER);
            event.setCancelled(true);
            sender.sendMessage(services.messages().component("online-list",
                    Map.of("players", String.join(", ", names),
                            "visible_count", Integer.toString(names.size()))));
            return;
        }
        if (rules.replyCommands().contains(commandName)) {
            UUID last = services.getPartner(viewer);
            // When the reply command is owned by the plugin named in this check and
            // hasEssentialsMessageGuard reports true, the command is left untouched here.
            boolean delegatedToEssentials = plugin.getServer().getCommandMap().getCommand(
                    tokens.getFirst().text().replaceFirst("^/", "").toLowerCase(Locale.ROOT)) instanceof PluginIdentifiableCommand identifiable
                    && identifiable.getPlugin().getName().equals("Essentials") && plugin.hasEssentialsMessageGuard();
            if (delegatedToEssentials) return;
            Player target = last == null ? null : plugin.getServer().getPlayer(last);
            // The recorded partner must be online and mutually visible, otherwise the reply is
            // cancelled.
            if (target == null || !canSeePair(sender, target, true)) {
                cancelWithMessage(event, "target-unavailable");
            }
            return;
        }

        Match rule = matchRule(commandName, tokens, rules);
        if (rule != null) {
            // If the player argument has not been typed yet, the command runs unchanged.
            if (tokens.size() <= rule.index()) return;
            Token argument = tokens.get(rule.index());
            String query = argument.text();
            boolean requireMutual = rules.targetCommands().contains(rule.pattern());
            // "@s" is rewritten to the sender's own name, so it never reaches the selector branch
            // below.
            if (query.equalsIgnoreCase("@s")) {
                event.setMessage(event.getMessage().substring(0, argument.start()) + sender.getName()
                        + event.getMessage().substring(argument.end()));
                return;
            }
            // Selectors, wildcards and comma lists are allowed only when isVisibleToOthers holds
            // for the sender and, for mutual rules, every known player can see the sender.
            if (query.startsWith("@") || query.contains("*") || query.contains(",")) {
                boolean allowed = visibility.isVisibleToOthers(viewer)
                        && (!requireMutual || visibility.getInfos().keySet().stream()
                                .allMatch(target -> visibility.canSee(target, viewer)));
                if (!allowed) cancelWithMessage(event, "target-unavailable");
                return;
            }
            // A plain name must resolve to exactly one visible player; no match or an ambiguous
            // match cancels the command.
            Player target = findTarget(sender, query, requireMutual, visibility);
            if (target == null) {
                cancelWithMessage(event, "target-unavailable");
                return;
            }
            // The typed argument is replaced in place by the player's full name using the token
            // offsets, so "ale" becomes "Alex" and the rest of the message keeps its spacing.
            event.setMessage(event.getMessage().substring(0, argument.start()) + target.getName()
                    + event.getMessage().substring(argument.end()));
            // For messaging rules the pair is recorded, so a later reply command goes to this
            // player.
            if (MESSAGE_COMMANDS.contains(bareName(rule.pattern()))) {
                services.pairWith(viewer, target.getUniqueId());
            }
            return;
        }
        // When no rule matched, the optional generic guard cancels if any argument resolves to a
        // player with whom the sender lacks mutual visibility.
        if (!services.settings().isEnabled("privacy.generic-target-guard")) return;
        for (int index = 1; index < tokens.size(); index++) {
            UUID candidate = visibility.findUuid(tokens.get(index).text());
            if (candidate != null && !visibility.canSeeMutually(viewer, candidate)) {
                cancelWithMessage(event, "target-unavailable");
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void commands(PlayerCommandSendEvent event) {
        // The caches are rebuilt first, so the list sent to the client reflects current
        // registrations; each label is then dropped if its resolved command is hidden for this
        // player.
        refreshCaches();
        VisibilityResolver visibility = services.snapshot().visibility();
        event.getCommands().removeIf(command -> isHidden(event.getPlayer().getUniqueId(), resolveLabel(command), visibility));
    }

    /**
     * True when the buffer's first word is a hidden command or the buffer mentions a hidden
     * player; an empty buffer hides nothing.
     */
    private boolean hidesCommand(UUID viewer, String buffer, VisibilityResolver visibility) {
        List<Token> tokens = tokenize(buffer);
        return !tokens.isEmpty() && (isHidden(viewer, resolveLabel(tokens.getFirst().text()), visibility)
                || visibility.mentionsHidden(viewer, buffer));
    }

    /**
     * Applies the same two tests to a single suggestion, so a suggested hidden command label is
     * dropped as well.
     */
    private boolean hidesCompletion(UUID viewer, String completion, VisibilityResolver visibility) {
        List<Token> tokens = tokenize(completion);
        return visibility.mentionsHidden(viewer, completion)
                || (!tokens.isEmpty() && isHidden(viewer, resolveLabel(tokens.getFirst().text()), visibility));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void tabs(TabCompleteEvent event) {
        // Senders that are not players, such as the console, get unfiltered completions.
        if (!services.settings().isEnabled("privacy.filter-completions") || !(event.getSender() instanceof Player sender)) return;
        VisibilityResolver visibility = services.snapshot().visibility();
        if (hidesCommand(sender.getUniqueId(), event.getBuffer(), visibility)) {
            event.getCompletions().clear();
            return;
        }
        event.getCompletions().removeIf(value -> hidesCompletion(sender.getUniqueId(), value, visibility));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void asyncTabs(AsyncTabCompleteEvent event) {
        if (!services.settings().isEnabled("privacy.filter-completions") || !(event.getSender() instanceof Player sender)) return;
        UUID viewer = sender.getUniqueId();
        VisibilityResolver visibility = services.snapshot().visibility();
        // Only command buffers are tested as commands; clearing the list and marking the event
        // handled leaves the client with no suggestions for a hidden command.
        if (event.isCommand() && hidesCommand(viewer, event.getBuffer(), visibility)) {
            event.completions().clear();
            event.setHandled(true);
            return;
        }
        // The handled flag is read before the list is edited and set again afterwards if it was
        // set.
        boolean handled = event.isHandled();
        // Tooltips are flattened to plain text, so a hidden name inside a rich tooltip is still
        // caught.
        event.completions().removeIf(completion -> hidesCompletion(viewer, completion.suggestion(), visibility)
                || (completion.tooltip() != null && visibility.mentionsHidden(viewer,
                        PlainTextComponentSerializer.plainText().serialize(completion.tooltip()))));
        if (handled) event.setHandled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void finalSuggestions(AsyncPlayerSendSuggestionsEvent event) {
        if (!services.settings().isEnabled("privacy.filter-completions")) return;
        UUID viewer = event.getPlayer().getUniqueId();
        VisibilityResolver visibility = services.snapshot().visibility();
        Suggestions original = event.getSuggestions();
        if (hidesCommand(viewer, event.getBuffer(), visibility)) {
            // The original range is kept, so the empty result still covers the span the client
            // asked about.
            event.setSuggestions(new Suggestions(original.getRange(), List.of()));
            return;
        }
        List<Suggestion> filtered = original.getList().stream().filter(suggestion -> {
            if (hidesCompletion(viewer, suggestion.getText(), visibility)) return false;
            return suggestion.getTooltip() == null
                    || !visibility.mentionsHidden(viewer, suggestion.getTooltip().getString());
        }).toList();
        // The suggestions object is replaced only when something was removed.
        if (filtered.size() != original.getList().size()) {
            event.setSuggestions(new Suggestions(original.getRange(), filtered));
        }
    }

    /**
     * One whitespace-separated word with its start offset (inclusive) and end offset (exclusive)
     * in the text it came from.
     */
    private record Token(String text, int start, int end) {
    }

    /**
     * A matched rule key and the token index of its player argument.
     */
    private record Match(String pattern, int index) {
    }
}
