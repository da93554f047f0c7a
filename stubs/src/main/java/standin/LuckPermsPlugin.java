/*
 * Stand-in LuckPerms plug-in: publishes a LuckPerms service (the API types are the real ones; a
 * java.lang.reflect.Proxy answers the few members used) whose event bus hands UserDataRecalculateEvent
 * to subscribers until they close. "lp user <player> permission set <node> [true|false]" and
 * "lp user <player> permission unset <node>" change the player's permission and post that event.
 */
package standin;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;

import org.bukkit.Server;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsPlugin extends JavaPlugin {
    private record Subscription(Class<?> eventClass, Consumer<Object> handler) { }

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    /** An instance of the interface whose named methods run the given bodies; any other member is refused. */
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> methods) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Function<Object[], Object> body = methods.get(method.getName());
            if (body != null) return body.apply(args);
            return switch (method.getName()) {
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> self == args[0];
                case "toString" -> "stand-in " + type.getSimpleName();
                // Any member not given a body throws UnsupportedOperationException here, unlike
                // the real LuckPerms objects, which implement their whole interface.
                default -> throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not part of the stand-in");
            };
        }));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onEnable() {
        EventBus bus = proxy(EventBus.class, Map.of("subscribe", args -> {
            // The event class and handler are taken from the last two arguments. The plugin
            // argument of the three-argument subscribe is ignored, so nothing is closed when that
            // plug-in disables, unlike LuckPerms.
            Subscription subscription = new Subscription((Class<?>) args[args.length - 2], (Consumer<Object>) args[args.length - 1]);
            subscriptions.add(subscription);
            return proxy(EventSubscription.class, Map.of(
                    "close", ignored -> subscriptions.remove(subscription),
                    "isActive", ignored -> subscriptions.contains(subscription)));
        }));
        LuckPerms api = proxy(LuckPerms.class, Map.of("getEventBus", args -> bus));
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        getCommand("lp").setExecutor((sender, command, label, args) -> {
            boolean set = args.length >= 5 && args[3].equalsIgnoreCase("set");
            if (args.length < 5 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("permission")
                    || !set && !args[3].equalsIgnoreCase("unset")) return false;
            UUID id = Server.offlineUuid(args[1]);
            // Arguments after the value are ignored here, whereas LuckPerms reads them as contexts
            // for the node.
            if (set) getServer().getPermissionsOf(id).put(args[4], args.length < 6 || Boolean.parseBoolean(args[5]));
            else getServer().getPermissionsOf(id).remove(args[4]);
            sender.sendMessage(Component.text((set ? "Set " : "Unset ") + args[4] + " for " + args[1]));
            User user = proxy(User.class, Map.of("getUniqueId", ignored -> id, "getUsername", ignored -> args[1]));
            UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, Map.of(
                    "getUser", ignored -> user, "getLuckPerms", ignored -> api, "getEventType", ignored -> UserDataRecalculateEvent.class));
            for (Subscription subscription : subscriptions) {
                if (subscription.eventClass().isInstance(event)) subscription.handler().accept(event);
            }
            return true;
        });
    }
}
