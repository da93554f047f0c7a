/*
 * Stand-in for Bukkit's PotionEffect: equal when every property is equal.
 */
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
}
