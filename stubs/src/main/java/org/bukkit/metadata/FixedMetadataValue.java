/*
 * Stand-in for Bukkit's FixedMetadataValue: a value a plug-in attaches to a player under a key.
 */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public record FixedMetadataValue(Plugin owningPlugin, Object value) {
}
