/*
 * Lets vanished players with the silent permission look inside chests, barrels, shulker boxes and
 * ender chests without opening the real block. The real interaction is denied and a new inventory
 * is filled with cloned contents instead. A DecoyHolder marks that inventory, and the click,
 * creative and drag handlers cancel every action while one is the top inventory.
 * closeSilentInventories closes any still open.
 */
package com.priralix.specter.listener;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.Lootable;
import org.bukkit.plugin.java.JavaPlugin;

import com.priralix.specter.state.VanishManager;
import com.priralix.specter.state.VisibilityManager;

public final class SilentContainers implements Listener {
    private final JavaPlugin plugin;
    private final VanishManager vanish;

    public SilentContainers(JavaPlugin plugin, VanishManager vanish) {
        this.plugin = plugin;
        this.vanish = vanish;
    }

    /**
     * Runs at HIGH, before handlers registered at HIGHEST, and skips events already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void interact(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!vanish.isVanished(player.getUniqueId())
                || !VisibilityManager.hasPermissionOrOp(player, "specter.silent")
                || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getClickedBlock() == null) return;

        // Each container type maps to its own ability key. The shulker-box test uses the block
        // state so it matches every colour.
        Material type = event.getClickedBlock().getType();
        BlockState state = event.getClickedBlock().getState();
        String ability;
        if (type == Material.CHEST) ability = "chests";
        else if (type == Material.TRAPPED_CHEST) ability = "trapped-chests";
        else if (type == Material.BARREL) ability = "barrels";
        else if (state instanceof ShulkerBox) ability = "shulker-boxes";
        else if (type == Material.ENDER_CHEST) ability = "ender-chests";
        else return;

        // Denied before the hand check, because a right-click fires once per hand and both must be
        // stopped; only the main-hand event goes on to open the copy.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        if (event.getHand() != EquipmentSlot.HAND) return;

        // Refused when the ability key is off or the container still holds an unrolled loot table.
        if (!vanish.settings().isEnabled("abilities.silent-containers." + ability)
                || (state instanceof Lootable lootable && lootable.getLootTable() != null)) {
            vanish.messages().send(player, "container-unavailable");
            return;
        }

        Inventory source;
        // The ender chest shows the clicking player's own ender inventory. A chest shows
        // getBlockInventory, which is only the clicked half of a double chest.
        if (type == Material.ENDER_CHEST) source = player.getEnderChest();
        else if (state instanceof Chest chest) source = chest.getBlockInventory();
        else if (state instanceof Container container) source = container.getInventory();
        else {
            vanish.messages().send(player, "container-unavailable");
            return;
        }

        // Open a read-only copy of the contents instead of the real container
        DecoyHolder holder = new DecoyHolder();
        Inventory decoy = plugin.getServer().createInventory(holder, source.getSize(),
                vanish.messages().component("container-title", Map.of("target", type.name())));
        holder.inventory = decoy;
        ItemStack[] contents = source.getContents();
        // Items are cloned, so nothing done to the copy reaches the source container. Null slots
        // stay empty.
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) decoy.setItem(i, contents[i].clone());
        player.openInventory(decoy);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) {
        // Not ignoring cancelled events, it cancels every click while a decoy is on top, including
        // clicks in the player's own inventory.
        if (event.getView().getTopInventory().getHolder() instanceof DecoyHolder) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void creative(InventoryCreativeEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof DecoyHolder) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof DecoyHolder) event.setCancelled(true);
    }

    /**
     * Closes every decoy still open across online players; players viewing anything else are left
     * alone.
     */
    public void closeSilentInventories() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Inventory topInventory = player.getOpenInventory().getTopInventory();
            if (topInventory != null && topInventory.getHolder() instanceof DecoyHolder) player.closeInventory();
        }
    }

    /**
     * Marks decoy inventories. The three inventory handlers and closeSilentInventories identify a
     * decoy by this holder type alone.
     */
    public static final class DecoyHolder implements InventoryHolder {
        private Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
    }
}
