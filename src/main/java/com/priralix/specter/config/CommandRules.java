/*
 * The privacy guard's command rules from config.yml: ruleMap maps rule words ("msg", "mail send")
 * to the index of the player argument, the command itself being 0; targetCommands names the rules
 * whose target must see the sender too; hiddenCommands answer the online list, restrictedCommands
 * are refused, and replyCommands go to the recorded partner, for players who can't see every level.
 */
package com.priralix.specter.config;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

public record CommandRules(Map<String, Integer> ruleMap, Set<String> restrictedCommands, Set<String> hiddenCommands,
                           Set<String> replyCommands, Set<String> targetCommands) {

    static CommandRules from(YamlConfiguration yaml) {
        Map<String, Integer> rules = new HashMap<>();
        ((Map<?, ?>) yaml.get("privacy.command-rules")).forEach((words, index) -> {
            if (!(index instanceof Integer position) || position < 1) {
                throw new IllegalArgumentException("privacy.command-rules." + words + " must be a whole number from 1");
            }
            rules.put(String.valueOf(words).toLowerCase(Locale.ROOT), position);
        });
        return new CommandRules(Map.copyOf(rules), list(yaml, "restricted-commands"), list(yaml, "hidden-commands"),
                list(yaml, "reply-commands"), list(yaml, "target-commands"));
    }

    private static Set<String> list(YamlConfiguration yaml, String key) {
        return Settings.lowerCase((List<?>) yaml.get("privacy." + key));
    }
}
