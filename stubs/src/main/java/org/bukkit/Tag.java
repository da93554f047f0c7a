/*
 * Stand-in for Bukkit's Tag: a named group of materials.
 */
package org.bukkit;

public interface Tag<T> {
    Tag<Material> PRESSURE_PLATES = material -> material.name().endsWith("_PRESSURE_PLATE");

    boolean isTagged(T item);
}
