/*
 * Stand-in for Bukkit's BlockState: the state of a block that holds no inventory (an ender chest,
 * a crafting table).
 */
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Material type;

    public BlockState(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }
}
