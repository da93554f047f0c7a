/*
 * Tracks which online players are vanished and drives every change to that state on the server
 * thread. setVanished fires a cancellable event and re-checks eligibility. It then updates the
 * vanished and remembered sets and hides the player through VisibilityTracker using hidesFrom.
 * Last, it applies or restores effects, persists state and starts or stops the indicator. Join,
 * quit, permission refresh and reload all go back through the same sets and through createState,
 * so hidesFrom reads current states. After each change an immutable VanishSnapshot is rebuilt and
 * published through a volatile field, and the API getters read only that.
 */
package com.priralix.specter.state;

import com.priralix.specter.api.SpecterAPI;
import com.priralix.specter.api.SpecterUnvanishEvent;
import com.priralix.specter.api.SpecterVanishEvent;
import com.priralix.specter.api.TransitionReason;
import com.priralix.specter.config.ConfigStore;
import com.priralix.specter.config.Messages;
import com.priralix.specter.config.Settings;
import com.priralix.specter.storage.VanishStateStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class VanishManager implements SpecterAPI {
    private final JavaPlugin plugin;
    private final Server server;
    private final ConfigStore config;
    private final VanishStateStore stateStore;
    private final VisibilityManager permissions;
    private final VisibilityTracker visibility;
    private final VanishEffects effects = new VanishEffects();
    private final Set<UUID> vanishedPlayers = new HashSet<>();
    /**
     * Players to vanish again on their next join; with persist-state-across-restarts on, this is
     * the set handed to the state store.
     */
    private final Set<UUID> rememberedPlayers = new HashSet<>();
    /**
     * Holds a player only while setVanished runs for them, so a listener calling back in for the
     * same player gets false.
     */
    private final Set<UUID> transitioningPlayers = new HashSet<>();
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    /**
     * Real name and sanitized display name per player, filled on join or lazily in
     * rebuildSnapshot; having an entry is what pairWith and setDisplayName require.
     */
    private final Map<UUID, VisibilityResolver.NameInfo> profiles = new HashMap<>();
    private final Map<UUID, String> displayNameOverrides = new HashMap<>();
    private final Map<UUID, UUID> partners = new HashMap<>();
    /**
     * Replaced whole and never mutated, so other threads read one consistent view without locking;
     * starts empty until the first publish.
     */
    private volatile VanishSnapshot snapshot = new VanishSnapshot(Set.of(), Set.of(), Set.of(), 0, VisibilityResolver.empty());
    private BukkitTask indicatorTask;
    private boolean shutdown;
    private long transitionCount, transitionNanos, maxTransitionNanos;

    public VanishManager(JavaPlugin plugin, ConfigStore config, VanishStateStore stateStore, Set<UUID> remembered) {
        this.plugin = plugin;
        this.server = plugin.getServer();
        this.config = config;
        this.stateStore = stateStore;
        this.permissions = new VisibilityManager(server.getPluginManager());
        this.visibility = new VisibilityTracker(plugin, server);
        // Stored players are loaded only when persistence is on, so turning it off drops them on
        // the next start.
        if (settings().getBoolean("vanish.persist-state-across-restarts")) rememberedPlayers.addAll(remembered);
        permissions.registerLevelPermissions(settings().permissionLevels());
    }

    public Settings settings() { return config.current().settings(); }
    public Messages messages() { return config.current().messages(); }
    public VanishEffects effects() { return effects; }
    public VanishSnapshot snapshot() { return snapshot; }
    private void requireServerThread() { if (!server.isPrimaryThread()) throw new IllegalStateException("Specter mutations require the server thread"); }
    @Override public boolean isVanished(UUID uuid) { return snapshot.vanished().contains(uuid); }
    @Override public Set<UUID> getVanishedPlayers() { return snapshot.vanished(); }
    /**
     * Clamped at zero; e.g. 10 counted players with 3 vanished gives 7.
     */
    @Override public int getVisiblePlayerCount() { VanishSnapshot current = snapshot; return Math.max(0, current.otherPlayers() - current.vanished().size()); }

    @Override public boolean vanish(Player player) {
        return setVanished(player, true, TransitionReason.MANUAL);
    }

    @Override public boolean unvanish(Player player) {
        return setVanished(player, false, TransitionReason.MANUAL);
    }

    /**
     * Returns true when the player ends in the requested state, including when already there, and
     * false when shutdown, a running transition, being offline, missing permission or a cancelled
     * event blocks it.
     */
    public boolean setVanished(Player player, boolean vanished, TransitionReason reason) {
        requireServerThread();
        UUID uuid = player.getUniqueId();
        if (shutdown || transitioningPlayers.contains(uuid) || !player.isOnline()) return false;
        if (vanished && (!settings().getBoolean("general.enabled") || !VisibilityManager.hasPermissionOrOp(player, "specter.use"))) return false;
        if (vanishedPlayers.contains(uuid) == vanished) return true;
        // Guards against re-entrant transitions triggered from event listeners
        transitioningPlayers.add(uuid);
        try {
            if (vanished) {
                SpecterVanishEvent event = new SpecterVanishEvent(player, reason);
                server.getPluginManager().callEvent(event);
                // Listeners may change permissions, config or the connection, so eligibility is
                // checked again after the event.
                if (shutdown || event.isCancelled() || !player.isOnline() || !settings().getBoolean("general.enabled") || !VisibilityManager.hasPermissionOrOp(player, "specter.use")) return false;
            } else {
                SpecterUnvanishEvent event = new SpecterUnvanishEvent(player, reason);
                server.getPluginManager().callEvent(event);
                if (shutdown || event.isCancelled() || !player.isOnline()) return false;
            }
            // The visibility state is rebuilt before anything is applied so hidesFrom reads the
            // player's current level.
            permissions.createState(player, settings());
            // Timing covers only the applied changes, not event dispatch.
            long started = System.nanoTime();
            if (vanished) {
                // The UUID must be in vanishedPlayers before applyHiddenFor, since hidesFrom reads
                // that set to decide who to hide from.
                vanishedPlayers.add(uuid); rememberedPlayers.add(uuid); publishMetadata(player, true); publishSnapshot();
                visibility.applyHiddenFor(player, this::hidesFrom); effects.applyVanish(player, settings());
                if (settings().getBoolean("restrictions.prevent-mob-targeting") && !player.isOp()) {
                    // Only mobs within 64 blocks horizontally and 32 vertically that already
                    // target the player are cleared.
                    for (Entity entity : player.getNearbyEntities(64, 32, 64)) if (entity instanceof Mob mob && mob.getTarget() == player) mob.setTarget(null);
                }
            } else {
                // Removal comes first so hidesFrom returns false for everyone and applyHiddenFor
                // shows the player again.
                vanishedPlayers.remove(uuid); rememberedPlayers.remove(uuid); publishSnapshot(); publishMetadata(player, false); effects.restore(player);
                visibility.applyHiddenFor(player, this::hidesFrom); removeBossBar(player);
            }
            long elapsed = System.nanoTime() - started; transitionNanos += elapsed; maxTransitionNanos = Math.max(maxTransitionNanos, elapsed); transitionCount++;
            // Only manual transitions send fake join/quit and staff notices; JOIN, RELOAD and
            // PERMISSION_LOSS stay silent.
            persistState(); updateIndicator(); if (reason == TransitionReason.MANUAL) sendFakeJoinQuit(player, vanished);
            if (settings().getBoolean("general.debug")) plugin.getLogger().info(player.getName()+" vanish="+vanished+" reason="+reason);
            return true;
        } finally { transitioningPlayers.remove(uuid); }
    }

    /**
     * Hide predicate for VisibilityTracker: hide only when hiding is enabled, the subject is
     * vanished and the viewer's level does not allow seeing them.
     */
    private boolean hidesFrom(Player viewer, Player subject) {
        return settings().getBoolean("vanish.hide-from-players") && vanishedPlayers.contains(subject.getUniqueId())
            && !permissions.canSee(viewer.getUniqueId(), subject.getUniqueId(), settings());
    }

    /**
     * Unlike hidesFrom this ignores hide-from-players, so it answers by permission alone.
     */
    public boolean canSeeOther(Player viewer, Player subject) {
        return !vanishedPlayers.contains(subject.getUniqueId()) || permissions.canSee(viewer.getUniqueId(), subject.getUniqueId(), settings());
    }

    @Override public boolean canSee(Player viewer, Player subject) {
        requireServerThread();
        // A player always sees themself; otherwise both the permission check and the server's own
        // visibility must allow it, since && binds before ||.
        return viewer.getUniqueId().equals(subject.getUniqueId()) || canSeeOther(viewer, subject) && viewer.canSee(subject);
    }

    public void handleJoin(Player player) {
        requireServerThread();
        updateDisplayName(player); permissions.createState(player, settings());
        boolean shouldVanish = rememberedPlayers.contains(player.getUniqueId())
            || settings().getBoolean("vanish.auto-vanish-on-join") && VisibilityManager.hasPermissionOrOp(player, "specter.joinvanished");
        // A remembered or auto-vanish player is vanished only if the plugin is enabled and they
        // hold the use permission; otherwise any remembered flag is dropped.
        if (shouldVanish && settings().getBoolean("general.enabled") && VisibilityManager.hasPermissionOrOp(player, "specter.use")) {
            // The JOIN reason means no fake quit message is sent.
            setVanished(player, true, TransitionReason.JOIN);
        } else {
            rememberedPlayers.remove(player.getUniqueId());
        }
        // Both directions are set so the newcomer is hidden from others and vanished players
        // already online are hidden from them.
        visibility.applyBothWays(player, this::hidesFrom); publishSnapshot(); persistState(); player.updateCommands();
    }

    public void handleQuit(Player player) {
        requireServerThread();
        UUID uuid = player.getUniqueId();
        // Effects and metadata are undone before the sets are cleared so a vanished player leaves
        // with restored properties.
        removeBossBar(player); effects.restore(player); publishMetadata(player, false);
        // Partner links are removed both ways: the player's own entry and every entry pointing at
        // them.
        vanishedPlayers.remove(uuid); permissions.removeState(uuid); visibility.forget(uuid); profiles.remove(uuid); displayNameOverrides.remove(uuid); partners.remove(uuid); partners.values().removeIf(uuid::equals);
        // On the next tick, either re-apply visibility for a quick reconnect or reveal the departed player to everyone
        server.getScheduler().runTask(plugin, () -> { Player current = server.getPlayer(uuid); if (current != null && current.isOnline()) visibility.applyBothWays(current, this::hidesFrom); else visibility.revealFrom(player); });
        // The remembered flag survives only when keep-state-on-reconnect is on and
        // auto-unvanish-on-quit is off.
        if (settings().getBoolean("vanish.auto-unvanish-on-quit") || !settings().getBoolean("vanish.keep-state-on-reconnect")) rememberedPlayers.remove(uuid);
        // The quitting UUID is excluded so the count and name map leave them out even while the
        // server still lists them.
        rebuildSnapshot(uuid); persistState(); updateIndicator();
    }

    @Override public void refreshPermissions(Player player) {
        requireServerThread();
        boolean nameChanged = updateDisplayName(player);
        VisibilityManager.VisibilityState old = permissions.getState(player.getUniqueId()); VisibilityManager.VisibilityState current = permissions.createState(player, settings());
        // Nothing changed and the player may still vanish, so only a changed display name needs a
        // new snapshot.
        if (old != null && old.equals(current) && (!vanishedPlayers.contains(player.getUniqueId()) || current.canVanish())) {
            if (nameChanged) publishSnapshot();
            return;
        }
        if (vanishedPlayers.contains(player.getUniqueId())) {
            // Losing vanish permission unvanishes silently; a changed bypass flag instead restores
            // and re-applies effects so they match the new state.
            if (!current.canVanish()) setVanished(player, false, TransitionReason.PERMISSION_LOSS);
            else if (old != null && old.bypass() != current.bypass()) { effects.restore(player); effects.applyVanish(player, settings()); }
        }
        if (!current.canVanish()) rememberedPlayers.remove(player.getUniqueId());
        visibility.applyBothWays(player, this::hidesFrom); publishSnapshot(); persistState();
        // Commands are resent only when a previous state existed and differs, so tab completion
        // follows the new permissions.
        if (old != null && !old.equals(current)) player.updateCommands();
    }

    public void refreshPlayer(Player player) {
        refreshPermissions(player);
        // refreshPermissions leaves effects untouched when the state is unchanged, so they are
        // applied again here for a vanished player.
        if (vanishedPlayers.contains(player.getUniqueId())) effects.applyVanish(player, settings());
        visibility.applyBothWays(player, this::hidesFrom);
    }

    public void reload() {
        // The indicator is cancelled first because updateIndicator starts a timer only when none
        // exists, so a changed interval or mode can take effect.
        requireServerThread(); cancelIndicator(); permissions.registerLevelPermissions(settings().permissionLevels());
        // All states are rebuilt before any player is processed, so hidesFrom sees new levels for
        // every pair.
        for (Player player : server.getOnlinePlayers()) permissions.createState(player, settings());
        // Iterates online players rather than vanishedPlayers, so setVanished may remove entries
        // during the loop.
        for (Player player : server.getOnlinePlayers()) {
            if (!vanishedPlayers.contains(player.getUniqueId())) continue;
            // Effects are restored before being applied again so the new settings replace the old
            // ones.
            effects.restore(player);
            if (!settings().getBoolean("general.enabled") || !VisibilityManager.hasPermissionOrOp(player, "specter.use")) {
                setVanished(player, false, TransitionReason.RELOAD); continue;
            }
            publishMetadata(player, true); effects.applyVanish(player, settings());
        }
        visibility.applyAll(this::hidesFrom); publishSnapshot(); persistState(); updateIndicator();
        for (Player player : server.getOnlinePlayers()) player.updateCommands();
    }

    private void publishMetadata(Player player, boolean vanished) {
        // Metadata is removed when publishing is turned off even for a vanished player, so a
        // reload clears it.
        if (vanished && settings().getBoolean("vanish.publish-metadata")) player.setMetadata("vanished", new FixedMetadataValue(plugin, true));
        else player.removeMetadata("vanished", plugin);
    }

    private void publishSnapshot() { rebuildSnapshot(null); }

    private boolean updateDisplayName(Player player) {
        String override = displayNameOverrides.get(player.getUniqueId());
        if (override == null) override = sanitizeName(PlainTextComponentSerializer.plainText().serialize(player.displayName()));
        VisibilityResolver.NameInfo next = new VisibilityResolver.NameInfo(player.getName(), override);
        // Map.put returns the previous value; a first entry compares against null and counts as a
        // change.
        return !next.equals(profiles.put(player.getUniqueId(), next));
    }

    // Strips legacy color codes and a leading '~'; returns "" for empty, overlong or control-character names
    private static String sanitizeName(String value) {
        // e.g. "&aBob" or "§lBob" becomes "Bob"; the case-insensitive class also covers x.
        String cleaned = value.replaceAll("(?i)[§&][0-9a-fk-orx]", "");
        if (cleaned.startsWith("~")) cleaned = cleaned.substring(1);
        String trimmed = cleaned.strip();
        // A name longer than 128 characters after trimming yields "" rather than being cut.
        return trimmed.isEmpty() || trimmed.length() > 128 || trimmed.chars().anyMatch(Character::isISOControl) ? "" : trimmed;
    }

    /**
     * Ignored for players without a profile; the stored override, even "" from null input,
     * replaces the display name in updateDisplayName until the player quits.
     */
    public void setDisplayName(UUID uuid, String override) {
        requireServerThread();
        VisibilityResolver.NameInfo current = profiles.get(uuid);
        if (current == null) return;
        String cleaned = sanitizeName(override == null ? "" : override);
        displayNameOverrides.put(uuid, cleaned); profiles.put(uuid, new VisibilityResolver.NameInfo(current.name(), cleaned)); publishSnapshot();
    }

    public void pairWith(UUID subject, UUID partner) {
        requireServerThread();
        if (!profiles.containsKey(subject) || !profiles.containsKey(partner)) return;
        // The link is stored both ways so getPartner works from either side.
        partners.put(subject, partner); partners.put(partner, subject);
    }

    public UUID getPartner(UUID subject) {
        requireServerThread();
        return partners.get(subject);
    }

    /**
     * excluded is left out of the player count and name map; null leaves no one out.
     */
    private void rebuildSnapshot(UUID excluded) {
        Set<UUID> noChat = new HashSet<>(); Set<UUID> noVibrations = new HashSet<>();
        for (UUID uuid : vanishedPlayers) {
            VisibilityManager.VisibilityState state = permissions.getState(uuid);
            // A vanished player with no state is treated as not bypassing; chat checks bypassChat
            // while vibrations check bypass.
            if (settings().getBoolean("restrictions.prevent-chat") && (state == null || !state.bypassChat())) noChat.add(uuid);
            if (settings().getBoolean("restrictions.prevent-vibrations") && (state == null || !state.bypass())) noVibrations.add(uuid);
        }
        int others = 0; Map<UUID, VisibilityResolver.NameInfo> names = new HashMap<>();
        for (Player candidate : server.getOnlinePlayers()) {
            if (!candidate.getUniqueId().equals(excluded)) {
                // Missing profiles for online players are filled here, so every counted player has
                // a name entry.
                others++; if (!profiles.containsKey(candidate.getUniqueId())) updateDisplayName(candidate);
                names.put(candidate.getUniqueId(), profiles.get(candidate.getUniqueId()));
            }
        }
        snapshot = new VanishSnapshot(vanishedPlayers, noChat, noVibrations, others,
            new VisibilityResolver(names, permissions.getStates(), vanishedPlayers, settings()));
    }

    /**
     * When persistence is off an empty set is handed to the store instead of the remembered set.
     */
    private void persistState() { stateStore.scheduleSave(settings().getBoolean("vanish.persist-state-across-restarts") ? rememberedPlayers : Set.of(), settings().saveDelayTicks() / 20, settings().saveIntervalTicks() / 20); }

    public void sendObserverMessage(Player subject, String key) {
        for (Player viewer : server.getOnlinePlayers()) {
            VisibilityManager.VisibilityState state = permissions.getState(viewer.getUniqueId());
            // Only viewers with a state, notifications enabled and permission to see the subject
            // are told.
            if (state != null && state.canNotify() && permissions.canSee(viewer.getUniqueId(), subject.getUniqueId(), settings()))
                messages().send(viewer, key, Map.of("player", subject.getName()));
        }
    }

    private void sendFakeJoinQuit(Player player, boolean vanished) {
        if (settings().getBoolean("messages.public-messages") && settings().getBoolean(vanished ? "messages.fake-quit-on-vanish" : "messages.fake-join-on-unvanish")) {
            Component component = messages().component(vanished ? "fake-quit" : "fake-join", Map.of("player", player.getName()));
            for (Player viewer : server.getOnlinePlayers()) {
                // The subject and viewers who can see them anyway are skipped, since they already
                // see the real state.
                if (viewer.getUniqueId().equals(player.getUniqueId()) || permissions.canSee(viewer.getUniqueId(), player.getUniqueId(), settings())) continue;
                // A fake join goes only to viewers for whom the server now shows the player.
                if (vanished || viewer.canSee(player)) viewer.sendMessage(component);
            }
        }
        if (settings().getBoolean("messages.notify-staff")) sendObserverMessage(player, vanished ? "staff-vanish" : "staff-unvanish");
    }

    private void updateIndicator() {
        if (vanishedPlayers.isEmpty() || !settings().getBoolean("indicator.enabled")) { cancelIndicator(); return; }
        // Started once with a one-tick delay; the interval is read only here, so changing it needs
        // cancelIndicator first.
        if (indicatorTask == null) indicatorTask = server.getScheduler().runTaskTimer(plugin, this::renderIndicator, 1L, settings().indicatorIntervalTicks());
    }

    private void renderIndicator() {
        Component component = messages().component("indicator");
        for (UUID uuid : vanishedPlayers) {
            Player player = server.getPlayer(uuid); if (player == null) continue;
            // In ACTIONBAR mode the text is resent each run; any other mode uses one boss bar per
            // player, renamed each run so reloaded messages show.
            if (settings().indicatorMode().equals("ACTIONBAR")) { player.sendActionBar(component); continue; }
            BossBar bar = bossBars.computeIfAbsent(uuid, ignored -> BossBar.bossBar(component, 1F, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS));
            bar.name(component); player.showBossBar(bar);
        }
    }

    private void removeBossBar(Player player) { BossBar bar = bossBars.remove(player.getUniqueId()); if (bar != null) player.hideBossBar(bar); }
    /**
     * The key set is copied because removeBossBar removes from bossBars during the loop; clear
     * then drops bars of offline players.
     */
    private void cancelIndicator() { if (indicatorTask != null) { indicatorTask.cancel(); indicatorTask = null; } for (UUID uuid : Set.copyOf(bossBars.keySet())) { Player player = server.getPlayer(uuid); if (player != null) removeBossBar(player); } bossBars.clear(); }
    /**
     * Mean and max are whole microseconds; e.g. 2 transitions totalling 3,000,000 ns give a mean
     * of 1500.
     */
    public String describe() { return "active="+vanishedPlayers.size()+", remembered="+rememberedPlayers.size()+", hidePairs="+visibility.hiddenPairCount()+", propertySnapshots="+effects.count()+", indicatorTask="+(indicatorTask != null)+", transitions="+transitionCount+", meanTransitionMicros="+(transitionCount == 0 ? 0 : transitionNanos/transitionCount/1000)+", maxTransitionMicros="+maxTransitionNanos/1000+", stateWrites="+stateStore.getSaveCount()+", stateError="+stateStore.getLastError(); }

    public void shutdown() {
        requireServerThread();
        // Set first so any setVanished reached from here on returns false.
        shutdown = true;
        // Saved before rememberedPlayers is cleared so the last write holds the remembered set.
        cancelIndicator(); persistState();
        for (Player player : server.getOnlinePlayers()) { effects.restore(player); publishMetadata(player, false); }
        visibility.clear(); vanishedPlayers.clear(); rememberedPlayers.clear(); transitioningPlayers.clear(); permissions.reset(); profiles.clear(); displayNameOverrides.clear(); partners.clear();
        snapshot = new VanishSnapshot(Set.of(), Set.of(), Set.of(), 0, VisibilityResolver.empty());
    }

    // Immutable view shared with other threads; the sets are copied on construction
    public record VanishSnapshot(Set<UUID> vanished, Set<UUID> mutedChat, Set<UUID> suppressedVibrations, int otherPlayers, VisibilityResolver visibility) {
        /**
         * Set.copyOf also rejects null elements, so none of the snapshot sets can hold null.
         */
        public VanishSnapshot { vanished = Set.copyOf(vanished); mutedChat = Set.copyOf(mutedChat); suppressedVibrations = Set.copyOf(suppressedVibrations); }
    }
}
