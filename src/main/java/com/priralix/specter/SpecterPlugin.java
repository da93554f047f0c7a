/*
 * Boots a vanish plugin: it builds the config store, the persisted vanish state and the vanish
 * manager, starts one daemon loader thread, wires listeners, commands and integrations, replays
 * join handling for players already online, and finally publishes the manager as a SpecterAPI
 * service. Which listeners exist depends on settings, so registerListeners tears the set down and
 * rebuilds it on every reload. An atomic flag lets only one reload run at a time. The snapshot is
 * read on the loader thread and applied on the server thread, and the flag is cleared on every
 * exit path. Shutdown runs each release step in isolation so one failure cannot skip the rest.
 */
package com.priralix.specter;

import com.priralix.specter.api.SpecterAPI;
import com.priralix.specter.command.SpecterCommand;
import com.priralix.specter.config.ConfigStore;
import com.priralix.specter.config.ConfigStore.ConfigSnapshot;
import com.priralix.specter.integration.IntegrationManager;
import com.priralix.specter.listener.CommandFilter;
import com.priralix.specter.listener.PingListener;
import com.priralix.specter.listener.SessionListener;
import com.priralix.specter.listener.SilentContainers;
import com.priralix.specter.listener.VanishRestrictions;
import com.priralix.specter.state.VanishManager;
import com.priralix.specter.storage.VanishStateStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entrypoint. Startup is fail-closed: any startup failure disables the plugin
 * rather than leaving it half-initialized.
 * Reload loads configuration off the server thread, then applies it and rebuilds the
 * listeners in one synchronous step on the server thread.
 */
public class SpecterPlugin extends JavaPlugin {

    private ConfigStore config;
    private VanishStateStore state;
    private VanishManager vanish;
    private IntegrationManager integration;
    private SilentContainers silentContainers;
    private ExecutorService executor;
    /**
     * True from the moment a reload is accepted until it finishes, fails or is abandoned;
     * onDisable also clears it.
     */
    private final AtomicBoolean reloading = new AtomicBoolean();
    /**
     * Holds only the settings-dependent listeners so they can be unregistered one by one;
     * SessionListener and the integration manager are not stored here and therefore survive
     * reloads.
     */
    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void onEnable() {
        try {
            config = new ConfigStore(getDataFolder().toPath(), getClassLoader());
            // The first snapshot is applied synchronously before anything reads settings; a load
            // failure throws and falls into the catch below, disabling the plugin.
            config.apply(config.loadSnapshot());
            state = new VanishStateStore(getDataFolder().toPath(), getLogger());
            // The persisted vanish state is loaded once here and handed to the manager.
            vanish = new VanishManager(this, config, state, state.load());
            // A single thread serializes config loads, and the daemon flag keeps a pending load
            // from holding the JVM open.
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Specter-config-loader");
                thread.setDaemon(true);
                return thread;
            });

            // Registered directly with the plugin rather than through the rebuildable list, so
            // reloads never remove it.
            getServer().getPluginManager().registerEvents(new SessionListener(this, vanish), this);
            registerListeners();

            SpecterCommand commandHandler = new SpecterCommand(this, vanish);
            for (String name : List.of("vanish", "specter")) {
                // A command missing from the plugin metadata makes requireNonNull throw, which the
                // catch below turns into a disable.
                PluginCommand command = Objects.requireNonNull(getCommand(name), "Missing command: " + name);
                command.setExecutor(commandHandler);
                command.setTabCompleter(commandHandler);
            }

            integration = new IntegrationManager(this, vanish);
            getServer().getPluginManager().registerEvents(integration, this);
            integration.registerHooks();
            // Players already online when the plugin enables fire no join event, so each one is
            // passed through handleJoin explicitly.
            for (Player online : getServer().getOnlinePlayers()) {
                vanish.handleJoin(online);
            }

            // The service is registered last, so other plugins can only obtain it once every
            // earlier step has succeeded.
            getServer().getServicesManager().register(SpecterAPI.class, vanish, this, ServicePriority.Normal);
            getLogger().info("Specter " + getPluginMeta().getVersion() + " by Example Dev — Disappear without a trace.");
        } catch (Exception | LinkageError exception) {
            getLogger().log(Level.SEVERE, "Specter startup failed; refusing partial activation", exception);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Throws instead of returning null when startup never completed or failed, because vanish is
     * only assigned during onEnable.
     */
    public SpecterAPI getSpecterAPI() {
        if (vanish == null) {
            throw new IllegalStateException("Specter is not enabled");
        }
        return vanish;
    }

    public String integrationStatus() {
        return integration == null ? "not initialized" : integration.getStatus();
    }

    /**
     * Reports false until the integration manager exists.
     */
    public boolean hasEssentialsMessageGuard() {
        return integration != null && integration.hasEssentialsHook();
    }

    /**
     * The old listeners are unregistered and any open silent inventories are closed before the
     * reference is dropped, so no such inventory outlives its listener. With general.enabled off
     * it returns with none of these listeners registered.
     */
    private void registerListeners() {
        for (Listener listener : listeners) {
            HandlerList.unregisterAll(listener);
        }
        listeners.clear();
        if (silentContainers != null) {
            silentContainers.closeSilentInventories();
            silentContainers = null;
        }
        if (!vanish.settings().getBoolean("general.enabled")) {
            return;
        }
        // A single CommandFilter serves all three privacy options, and it is registered if any one
        // of them is set.
        if (vanish.settings().getBoolean("privacy.guard-player-commands")
                || vanish.settings().getBoolean("privacy.filter-completions")
                || vanish.settings().getBoolean("privacy.hide-staff-commands")) {
            CommandFilter commandFilter = new CommandFilter(this, vanish);
            getServer().getPluginManager().registerEvents(commandFilter, this);
            listeners.add(commandFilter);
        }
        if (vanish.settings().getBoolean("abilities.silent-containers.enabled")) {
            silentContainers = new SilentContainers(this, vanish);
            getServer().getPluginManager().registerEvents(silentContainers, this);
            listeners.add(silentContainers);
        }
        // VanishRestrictions is always present while enabled and registers its own handlers
        // through register().
        VanishRestrictions restrictions = new VanishRestrictions(this, vanish);
        restrictions.register();
        listeners.add(restrictions);
        if (vanish.settings().getBoolean("vanish.hide-from-server-list")) {
            PingListener ping = new PingListener(vanish);
            getServer().getPluginManager().registerEvents(ping, this);
            listeners.add(ping);
        }
    }

    public void reload(CommandSender sender) {
        if (!reloading.compareAndSet(false, true)) {
            vanish.messages().send(sender, "reload-busy");
            return;
        }
        // Keeps only the player's UUID. The sender is looked up again on the server thread, so a
        // player who logs out during the load resolves to null and is not messaged; a non-player
        // sender maps to the console.
        UUID senderId = sender instanceof Player requesting ? requesting.getUniqueId() : null;
        executor.execute(() -> {
            ConfigSnapshot loaded = null;
            Exception failure = null;
            try {
                loaded = config.loadSnapshot();
            } catch (Exception exception) {
                failure = exception;
            }
            final ConfigSnapshot snapshot = loaded;
            final Exception error = failure;
            // If the plugin was disabled while loading, nothing is scheduled and the flag is
            // released here.
            if (!isEnabled()) {
                reloading.set(false);
                return;
            }
            try {
            // All application happens back on the server thread, in one task.
            getServer().getScheduler().runTask(this, () -> {
                try {
                    // Checked again because a disable can land between scheduling and execution.
                    if (!isEnabled()) {
                        return;
                    }
                    CommandSender requester = senderId == null
                            ? getServer().getConsoleSender()
                            : getServer().getPlayer(senderId);
                    // A failed load leaves the current configuration untouched; String.valueOf
                    // turns a null message into the text "null".
                    if (error != null) {
                        getLogger().warning("Reload rejected: " + error.getMessage());
                        if (requester != null) {
                            vanish.messages().send(requester, "reload-failed",
                                    Map.of("reason", String.valueOf(error.getMessage())));
                        }
                        return;
                    }
                    // Settings are applied first because registerListeners reads them; the manager
                    // reload and hook registration follow.
                    config.apply(snapshot);
                    registerListeners();
                    vanish.reload();
                    integration.registerHooks();
                    if (requester != null) {
                        vanish.messages().send(requester, "reload-ok");
                    }
                } finally {
                    reloading.set(false);
                }
            });
            } catch (IllegalPluginAccessException exception) {
                reloading.set(false);
            }
        });
    }

    @Override
    public void onDisable() {
        // shutdownNow interrupts a load that is still in progress.
        if (executor != null) executor.shutdownNow();
        if (integration != null) runGuarded("integration shutdown", integration::close);
        if (silentContainers != null) runGuarded("container shutdown", silentContainers::closeSilentInventories);
        // The vanish manager shuts down before the state store is closed, so the state is flushed
        // last.
        if (vanish != null) runGuarded("vanish shutdown", vanish::shutdown);
        if (state != null) runGuarded("state flush", state::close);
        getServer().getScheduler().cancelTasks(this);
        getServer().getServicesManager().unregisterAll(this);
        HandlerList.unregisterAll(this);
        listeners.clear();
        reloading.set(false);
    }

    /**
     * Only RuntimeException is caught and logged; Errors still propagate.
     */
    private void runGuarded(String operation, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Failure during " + operation, exception);
        }
    }
}
