/*
 * Turns on flight, ignored sleep and night vision for a vanishing player, and records per UUID
 * which of them were actually switched on here. applyVanish and restore work as a pair, and
 * restore undoes only what was recorded. markNightVisionRemoved and markFlightRemoved clear a flag
 * between the two calls, so restore leaves that ability alone. restore also drops the record, so
 * count gives the number of players still waiting to be restored.
 */
package com.priralix.specter.state;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.priralix.specter.config.Settings;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Tracks the flight/night-vision/sleep toggles the plugin has granted a
 * vanished player, and restores or removes them only when this plugin applied
 * them and the player did not change them in the meantime.
 */
public final class VanishEffects {

    /**
     * restore compares against this exact instance with equals, so a night vision effect with a
     * different amplifier, duration or flags is not removed.
     */
    private static final PotionEffect nightVisionEffect = new PotionEffect(PotionEffectType.NIGHT_VISION, -1, 0, true, false, false);

    private final Map<UUID, SavedState> savedStates = new HashMap<>();

    public void applyVanish(Player player, Settings settings) {
        // computeIfAbsent reuses an existing record, so a second applyVanish only adds flags and
        // never clears ones set before.
        SavedState saved = this.savedStates.computeIfAbsent(player.getUniqueId(), id -> new SavedState());

        // Flight is granted only if it was not already allowed, and the game mode is saved so
        // restore can tell whether it changed since.
        if (settings.getBoolean("abilities.flight.enabled") && !player.getAllowFlight()) {
            player.setAllowFlight(true);
            saved.flight = true;
            saved.gameMode = player.getGameMode();
        }

        // Ops and players already ignoring sleep are not touched, so restore never changes their
        // setting.
        if (settings.getBoolean("restrictions.prevent-sleep") && !player.isOp() && !player.isSleepingIgnored()) {
            player.setSleepingIgnored(true);
            saved.sleepIgnored = true;
        }

        if (settings.getBoolean("abilities.night-vision.enabled") && !player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) {
            // The flag comes from addPotionEffect's result, so an effect that was not applied is
            // never removed later.
            saved.nightVision = player.addPotionEffect(nightVisionEffect);
        }
    }

    /** Forgets that this plugin granted night vision, so restore leaves it alone. */
    public void markNightVisionRemoved(UUID playerId) {
        SavedState saved = this.savedStates.get(playerId);
        if (saved != null) {
            saved.nightVision = false;
        }
    }

    /** Forgets that this plugin granted flight, so restore leaves it alone. */
    public void markFlightRemoved(UUID playerId) {
        SavedState saved = this.savedStates.get(playerId);
        if (saved != null) {
            saved.flight = false;
        }
    }

    public void restore(Player player) {
        // Removing the record first makes a second restore without a new applyVanish do nothing.
        SavedState saved = this.savedStates.remove(player.getUniqueId());
        if (saved == null) {
            return;
        }

        // Flight is taken away only if it is still allowed, the game mode matches the saved one,
        // and the mode is neither creative nor spectator.
        if (saved.flight && player.getAllowFlight()
            && player.getGameMode() == saved.gameMode
            && player.getGameMode() != GameMode.CREATIVE
            && player.getGameMode() != GameMode.SPECTATOR) {
            // Flying stops before the permission to fly is removed.
            if (player.isFlying()) {
                player.setFlying(false);
            }
            player.setAllowFlight(false);
        }

        if (saved.sleepIgnored && player.isSleepingIgnored()) {
            player.setSleepingIgnored(false);
        }

        // Night vision is removed only while the current effect still equals the one applied here.
        if (saved.nightVision && nightVisionEffect.equals(player.getPotionEffect(PotionEffectType.NIGHT_VISION))) {
            player.removePotionEffect(PotionEffectType.NIGHT_VISION);
        }
    }

    public int count() {
        return this.savedStates.size();
    }

    private static final class SavedState {

        boolean flight;
        boolean sleepIgnored;
        boolean nightVision;
        GameMode gameMode;
    }
}
