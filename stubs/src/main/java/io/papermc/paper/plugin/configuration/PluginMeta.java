/*
 * Stand-in for Paper's PluginMeta: the parsed plugin.yml (name, main class, version, hard and
 * soft dependencies, commands with aliases and permissions, permission nodes with defaults).
 */
package io.papermc.paper.plugin.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public class PluginMeta {
    private final Map<String, Object> values;

    public PluginMeta(URL descriptor) throws IOException {
        try (InputStream in = descriptor.openStream()) {
            this.values = new Yaml().load(in);
        }
    }

    public String getName() { return (String) values.get("name"); }
    public String getMainClass() { return (String) values.get("main"); }
    public String getVersion() { return String.valueOf(values.get("version")); }

    @SuppressWarnings("unchecked")
    public List<String> getPluginDependencies() {
        return (List<String>) values.getOrDefault("depend", List.of());
    }

    @SuppressWarnings("unchecked")
    public List<String> getPluginSoftDependencies() {
        return (List<String>) values.getOrDefault("softdepend", List.of());
    }

    /** Each command name with its plugin.yml section (aliases, permission). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) values.getOrDefault("commands", Map.of());
    }

    @SuppressWarnings("unchecked")
    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        ((Map<String, Map<String, Object>>) values.getOrDefault("permissions", Map.of())).forEach((node, section) -> {
            Object value = section == null ? null : section.get("default");
            // YAML reads "default: true" as a boolean and "default: op" as text; both name a default.
            PermissionDefault fallback = value == null ? PermissionDefault.OP
                    : PermissionDefault.valueOf(String.valueOf(value).toUpperCase(Locale.ROOT).replace('-', '_'));
            permissions.add(new Permission(node, fallback));
        });
        return permissions;
    }
}
