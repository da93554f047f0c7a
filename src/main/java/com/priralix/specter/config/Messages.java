/*
 * The texts of one messages.yml, MiniMessage with <player>-style placeholders whose values are
 * inserted as plain text, never parsed. send delivers one to a sender, component builds it, and
 * text gives its plain text for use inside another message.
 */
package com.priralix.specter.config;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public final class Messages {
    private final Map<String, String> templates = new HashMap<>();

    Messages(YamlConfiguration yaml) {
        for (String key : yaml.getKeys(true)) {
            if (yaml.get(key) instanceof String template) templates.put(key, template);
        }
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(component(key, placeholders));
    }

    public String text(String key) {
        return PlainTextComponentSerializer.plainText().serialize(component(key));
    }

    public Component component(String key) {
        return component(key, Map.of());
    }

    public Component component(String key, Map<String, String> placeholders) {
        TagResolver resolver = TagResolver.resolver(placeholders.entrySet().stream()
                .map(placeholder -> Placeholder.unparsed(placeholder.getKey(), placeholder.getValue())).toList());
        return MiniMessage.miniMessage().deserialize(templates.getOrDefault(key, key), resolver);
    }
}
