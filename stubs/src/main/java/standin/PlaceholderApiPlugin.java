/*
 * Stand-in PlaceholderAPI plug-in: keeps the registered expansions by identifier and replaces
 * %identifier_params% for a player, or %rel_identifier_params% for a viewer and a target, through
 * the console command "papi parse <player> <text>" or "papi parserel <viewer> <target> <text>".
 */
package standin;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Relational;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiPlugin extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(rel_)?([a-z0-9]+)_([^%]+)%", Pattern.CASE_INSENSITIVE);
    private static volatile PlaceholderApiPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public static boolean register(PlaceholderExpansion expansion) {
        PlaceholderApiPlugin current = instance;
        return current != null && current.expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static boolean unregister(PlaceholderExpansion expansion) {
        PlaceholderApiPlugin current = instance;
        return current != null && current.expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    @Override
    public void onEnable() {
        instance = this;
        getCommand("papi").setExecutor((sender, command, label, args) -> {
            boolean relational = args.length >= 4 && args[0].equalsIgnoreCase("parserel");
            if (!relational && (args.length < 3 || !args[0].equalsIgnoreCase("parse"))) return false;
            // A name with no exact online match gives a null player here, and the text is still
            // parsed with it, whereas PlaceholderAPI's parse command replies that it failed to
            // find the player.
            Player one = getServer().getPlayerExact(args[1]);
            Player two = relational ? getServer().getPlayerExact(args[2]) : null;
            String text = String.join(" ", Arrays.copyOfRange(args, relational ? 3 : 2, args.length));
            sender.sendMessage(Component.text(setPlaceholders(one, two, text)));
            return true;
        });
    }

    @Override
    public void onDisable() {
        expansions.clear();
        instance = null;
    }

    /** Replaces each known placeholder; relational ones need both players, and unknown ones stay as typed. */
    public String setPlaceholders(Player one, Player two, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(2).toLowerCase(Locale.ROOT));
            String value = null;
            if (expansion != null && matcher.group(1) == null) value = expansion.onRequest(one, matcher.group(3));
            else if (expansion instanceof Relational relational) value = relational.onPlaceholderRequest(one, two, matcher.group(3));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
