/*
 * Stand-in for Bukkit's Permissible: something with an op flag and permissions.
 */
package org.bukkit.permissions;

public interface Permissible {
    boolean isOp();

    boolean hasPermission(String name);
}
