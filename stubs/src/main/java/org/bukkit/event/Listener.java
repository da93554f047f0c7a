/*
 * Stand-in for Bukkit's Listener: marks a class whose @EventHandler methods registerEvents finds.
 */
package org.bukkit.event;

public interface Listener {
}
