/*
 * The checked values of one config.yml: switches read by their dotted key, the layered-visibility
 * levels, the indicator's mode and interval, the state store's save timing in ticks, the command
 * rules of the privacy guard and the lower-case labels of the command blocklist.
 */
package com.priralix.specter.config;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;

public final class Settings {
    /**
     * The whole parsed file is kept so getBoolean can read any switch by its dotted key without a
     * field for each switch.
     */
    private final YamlConfiguration yaml;
    private final int maxLevel;
    private final String indicatorMode;
    private final int indicatorIntervalTicks;
    private final int saveDelayTicks;
    private final int saveIntervalTicks;
    private final CommandRules commandRules;
    private final Set<String> commandBlocklist;

    /**
     * Each check throws IllegalArgumentException naming the key and its allowed range, and
     * ConfigStore prefixes that with config.yml, so one bad value rejects the whole snapshot and
     * the one in use stays.
     */
    Settings(YamlConfiguration yaml) {
        this.yaml = yaml;
        this.maxLevel = ConfigStore.requireInt(yaml, "permissions.max-level", 1, 100);
        // String.valueOf turns a missing key into "null", which the check below refuses;
        // upper-casing lets "actionbar" pass as ACTIONBAR.
        this.indicatorMode = String.valueOf(yaml.get("indicator.mode")).toUpperCase(Locale.ROOT);
        if (!indicatorMode.equals("ACTIONBAR") && !indicatorMode.equals("BOSSBAR")) {
            throw new IllegalArgumentException("indicator.mode must be ACTIONBAR or BOSSBAR");
        }
        this.indicatorIntervalTicks = ConfigStore.requireInt(yaml, "indicator.interval-ticks", 1, 72000);
        // Both save timings accept zero, while the indicator interval above must be at least 1
        // tick.
        this.saveDelayTicks = ConfigStore.requireInt(yaml, "storage.save-delay-ticks", 0, 72000);
        this.saveIntervalTicks = ConfigStore.requireInt(yaml, "storage.save-interval-ticks", 0, 72000);
        this.commandRules = CommandRules.from(yaml);
        // The cast holds because ConfigStore has already required this key to be a list, as in the
        // jar's copy.
        this.commandBlocklist = lowerCase((List<?>) yaml.get("restrictions.command-blocklist"));
    }

    /**
     * String.valueOf keeps nulls out of the set, and duplicates collapse, so ["Me", "me"] gives
     * {"me"}.
     */
    static Set<String> lowerCase(List<?> values) {
        return values.stream().map(value -> String.valueOf(value).toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Only a real boolean true counts; a missing key or the text "true" gives false.
     */
    public boolean getBoolean(String key) { return Boolean.TRUE.equals(yaml.get(key)); }
    public boolean isEnabled(String key) { return getBoolean(key); }
    public int getMaxLevel() { return maxLevel; }
    public int permissionLevels() { return getMaxLevel(); }
    public String indicatorMode() { return indicatorMode; }
    public int indicatorIntervalTicks() { return indicatorIntervalTicks; }
    public int saveDelayTicks() { return saveDelayTicks; }
    public int saveIntervalTicks() { return saveIntervalTicks; }
    public CommandRules commandRules() { return commandRules; }
    public Set<String> commandBlocklist() { return commandBlocklist; }
}
