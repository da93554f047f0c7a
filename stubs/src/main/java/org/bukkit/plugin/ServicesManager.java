/*
 * Stand-in for Bukkit's ServicesManager: plug-ins publish providers of a service class, and load
 * returns the provider of the highest priority.
 */
package org.bukkit.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesManager {
    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) { }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    /**
     * Unlike Bukkit's services manager, registering here fires no ServiceRegisterEvent, and
     * unregisterAll below fires no ServiceUnregisterEvent.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    public <T> T load(Class<T> service) {
        return registrations.stream().filter(registration -> registration.service() == service)
                .max(Comparator.comparing(Registration::priority))
                .map(registration -> service.cast(registration.provider())).orElse(null);
    }

    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }
}
