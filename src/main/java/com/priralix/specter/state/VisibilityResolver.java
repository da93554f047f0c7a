/*
 * Takes an immutable snapshot of name info, visibility states and the vanished set, and answers
 * name lookups, visibility checks and hidden-mention checks from it. The constructor copies every
 * input and builds one lowercase lookup. That lookup holds usernames, UUIDs with and without
 * dashes, and each nickname together with its word tokens. canSee matches
 * VisibilityManager.canSee, except that any target not in the vanished set counts as visible, and
 * it applies canSeeAtLevel with the stored Settings. mentionsHidden reports a message that names a
 * vanished player the sender cannot see, either through a resolvable token or by containing a
 * nickname that is not a single token.
 */
package com.priralix.specter.state;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.priralix.specter.config.Settings;
import com.priralix.specter.state.VisibilityManager.VisibilityState;

/**
 * Immutable, lookup-optimized snapshot of who is vanished and how they resolve
 * in the name cache.
 */
public final class VisibilityResolver {

    /**
     * A token is 1 to 64 letters, digits, underscores or hyphens; it is used both to split
     * nicknames and to scan chat.
     */
    private static final Pattern namePattern = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    /**
     * Strips a § or & followed by a format character before scanning, so "&aSteve" yields the
     * token "Steve".
     */
    private static final Pattern colorCodePattern = Pattern.compile("[§&][0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    private final Map<UUID, NameInfo> infos;
    private final Map<String, UUID> uuidByName;
    private final Map<UUID, VisibilityState> states;
    private final Set<UUID> vanished;
    private final Settings settings;

    public VisibilityResolver(Map<UUID, NameInfo> infos, Map<UUID, VisibilityState> states,
                              Set<UUID> vanished, Settings settings) {
        // The copies make the snapshot independent of later changes to the maps and set passed in.
        this.infos = Map.copyOf(infos);
        this.states = Map.copyOf(states);
        this.vanished = Set.copyOf(vanished);
        this.settings = settings;

        Map<String, UUID> lookup = new HashMap<>();
        for (Map.Entry<UUID, NameInfo> entry : infos.entrySet()) {
            UUID uuid = entry.getKey();
            NameInfo info = entry.getValue();
            // The first loop uses put, so usernames and UUID forms always take their keys before
            // any nickname from the second loop.
            lookup.put(info.name().toLowerCase(Locale.ROOT), uuid);
            lookup.put(uuid.toString(), uuid);
            lookup.put(uuid.toString().replace("-", ""), uuid);
        }

        // Nicknames resolve only where no real username already claims the
        // token, so a nickname can never hijack another player's lookup.
        for (Map.Entry<UUID, NameInfo> entry : infos.entrySet()) {
            UUID uuid = entry.getKey();
            NameInfo info = entry.getValue();
            if (info.nickname().isEmpty()) {
                continue;
            }

            // A nickname "[VIP] Bob_2" registers "[vip] bob_2" whole, plus the tokens "vip" and
            // "bob_2", each only if no one has already claimed it.
            lookup.putIfAbsent(info.nickname().toLowerCase(Locale.ROOT), uuid);
            Matcher token = namePattern.matcher(info.nickname());
            while (token.find()) {
                lookup.putIfAbsent(token.group().toLowerCase(Locale.ROOT), uuid);
            }
        }

        this.uuidByName = Map.copyOf(lookup);
    }

    /** Empty snapshot without settings. */
    public static VisibilityResolver empty() {
        // Nothing is vanished, so canSee returns true for everyone, mentionsHidden returns false
        // and findUuid returns null.
        return new VisibilityResolver(Map.of(), Map.of(), Set.of(), null);
    }

    public Map<UUID, NameInfo> getInfos() {
        return this.infos;
    }

    /** Resolves a name, nickname, nickname token or UUID with or without dashes (optional '~' prefix) to a cached user. */
    public UUID findUuid(String input) {
        String name = input;
        // Only one leading '~' is dropped; "~Steve" looks up "steve", and "~~Steve" looks up
        // "~steve".
        if (name.startsWith("~")) {
            name = name.substring(1);
        }
        return this.uuidByName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Returns true if the viewer should see the target, including self and non-vanished targets. */
    public boolean canSee(UUID viewerUuid, UUID targetUuid) {
        // Targets that are not vanished, and the viewer themselves, count as visible without
        // needing any state.
        if (!this.vanished.contains(targetUuid) || targetUuid.equals(viewerUuid)) {
            return true;
        }

        VisibilityState viewer = this.states.get(viewerUuid);
        if (viewer == null) {
            return false;
        }
        // Bypass is checked before the target's state, so it works even when the target has no
        // record.
        if (viewer.bypass()) {
            return true;
        }

        VisibilityState target = this.states.get(targetUuid);
        // A vanished target with no state stays hidden from everyone who lacks bypass.
        return target != null && VisibilityManager.canSeeAtLevel(
            this.settings.getBoolean("permissions.layered-visibility"),
            this.settings.getBoolean("permissions.equal-level-can-see"),
            viewer.canSee(),
            viewer.seeLevel(),
            target.vanishLevel()
        );
    }

    /** Returns true if both players can see each other. */
    public boolean canSeeMutually(UUID firstUuid, UUID secondUuid) {
        return canSee(firstUuid, secondUuid) && canSee(secondUuid, firstUuid);
    }

    /**
     * Returns true when the player can see vanished players of every level:
     * by bypass, or by the see permission with a see-level that reaches the
     * maximum level when layered visibility is on.
     */
    public boolean isVisibleToOthers(UUID targetUuid) {
        VisibilityState target = this.states.get(targetUuid);
        if (target == null) {
            return false;
        }
        if (target.bypass()) {
            return true;
        }
        if (!target.canSee()) {
            return false;
        }

        // The see level is compared against the configured maximum; with a maximum of 3 and see
        // level 3, the result is false unless equal-level-can-see is on.
        return !this.settings.getBoolean("permissions.layered-visibility")
            || VisibilityManager.canSeeAtLevel(
                true, this.settings.getBoolean("permissions.equal-level-can-see"),
                true, target.seeLevel(), this.settings.getMaxLevel()
            );
    }

    /** Returns true if the player bypasses, may vanish or may see vanished players. */
    public boolean isPrivileged(UUID playerUuid) {
        VisibilityState state = this.states.get(playerUuid);
        return state != null && (state.bypass() || state.canVanish() || state.canSee());
    }

    /**
     * Returns true if the message mentions a vanished player the sender cannot
     * see, either by a resolvable name token or by a nickname that is not a
     * plain name token.
     */
    public boolean mentionsHidden(UUID senderUuid, String content) {
        if (this.vanished.isEmpty()) {
            return false;
        }

        String plain = colorCodePattern.matcher(content).replaceAll("");

        Matcher mentions = namePattern.matcher(plain);
        // Each token is resolved separately; "hi Steve!" checks "hi" and then "Steve".
        while (mentions.find()) {
            UUID uuid = findUuid(mentions.group());
            if (uuid != null && !canSee(senderUuid, uuid)) {
                return true;
            }
        }

        String lowerContent = plain.toLowerCase(Locale.ROOT);
        for (UUID vanishedUuid : this.vanished) {
            NameInfo info = this.infos.get(vanishedUuid);
            // Nicknames that are one whole token are left to the token scan above; nicknames with
            // spaces or symbols are instead matched as lowercase substrings.
            if (info == null || info.nickname().isEmpty() || namePattern.matcher(info.nickname()).matches()) {
                continue;
            }

            if (!canSee(senderUuid, vanishedUuid) && lowerContent.contains(info.nickname().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }

        return false;
    }

    public record NameInfo(String name, String nickname) { }
}
