/*
 * Enforces the configured restrictions on vanished players by cancelling or altering Paper game
 * events. register registers each handler only when its restrictions key is enabled at
 * the time it runs. A few handlers are always registered: attacks, projectile hits and
 * right-clicks on a vanished player are blocked unless the acting player can see that target. Most
 * checks go through lacksBypass, where a vanished player escapes a restriction by holding its
 * bypass permission. Checks through isAffected instead exempt only operators.
 */
package com.priralix.specter.listener;

import com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent;

import io.papermc.paper.event.entity.EntityCollideWithEntityEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.GenericGameEvent;
import org.bukkit.plugin.java.JavaPlugin;

import com.priralix.specter.config.Settings;
import com.priralix.specter.state.VanishManager;
import com.priralix.specter.state.VisibilityManager;

public final class VanishRestrictions implements Listener {
    private final JavaPlugin plugin;
    private final VanishManager vanish;
    private final Settings settings;

    /**
     * Settings are taken from the vanish manager once, so every key read here comes from that same
     * Settings instance.
     */
    public VanishRestrictions(JavaPlugin plugin, VanishManager vanish) {
        this.plugin = plugin;
        this.vanish = vanish;
        this.settings = vanish.settings();
    }

    /**
     * Keys are prefixed with "restrictions.", so "prevent-chat" reads "restrictions.prevent-chat".
     */
    private boolean isRestricted(String key) {
        return settings.isEnabled("restrictions." + key);
    }

    /**
     * Non-players and null entities give false, since instanceof fails on both.
     */
    private boolean isVanishedPlayer(Entity entity) {
        return entity instanceof Player player && vanish.isVanished(player.getUniqueId());
    }

    /**
     * A player who is not vanished never lacks a bypass, so handlers built on this leave visible
     * players alone.
     */
    private boolean lacksBypass(Player player, String bypassPermission) {
        return vanish.isVanished(player.getUniqueId()) && !VisibilityManager.hasPermissionOrOp(player, bypassPermission);
    }

    /**
     * Unlike lacksBypass, no permission is consulted; being an operator is the only exemption.
     */
    private boolean isAffected(Entity entity) {
        return isVanishedPlayer(entity) && !entity.isOp();
    }

    /**
     * Registers a priority-HIGHEST event handler that skips cancelled events.
     */
    private <T extends Event> void registerHandler(Class<T> eventClass, Consumer<T> handler) {
        // All handlers share HIGHEST priority and ignoreCancelled true, so events already
        // cancelled by others never reach them. The executor receives a raw Event, so isInstance
        // guards the cast and skips any event that is not of the requested class.
        plugin.getServer().getPluginManager().registerEvent(eventClass, this, EventPriority.HIGHEST, (listener, rawEvent) -> {
            if (eventClass.isInstance(rawEvent)) {
                handler.accept(eventClass.cast(rawEvent));
            }
        }, plugin, true);
    }

    /**
     * Must run once after construction; each call registers the handlers again. Restriction keys
     * tested outside a handler only decide whether it exists, while keys tested inside are read on
     * every event.
     */
    public void register() {

        if (isRestricted("prevent-block-break")) {
            registerHandler(BlockBreakEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.bypass.break")) event.setCancelled(true);
            });
        }
        if (isRestricted("prevent-block-place")) {
            registerHandler(BlockPlaceEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.bypass.place")) event.setCancelled(true);
            });
        }
        // Filling a bucket removes a fluid block, so it uses the same key and permission as
        // breaking.
        if (isRestricted("prevent-block-break")) {
            registerHandler(PlayerBucketFillEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.bypass.break")) event.setCancelled(true);
            });
        }
        // Emptying a bucket places a fluid, so it follows the place restriction.
        if (isRestricted("prevent-block-place")) {
            registerHandler(PlayerBucketEmptyEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.bypass.place")) event.setCancelled(true);
            });
        }
        if (isRestricted("prevent-item-drop")) {
            registerHandler(PlayerDropItemEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.bypass.drop")) event.setCancelled(true);
            });
        }
        // Both the generic entity pickup and Paper's player-specific attempt event are cancelled,
        // and the entity variant first filters out non-player pickers.
        if (isRestricted("prevent-item-pickup")) {
            registerHandler(EntityPickupItemEvent.class, event -> {
                if (event.getEntity() instanceof Player p && lacksBypass(p, "specter.bypass.pickup")) event.setCancelled(true);
            });
            registerHandler(PlayerAttemptPickupItemEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.bypass.pickup")) event.setCancelled(true);
            });
        }
        if (isRestricted("prevent-experience-pickup")) {
            registerHandler(PlayerPickupExperienceEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.bypass.pickup")) event.setCancelled(true);
            });
        }
        // Only drops in food are cancelled. Going from 20 to 19 is blocked, while eating from 19
        // to 20 still goes through. Hunger shares the damage bypass permission.
        if (isRestricted("prevent-hunger-loss")) {
            registerHandler(FoodLevelChangeEvent.class, event -> {
                if (event.getEntity() instanceof Player p
                        && lacksBypass(p, "specter.bypass.damage")
                        && event.getFoodLevel() < p.getFoodLevel()) {
                    event.setCancelled(true);
                }
            });
        }
        if (isRestricted("prevent-mob-targeting")) {
            registerHandler(EntityTargetLivingEntityEvent.class, event -> {
                // getTarget may be null when a mob drops its target, and isAffected returns false
                // for it.
                if (isAffected(event.getTarget())) event.setCancelled(true);
            });
        }
        // One handler serves five keys; registering it when any of them is on lets the per-cause
        // switch decide.
        if (isRestricted("prevent-environmental-damage")
                || isRestricted("prevent-fire-damage")
                || isRestricted("prevent-fall-damage")
                || isRestricted("prevent-drowning")
                || isRestricted("prevent-freezing")) {
            registerHandler(EntityDamageEvent.class, event -> {
                if (!(event.getEntity() instanceof Player p) || !lacksBypass(p, "specter.bypass.damage")) return;
                // Maps the cause to its own key. With only prevent-fall-damage on, FALL is
                // cancelled while LAVA passes; prevent-environmental-damage cancels every cause.
                boolean granular = switch (event.getCause()) {
                    case FIRE, FIRE_TICK, LAVA, HOT_FLOOR -> isRestricted("prevent-fire-damage");
                    case FALL -> isRestricted("prevent-fall-damage");
                    case DROWNING -> isRestricted("prevent-drowning");
                    case FREEZE -> isRestricted("prevent-freezing");
                    default -> false;
                };
                if (isRestricted("prevent-environmental-damage") || granular) event.setCancelled(true);
            });
        }
        // Cancelling ignition stops a vanished player from visibly burning, alongside the
        // fire-cause damage cancels above.
        if (isRestricted("prevent-fire-damage")) {
            registerHandler(EntityCombustEvent.class, event -> {
                if (event.getEntity() instanceof Player p && lacksBypass(p, "specter.bypass.damage")) event.setCancelled(true);
            });
        }
        // Damage is checked on two events: the damage event covers melee and projectiles through
        // getAttackingPlayer, and Paper's pre-attack event stops the swing earlier.
        if (isRestricted("prevent-player-damage") || isRestricted("prevent-mob-damage")) {
            registerHandler(EntityDamageByEntityEvent.class, event -> {
                Player attacker = getAttackingPlayer(event.getDamager());
                // A null attacker, such as damage from a non-player source, never cancels here.
                if (attacker != null
                        && lacksBypass(attacker, "specter.bypass.attack")
                        && isDamageBlocked(event.getEntity())) {
                    event.setCancelled(true);
                }
            });
            registerHandler(PrePlayerAttackEntityEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.bypass.attack")
                        && isDamageBlocked(event.getAttacked())) {
                    event.setCancelled(true);
                }
            });
        }
        // Always registered: a player who cannot see a vanished target cannot attack it, whatever
        // the restrictions say.
        registerHandler(PrePlayerAttackEntityEvent.class, event -> {
            if (event.getAttacked() instanceof Player target && vanish.isVanished(target.getUniqueId())
                    && !vanish.canSee(event.getPlayer(), target)) {
                event.setCancelled(true);
            }
        });
        registerHandler(ProjectileHitEvent.class, event -> {
            if (event.getHitEntity() instanceof Player target && vanish.isVanished(target.getUniqueId())) {
                // Cancelled unless the shooter is a player who can see the target, so hits from
                // mobs, dispensers or unseeing players all pass through the vanished player.
                if (!(event.getEntity().getShooter() instanceof Player shooter && vanish.canSee(shooter, target))) {
                    event.setCancelled(true);
                }
            }
        });
        if (isRestricted("prevent-projectile-launch")) {
            registerHandler(ProjectileLaunchEvent.class, event -> {
                if (event.getEntity().getShooter() instanceof Player p
                        && lacksBypass(p, "specter.bypass.projectile")) {
                    event.setCancelled(true);
                }
            });
        }
        // These three handlers check the "specter.interact" permission rather than a
        // "specter.bypass." one.
        if (isRestricted("prevent-entity-interact")) {
            registerHandler(PlayerInteractEntityEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.interact")) event.setCancelled(true);
            });
            registerHandler(PlayerInteractAtEntityEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.interact")) event.setCancelled(true);
            });
            registerHandler(PlayerArmorStandManipulateEvent.class, event -> {
                if (lacksBypass(event.getPlayer(), "specter.interact")) event.setCancelled(true);
            });
        }
        // Always registered, mirroring the attack rule: right-clicking a vanished player you
        // cannot see does nothing.
        registerHandler(PlayerInteractEntityEvent.class, event -> {
            if (event.getRightClicked() instanceof Player target && vanish.isVanished(target.getUniqueId())
                    && !vanish.canSee(event.getPlayer(), target)) {
                event.setCancelled(true);
            }
        });
        registerHandler(PlayerInteractAtEntityEvent.class, event -> {
            if (event.getRightClicked() instanceof Player target && vanish.isVanished(target.getUniqueId())
                    && !vanish.canSee(event.getPlayer(), target)) {
                event.setCancelled(true);
            }
        });
        if (isRestricted("prevent-block-interact") || isRestricted("prevent-pressure-plates") || isRestricted("prevent-tripwire")) {
            registerHandler(PlayerInteractEvent.class, event -> {
                if (!isAffected(event.getPlayer())) return;
                // Physical actions are stepping on plates or tripwire. They return early so
                // prevent-block-interact never applies to them. Stepping on a pressure plate is
                // cancelled only when prevent-pressure-plates is on.
                if (event.getAction() == Action.PHYSICAL && event.getClickedBlock() != null) {
                    if ((isRestricted("prevent-pressure-plates") && Tag.PRESSURE_PLATES.isTagged(event.getClickedBlock().getType()))
                            || (isRestricted("prevent-tripwire") && event.getClickedBlock().getType() == Material.TRIPWIRE)) {
                        event.setCancelled(true);
                    }
                    return;
                }
                // isAffected already confirmed the player is vanished, so only the permission is
                // checked here.
                if (isRestricted("prevent-block-interact")
                        && !VisibilityManager.hasPermissionOrOp(event.getPlayer(), "specter.interact")) {
                    // Denies both block use and item use instead of cancelling the whole event.
                    event.setUseInteractedBlock(Event.Result.DENY);
                    event.setUseItemInHand(Event.Result.DENY);
                }
            });
        }
        if (isRestricted("prevent-sleep")) {
            registerHandler(PlayerBedEnterEvent.class, event -> {
                if (isAffected(event.getPlayer())) event.setCancelled(true);
            });
        }
        if (isRestricted("prevent-vibrations")) {
            registerHandler(GenericGameEvent.class, event -> {
                // Uses the manager's snapshot set of players whose vibrations are suppressed, not
                // the vanished state itself, and matches only player sources.
                if (event.getEntity() instanceof Player && vanish.snapshot().suppressedVibrations().contains(event.getEntity().getUniqueId())) {
                    event.setCancelled(true);
                }
            });
        }
        if (isRestricted("prevent-collision")) {
            registerHandler(EntityCollideWithEntityEvent.class, event -> {
                // Cancelled if any colliding entity is an affected vanished player; the first
                // match is enough.
                for (Entity entity : event.getEntities()) {
                    if (isAffected(entity)) {
                        event.setCancelled(true);
                        return;
                    }
                }
            });
        }
        if (isRestricted("prevent-chat")) {
            registerHandler(AsyncChatEvent.class, event -> {
                // Only players listed in the snapshot's muted-chat set are silenced; lacksBypass
                // is not consulted.
                if (vanish.snapshot().mutedChat().contains(event.getPlayer().getUniqueId())) event.setCancelled(true);
            });
        }
        // With an empty blocklist no command handler is registered.
        if (!settings.commandBlocklist().isEmpty()) {
            registerHandler(PlayerCommandPreprocessEvent.class, event -> {
                if (!lacksBypass(event.getPlayer(), "specter.bypass.commands")) return;
                // Drops the leading slash and keeps the first word in lower case, so
                // "/Essentials:TP Steve" gives "essentials:tp".
                String label = event.getMessage().substring(1).split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
                // Strips any namespace: "essentials:tp" becomes "tp". Without a colon indexOf is
                // -1, so the whole label is kept. Either form being listed blocks the command.
                String simple = label.substring(label.indexOf(':') + 1);
                if (settings.commandBlocklist().contains(label) || settings.commandBlocklist().contains(simple)) {
                    event.setCancelled(true);
                    vanish.messages().send(event.getPlayer(), "blocked");
                }
            });
        }
        if (settings.isEnabled("messages.hide-death-messages")) {
            registerHandler(PlayerDeathEvent.class, event -> {
                // Setting the message to null hides the broadcast; the death itself still happens.
                if (isVanishedPlayer(event.getEntity())) event.deathMessage(null);
            });
        }
        if (settings.isEnabled("messages.hide-advancement-messages")) {
            registerHandler(PlayerAdvancementDoneEvent.class, event -> {
                if (isVanishedPlayer(event.getPlayer())) event.message(null);
            });
        }
    }

    /**
     * Chooses the key by victim type: with only prevent-mob-damage on, hitting a zombie is
     * cancelled but hitting a player is not.
     */
    private boolean isDamageBlocked(Entity victim) {
        return victim instanceof Player ? isRestricted("prevent-player-damage") : isRestricted("prevent-mob-damage");
    }

    /**
     * Resolves a direct player or the player who shot a projectile; any other damager gives null.
     */
    private static Player getAttackingPlayer(Entity damager) {
        if (damager instanceof Player damagerPlayer) return damagerPlayer;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) return shooter;
        return null;
    }
}
