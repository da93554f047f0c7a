/*
 * Stand-in for Bukkit's Plugin: what the server and other plug-ins see of a loaded plug-in.
 */
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Server getServer();

    Logger getLogger();
}
