/*
 * Stand-in for Bukkit's HandlerList: the handlers of one event class, kept in priority order.
 * Every list is remembered, so unregisterAll can remove a listener or a plug-in from all of them.
 */
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> allLists = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        allLists.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        handlers.add(listener);
        // The sort is stable, so handlers of one priority keep their registration order.
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public List<RegisteredListener> getRegisteredListeners() {
        return handlers;
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : allLists) list.handlers.removeIf(handler -> handler.getListener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : allLists) list.handlers.removeIf(handler -> handler.getPlugin() == plugin);
    }
}
