/*
 * Records each viewer-subject pair this plugin has hidden, so visibility changes are idempotent
 * and can be undone precisely. VanishManager passes a predicate, and applyHiddenFor, applyBothWays
 * and applyAll test it over online players. Every result goes through setPairHidden, the only
 * place that adds pairs. revealFrom and clear show only recorded pairs, leaving hides made
 * elsewhere alone.
 */
package com.priralix.specter.state;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class VisibilityTracker {
    private final Plugin plugin;
    private final Server server;
    // viewer -> subjects hidden from that viewer
    private final Map<UUID, Set<UUID>> hiddenPairs = new HashMap<>();

    public VisibilityTracker(Plugin plugin, Server server) {
        this.plugin = plugin;
        this.server = server;
    }

    public void setPairHidden(Player viewer, Player subject, boolean hidden) {
        UUID viewerId = viewer.getUniqueId();
        UUID subjectId = subject.getUniqueId();
        if (viewerId.equals(subjectId)) return;
        Set<UUID> hiddenSubjects = hiddenPairs.get(viewerId);
        if (hidden) {
            if (hiddenSubjects == null) {
                hiddenSubjects = new HashSet<>();
                hiddenPairs.put(viewerId, hiddenSubjects);
            }
            // Hides again when the pair is new or the server shows the subject anyway, so a show
            // from elsewhere is corrected.
            if (hiddenSubjects.add(subjectId) || viewer.canSee(subject)) viewer.hidePlayer(plugin, subject);
        } else if (hiddenSubjects != null && hiddenSubjects.remove(subjectId)) {
            // Only recorded pairs are shown, and an emptied viewer set is dropped so the map never
            // holds empty sets.
            viewer.showPlayer(plugin, subject);
            if (hiddenSubjects.isEmpty()) hiddenPairs.remove(viewerId);
        }
    }

    public void applyHiddenFor(Player subject, BiPredicate<Player, Player> hidden) {
        for (Player viewer : server.getOnlinePlayers()) setPairHidden(viewer, subject, hidden.test(viewer, subject));
    }

    public void applyBothWays(Player subject, BiPredicate<Player, Player> hidden) {
        for (Player other : server.getOnlinePlayers()) {
            setPairHidden(subject, other, hidden.test(subject, other));
            setPairHidden(other, subject, hidden.test(other, subject));
        }
    }

    public void applyAll(BiPredicate<Player, Player> hidden) { for (Player viewer : server.getOnlinePlayers()) for (Player subject : server.getOnlinePlayers()) setPairHidden(viewer, subject, hidden.test(viewer, subject)); }

    /**
     * Drops only the entry keyed by this UUID, the pairs where it is the viewer; no show call is
     * made.
     */
    public void forget(UUID viewerId) { hiddenPairs.remove(viewerId); }

    public void revealFrom(Player subject) {
        UUID subjectId = subject.getUniqueId();
        for (Map.Entry<UUID, Set<UUID>> entry : hiddenPairs.entrySet()) {
            // Entries not holding the subject are skipped; a viewer now offline loses the record
            // without a show call.
            if (!entry.getValue().remove(subjectId)) continue;
            Player viewer = server.getPlayer(entry.getKey());
            if (viewer != null) viewer.showPlayer(plugin, subject);
        }
        hiddenPairs.values().removeIf(Set::isEmpty);
    }

    public int hiddenPairCount() { return hiddenPairs.values().stream().mapToInt(Set::size).sum(); }

    /**
     * Shows every recorded pair whose viewer and subject are both online, then empties the map.
     */
    public void clear() {
        for (Map.Entry<UUID, Set<UUID>> entry : hiddenPairs.entrySet()) {
            Player viewer = server.getPlayer(entry.getKey());
            if (viewer == null) continue;
            for (UUID subjectId : entry.getValue()) {
                Player subject = server.getPlayer(subjectId);
                if (subject != null) viewer.showPlayer(plugin, subject);
            }
        }
        hiddenPairs.clear();
    }
}
