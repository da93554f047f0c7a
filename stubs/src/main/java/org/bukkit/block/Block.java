/*
 * Stand-in for Bukkit's Block: a block of the stand-in world with its state.
 */
package org.bukkit.block;

import org.bukkit.Material;

public record Block(BlockState state) {
    public Material getType() { return state.getType(); }
    public BlockState getState() { return state; }
}
