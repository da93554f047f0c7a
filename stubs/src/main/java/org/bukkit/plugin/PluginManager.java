/*
 * Stand-in for Bukkit's PluginManager: loads plug-ins from their plugin.yml, enables them with
 * their dependencies first, disables them, registers event handlers and fires events in
 * priority order to the plug-ins that are enabled, and keeps the registered permission nodes.
 */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    /**
     * Names are kept as given, so lookups are case-sensitive, while Bukkit lower-cases permission
     * names on add, get and remove.
     */
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public JavaPlugin loadPlugin(URL descriptor, ClassLoader loader) throws ReflectiveOperationException, java.io.IOException {
        PluginMeta meta = new PluginMeta(descriptor);
        JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, meta, server.getWorkFolder().resolve("plugins").resolve(meta.getName()).toFile(), loader);
        for (Permission permission : meta.getPermissions()) permissions.putIfAbsent(permission.getName(), permission);
        plugins.put(meta.getName(), plugin);
        return plugin;
    }

    /** Enables every loaded plug-in, each after the dependencies and soft dependencies that are present. */
    public void enablePlugins() {
        List<JavaPlugin> pending = new ArrayList<>(plugins.values());
        while (!pending.isEmpty()) {
            JavaPlugin next = pending.stream().filter(candidate -> java.util.stream.Stream.concat(candidate.getPluginMeta().getPluginDependencies().stream(),
                            candidate.getPluginMeta().getPluginSoftDependencies().stream())
                    .noneMatch(name -> pending.stream().anyMatch(other -> other.getName().equals(name))))
                    .findFirst().orElse(pending.getFirst());
            pending.remove(next);
            enablePlugin(next);
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || java.isEnabled()) return;
        for (PluginCommand command : java.getCommands()) server.getCommandMap().register(java.getName().toLowerCase(Locale.ROOT), command);
        server.getLogger().info("Enabling " + java.getName() + " v" + java.getPluginMeta().getVersion());
        try {
            java.setEnabled(true);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error while enabling " + java.getName(), failure);
            disablePlugin(java);
        }
        if (java.isEnabled()) callEvent(new PluginEnableEvent(java));
    }

    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        server.getLogger().info("Disabling " + java.getName());
        callEvent(new PluginDisableEvent(java));
        try {
            java.setEnabled(false);
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error while disabling " + java.getName(), failure);
        }
        server.getScheduler().cancelTasks(java);
        server.getServicesManager().unregisterAll(java);
        HandlerList.unregisterAll(java);
    }

    /** Disables the plug-ins in the reverse of their load order. */
    public void disablePlugins() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (JavaPlugin plugin : loaded.reversed()) disablePlugin(plugin);
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Unlike Bukkit, which throws IllegalPluginAccessException when the plug-in is not enabled,
     * registration here goes ahead whatever the plug-in's state.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // Only public methods, inherited ones included, are scanned, and a bad signature is
            // silently skipped; Bukkit also takes the class's own non-public handlers, skips
            // bridge methods and logs bad signatures.
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            registerEvent(type, listener, handler.priority(), (target, event) -> {
                // A subclass may share its parent's handler list; only events of the parameter's type reach the method.
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException failure) {
                    throw new EventException(failure.getCause());
                } catch (IllegalAccessException failure) {
                    throw new EventException(failure);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The list of the nearest class, from the event up, that declares a static getHandlerList. */
    private static HandlerList handlerList(Class<?> event) {
        for (Class<?> type = event; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // Looked up on the superclass next.
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
        // Bukkit reports a missing handler list with IllegalPluginAccessException rather than
        // IllegalArgumentException.
        throw new IllegalArgumentException(event.getName() + " has no handler list");
    }

    /**
     * No thread check is made here, while Bukkit rejects a synchronous event fired off the main
     * thread with IllegalStateException.
     */
    public void callEvent(Event event) {
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (Throwable failure) {
                Throwable cause = failure instanceof EventException && failure.getCause() != null ? failure.getCause() : failure;
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + listener.getPlugin().getName(), cause);
            }
        }
    }

    public Permission getPermission(String name) { return permissions.get(name); }

    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined");
        }
    }

    public void removePermission(String name) { permissions.remove(name); }
}
