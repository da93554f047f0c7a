/*
 * Stand-in for Bukkit's Entity: anything in the world with a UUID and a name. A plain entity (an
 * armour stand, an item) is an instance of this class; it holds no permissions and hears nothing.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Entity implements CommandSender {
    protected final Server server;
    private final String name;
    private final UUID uuid;

    public Entity(Server server, String name) {
        this(server, name, UUID.randomUUID());
    }

    protected Entity(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOp() { return false; }
    @Override public boolean hasPermission(String name) { return false; }
    @Override public String toString() { return name; }
}
