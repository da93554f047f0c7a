/*
 * Stand-in for Bukkit's CommandSender: a player or the console, an Adventure audience with
 * permissions.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    String getName();

    Server getServer();
}
