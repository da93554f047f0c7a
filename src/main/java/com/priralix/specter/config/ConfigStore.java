/*
 * Loads config.yml and messages.yml from the data folder, writing the jar's copies there first when
 * they are missing, and checks them against those copies: every key the jar's file holds must be
 * present with a value of the same kind, and Settings checks the numbers and the indicator mode. A
 * broken file throws with the file, the key and what it must be, and the snapshot in use stays until
 * apply publishes a new one. The static helpers read a YAML file, check a whole number and replace a
 * file whole, for VanishStateStore too.
 */
package com.priralix.specter.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigStore {
    private final Path dataFolder;
    private final ClassLoader loader;
    private volatile ConfigSnapshot current;

    public ConfigStore(Path dataFolder, ClassLoader loader) {
        this.dataFolder = dataFolder;
        this.loader = loader;
    }

    /** Reads both files without touching the snapshot in use; safe off the server thread. */
    public ConfigSnapshot loadSnapshot() throws IOException, InvalidConfigurationException {
        YamlConfiguration settings = load("config.yml");
        YamlConfiguration messages = load("messages.yml");
        try {
            return new ConfigSnapshot(new Settings(settings), new Messages(messages));
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("config.yml: " + invalid.getMessage(), invalid);
        }
    }

    private YamlConfiguration load(String name) throws IOException, InvalidConfigurationException {
        String bundled;
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) throw new IOException(name + " is missing from the plugin jar");
            bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path file = dataFolder.resolve(name);
        if (!Files.exists(file)) {
            Files.createDirectories(dataFolder);
            writeText(file, bundled);
        }
        YamlConfiguration defaults = new YamlConfiguration();
        defaults.loadFromString(bundled);
        YamlConfiguration yaml;
        try {
            yaml = loadYaml(file);
        } catch (InvalidConfigurationException invalid) {
            throw new InvalidConfigurationException(name + ": " + invalid.getMessage(), invalid);
        }
        for (String key : defaults.getKeys(true)) {
            // The command rules are a map of the admin's own; only the section itself must be there.
            if (key.startsWith("privacy.command-rules.")) continue;
            String expected = kind(defaults.get(key));
            if (!expected.equals(kind(yaml.get(key)))) throw new IllegalArgumentException(name + ": " + key + " must be " + expected);
        }
        return yaml;
    }

    private static String kind(Object value) {
        if (value instanceof Map<?, ?>) return "a section";
        if (value instanceof Boolean) return "true or false";
        if (value instanceof Number) return "a number";
        if (value instanceof List<?>) return "a list";
        return value == null ? "missing" : "text";
    }

    public void apply(ConfigSnapshot snapshot) {
        current = Objects.requireNonNull(snapshot);
    }

    public ConfigSnapshot current() {
        return current;
    }

    public static YamlConfiguration loadYaml(Path path) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(Files.readString(path));
        return yaml;
    }

    public static int requireInt(YamlConfiguration yaml, String key, int min, int max) {
        if (!(yaml.get(key) instanceof Integer value) || value < min || value > max) {
            throw new IllegalArgumentException(key + " must be a whole number from " + min + " to " + max);
        }
        return value;
    }

    /** Writes a sibling temporary file and moves it over the target, so a crash never leaves half a file. */
    public static void writeText(Path path, String text) throws IOException {
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, text);
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public record ConfigSnapshot(Settings settings, Messages messages) { }
}
