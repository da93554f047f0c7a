/*
 * Stand-in for Bukkit's PotionEffectType.
 */
package org.bukkit.potion;

public record PotionEffectType(String name) {
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");
}
