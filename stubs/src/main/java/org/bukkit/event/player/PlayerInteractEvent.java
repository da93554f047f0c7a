/*
 * Stand-in for Bukkit's PlayerInteractEvent: a player using a block or stepping on one; it counts as
 * cancelled while the use of the block is denied.
 */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Action action;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Result useBlock;
    private Result useItem;

    public PlayerInteractEvent(Player player, Action action, Block clickedBlock, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        // Both results always start at DEFAULT here, while Bukkit starts the block result at DENY
        // when there is no block and at ALLOW otherwise.
        this.useBlock = Result.DEFAULT;
        this.useItem = Result.DEFAULT;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clickedBlock; }
    public EquipmentSlot getHand() { return hand; }
    public void setUseInteractedBlock(Result result) { useBlock = result; }
    public void setUseItemInHand(Result result) { useItem = result; }
    @Override public boolean isCancelled() { return useBlock == Result.DENY; }
    /**
     * Uncancelling resets both results to DEFAULT, while Bukkit keeps a result that is already
     * ALLOW.
     */
    @Override public void setCancelled(boolean cancel) { setUseInteractedBlock(cancel ? Result.DENY : Result.DEFAULT); setUseItemInHand(cancel ? Result.DENY : Result.DEFAULT); }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
