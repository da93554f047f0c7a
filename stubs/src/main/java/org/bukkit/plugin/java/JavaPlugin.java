/*
 * Stand-in for Bukkit's JavaPlugin: the base of a plug-in's main class. PluginManager.loadPlugin
 * hands it the server, its plugin.yml, its data folder plugins/<name>/ and its class loader;
 * setEnabled runs onEnable and onDisable.
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Called once by the stand-in loader before the plug-in is enabled. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, PluginMeta meta, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = server.createLogger(meta.getName());
        meta.getCommands().forEach((name, section) -> {
            Map<String, Object> values = section == null ? Map.of() : section;
            Object aliases = values.getOrDefault("aliases", List.of());
            commands.put(name, new PluginCommand(name, aliases instanceof List<?> list ? (List<String>) list : List.of(aliases.toString()),
                    (String) values.get("permission"), this));
        });
    }

    public void onEnable() { }
    public void onDisable() { }

    @Override public final Server getServer() { return server; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final String getName() { return meta.getName(); }
    @Override public final boolean isEnabled() { return enabled; }
    public final PluginMeta getPluginMeta() { return meta; }
    public final File getDataFolder() { return dataFolder; }
    public final ClassLoader getClassLoader() { return classLoader; }
    /**
     * Looks only in this plug-in's own plugin.yml commands, by exact name; Bukkit's getCommand
     * lowercases the name and asks the server's command map, also trying the name prefixed with
     * the plug-in's name.
     */
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public final Collection<PluginCommand> getCommands() { return commands.values(); }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }
}
