/*
 * Stand-in EssentialsX plug-in: /msg (and its usual aliases) and /r fire PrivateMessagePreSendEvent,
 * deliver unless it was cancelled, remember the partners for /r and fire PrivateMessageSentEvent;
 * /nick [player] <nickname|off> fires NickChangeEvent and sets the display name "~nickname".
 */
package standin;

import com.earth2me.essentials.messaging.IMessageRecipient.MessageResponse;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ess3.api.IUser;
import net.ess3.api.events.NickChangeEvent;
import net.ess3.api.events.PrivateMessagePreSendEvent;
import net.ess3.api.events.PrivateMessageSentEvent;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class EssentialsPlugin extends JavaPlugin {
    private final Map<UUID, UUID> replyTo = new ConcurrentHashMap<>();

    private record User(UUID uuid) implements IUser {
        @Override public UUID getUUID() { return uuid; }
    }

    private static IUser user(CommandSender sender) {
        return new User(sender instanceof Player player ? player.getUniqueId() : null);
    }

    @Override
    public void onEnable() {
        getCommand("msg").setExecutor((sender, command, label, args) -> {
            if (args.length < 2) return false;
            // Needs the exact player name, while EssentialsX also matches part of a name or a
            // nickname.
            Player target = getServer().getPlayerExact(args[0]);
            if (target == null) sender.sendMessage(Component.text("Error: Player not found."));
            else deliver(sender, target, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            return true;
        });
        getCommand("r").setExecutor((sender, command, label, args) -> {
            if (args.length < 1) return false;
            UUID partner = sender instanceof Player player ? replyTo.get(player.getUniqueId()) : null;
            Player target = partner == null ? null : getServer().getPlayer(partner);
            if (target == null) sender.sendMessage(Component.text("Error: You have nobody to whom you can reply."));
            else deliver(sender, target, String.join(" ", args));
            return true;
        });
        getCommand("nick").setExecutor((sender, command, label, args) -> {
            Player target = args.length == 2 ? getServer().getPlayerExact(args[0]) : sender instanceof Player player && args.length == 1 ? player : null;
            if (target == null) return false;
            // Takes the nickname as given, while EssentialsX also enforces a maximum nickname
            // length and refuses one that another player already uses.
            String nickname = args[args.length - 1];
            NickChangeEvent event = new NickChangeEvent(user(target), sender instanceof Player ? user(sender) : null, nickname.equalsIgnoreCase("off") ? null : nickname);
            getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) return true;
            target.displayName(event.getValue() == null ? null : Component.text("~" + event.getValue()));
            sender.sendMessage(Component.text(target.getName() + "'s nickname is now " + (event.getValue() == null ? "removed" : "~" + event.getValue())));
            return true;
        });
    }

    private void deliver(CommandSender sender, Player target, String text) {
        PrivateMessagePreSendEvent pre = new PrivateMessagePreSendEvent(user(sender), user(target), text);
        getServer().getPluginManager().callEvent(pre);
        if (pre.isCancelled()) return;
        sender.sendMessage(Component.text("[me -> " + target.getName() + "] " + text));
        target.sendMessage(Component.text("[" + sender.getName() + " -> me] " + text));
        if (sender instanceof Player player) {
            replyTo.put(player.getUniqueId(), target.getUniqueId());
            replyTo.put(target.getUniqueId(), player.getUniqueId());
        }
        getServer().getPluginManager().callEvent(new PrivateMessageSentEvent(user(sender), user(target), text, MessageResponse.ACCEPTED));
    }
}
