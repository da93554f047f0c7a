/*
 * Stand-in for Bukkit's ShulkerBox: a container of any of the shulker box colours.
 */
package org.bukkit.block;

import org.bukkit.Material;

public class ShulkerBox extends Container {
    public ShulkerBox(Material type) {
        super(type, null);
    }
}
