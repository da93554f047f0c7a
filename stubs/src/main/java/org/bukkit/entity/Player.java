/*
 * Stand-in for Bukkit's Player: an online player of the stand-in server. Its op flag and set
 * permissions live in the server, so they outlast a reconnect; an unset node reads the registered
 * permission's default, else op-only. Everything the player would notice (messages, action and
 * boss bars, who they see, flight, game mode, sleep, effects, metadata, inventories) is printed
 * with their name.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends Entity implements OfflinePlayer, ProjectileSource, InventoryHolder {
    private final Map<UUID, Set<Plugin>> hiddenPlayers = new HashMap<>();
    private final Set<BossBar> bossBars = new HashSet<>();
    private final Map<String, FixedMetadataValue> metadata = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final Inventory inventory = new Inventory(this, 36, Component.text("Inventory"));
    private final Inventory enderChest = new Inventory(this, 27, Component.text("Ender Chest"));
    private final InventoryView ownView = new InventoryView(new Inventory(this, 5, Component.text("Crafting")));
    private InventoryView openView = ownView;
    private Component displayName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight, flying, sleepingIgnored;
    private int foodLevel = 20;
    private List<String> sentCommands = List.of();

    public Player(Server server, String name) {
        super(server, name, Server.offlineUuid(name));
        this.displayName = Component.text(name);
    }

    private void tell(String text) { server.print("[" + getName() + "] " + text); }
    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    @Override public boolean isOp() { return server.isOperator(getUniqueId()); }

    @Override
    public boolean hasPermission(String name) {
        Boolean set = server.getPermissionsOf(getUniqueId()).get(name);
        if (set != null) return set;
        Permission registered = server.getPluginManager().getPermission(name);
        return registered == null ? isOp() : registered.getDefault().getValue(isOp());
    }

    public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name == null ? Component.text(getName()) : name; }

    @Override public void sendMessage(Component message) { tell(plain(message)); }
    @Override public void sendActionBar(Component message) { tell("action bar: " + plain(message)); }
    @Override public void showBossBar(BossBar bar) { if (bossBars.add(bar)) tell("boss bar shown: " + plain(bar.name())); }
    @Override public void hideBossBar(BossBar bar) { if (bossBars.remove(bar)) tell("boss bar hidden"); }

    public void hidePlayer(Plugin plugin, Player other) {
        // Bukkit ignores a player hiding themselves; this stub records it, so canSee on oneself
        // then returns false.
        if (hiddenPlayers.computeIfAbsent(other.getUniqueId(), id -> new HashSet<>()).add(plugin)
                && hiddenPlayers.get(other.getUniqueId()).size() == 1) tell("no longer sees " + other.getName());
    }

    public void showPlayer(Plugin plugin, Player other) {
        Set<Plugin> hiders = hiddenPlayers.get(other.getUniqueId());
        if (hiders == null || !hiders.remove(plugin) || !hiders.isEmpty()) return;
        hiddenPlayers.remove(other.getUniqueId());
        tell("sees " + other.getName() + " again");
    }

    public boolean canSee(Player other) { return !hiddenPlayers.containsKey(other.getUniqueId()); }

    public void updateCommands() { sentCommands = server.sendCommands(this); }
    public List<String> getSentCommands() { return sentCommands; }

    /**
     * Bukkit keeps one value per key and plug-in; this stub keeps one per key, so another
     * plug-in's value replaces it.
     */
    public void setMetadata(String key, FixedMetadataValue value) {
        if (!value.equals(metadata.put(key, value))) tell("metadata " + key + "=" + value.value());
    }

    public void removeMetadata(String key, Plugin plugin) {
        FixedMetadataValue value = metadata.get(key);
        if (value != null && value.owningPlugin() == plugin && metadata.remove(key) != null) tell("metadata " + key + " removed");
    }


    /**
     * Bukkit returns only entities within the x, y and z distances of the player; this stub
     * ignores them and returns every other entity and online player.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>(server.getEntities());
        nearby.addAll(server.getOnlinePlayers());
        nearby.remove(this);
        return nearby;
    }

    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean flight) {
        if (allowFlight != flight) tell(flight ? "may fly" : "may no longer fly");
        allowFlight = flight;
        if (!flight) flying = false;
    }

    public boolean isFlying() { return flying; }
    /**
     * Bukkit throws IllegalArgumentException when flying is turned on while getAllowFlight is
     * false; this stub just sets it.
     */
    public void setFlying(boolean value) {
        if (flying != value) tell(value ? "is flying" : "stops flying");
        flying = value;
    }

    public GameMode getGameMode() { return gameMode; }

    /** As on the server, creative and spectator allow flight, and the other two take it away. */
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        gameMode = mode;
        tell("game mode " + mode);
        setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
    }

    public boolean isSleepingIgnored() { return sleepingIgnored; }
    public void setSleepingIgnored(boolean ignored) {
        if (sleepingIgnored != ignored) tell(ignored ? "is ignored for sleeping" : "counts for sleeping again");
        sleepingIgnored = ignored;
    }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    public boolean addPotionEffect(PotionEffect effect) {
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, effect.type());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        effects.put(effect.type(), effect);
        tell("gains " + effect.type().name() + (effect.duration() < 0 ? " (infinite)" : " for " + effect.duration() + " ticks"));
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        if (!effects.containsKey(type)) return;
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        effects.remove(type);
        tell("loses " + type.name());
    }

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }

    @Override public Inventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public InventoryView getOpenInventory() { return openView; }

    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top);
        tell("opens " + top);
        return openView;
    }

    public void closeInventory() {
        if (openView == ownView) return;
        tell("closes " + openView.getTopInventory());
        openView = ownView;
    }
}
