/*
 * Stand-in for PlaceholderAPI's Relational: an expansion that also answers %rel_...% placeholders
 * for a pair of players.
 */
package me.clip.placeholderapi.expansion;

import org.bukkit.entity.Player;

public interface Relational {
    String onPlaceholderRequest(Player one, Player two, String identifier);
}
