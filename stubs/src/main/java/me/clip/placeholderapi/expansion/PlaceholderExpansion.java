/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: answers %identifier_params% placeholders once
 * registered with the stand-in PlaceholderAPI plug-in.
 */
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.PlaceholderApiPlugin;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when another expansion holds the identifier already. */
    public boolean register() { return PlaceholderApiPlugin.register(this); }

    public boolean unregister() { return PlaceholderApiPlugin.unregister(this); }
}
