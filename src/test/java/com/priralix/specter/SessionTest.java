/*
 * Job 7, joins and quits of vanished players, and job 8, permission, world, respawn, game-mode and
 * night-vision changes.
 */
package com.priralix.specter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test starts with Alex and Staff as operators, Bob without op, and Alex already vanished.
 */
class SessionTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        test = new SpecterServer(folder);
        test.run("join Alex", "join Bob", "join Staff", "op Alex", "op Staff");
        // Permission changes reach Specter only on a tick, as the deop test shows, so the tick
        // puts Alex's op in force before /vanish runs.
        test.ticks(1);
        test.run("as Alex /vanish");
        // Draining the buffer here means each test's output calls hold only what that test itself
        // printed.
        test.output();
    }

    /**
     * Reads the vanish state through Specter's API by UUID, not through what other players can
     * see.
     */
    private boolean vanished(String name) {
        return test.specter().getSpecterAPI().isVanished(test.player(name).getUniqueId());
    }

    @Test
    void realJoinAndQuitLinesAreHiddenAndStaffToldAndRemindedLater() throws Exception {
        String quit = test.run("quit Alex");
        assertFalse(quit.contains("left the game"));
        assertTrue(quit.contains("[Staff] Alex left while vanished."));
        String join = test.run("join Alex");
        assertFalse(join.contains("joined the game"));
        // Bob, who is not an operator, must get no line about Alex at all.
        assertTrue(join.contains("[Staff] Alex joined vanished.") && !join.contains("[Bob] Alex"));
        // The still-vanished reminder is not part of the join output; it arrives only after the
        // next tick.
        assertFalse(join.contains("You are still vanished."));
        test.ticks(1);
        assertTrue(test.output().contains("[Alex] You are still vanished."));
    }

    @Test
    void losingTheUsePermissionUnvanishesSilentlyOnATickAfterDeop() throws Exception {
        test.run("deop Alex");
        // Deop alone changes nothing until a tick passes.
        assertTrue(vanished("Alex"));
        test.ticks(1);
        assertFalse(vanished("Alex"));
        String out = test.output();
        // Losing the permission shows Alex to Bob without the fake join line that a /vanish toggle
        // prints.
        assertTrue(out.contains("[Bob] sees Alex again") && !out.contains("joined the game"), "no fake join");
        // Op is granted again and Alex vanishes again, then specter.use and op are both dropped
        // before one tick runs; Alex must still end up visible.
        test.run("op Alex", "as Alex /vanish", "lp user Alex permission set specter.use false", "deop Alex");
        test.ticks(1);
        assertFalse(vanished("Alex"), "a LuckPerms change and deop in one tick");
    }

    @Test
    void worldChangeRespawnGameModeAndNightVision() throws Exception {
        // Going to creative and back to survival takes flight away, and after a tick Specter
        // grants it again.
        test.run("do Alex gamemode creative", "do Alex gamemode survival");
        test.ticks(1);
        assertTrue(test.player("Alex").getAllowFlight(), "flight granted again after the game mode took it");
        test.run("do Alex nightvision off");
        test.ticks(1);
        assertTrue(test.player("Alex").hasPotionEffect(PotionEffectType.NIGHT_VISION), "night vision granted again after it was taken");
        // Night vision is given outside Specter before a respawn, so unvanishing must take the
        // flight but leave that effect.
        test.run("do Alex nightvision", "do Alex respawn");
        test.ticks(1);
        test.run("as Alex /vanish");
        assertTrue(test.player("Alex").hasPotionEffect(PotionEffectType.NIGHT_VISION), "night vision from elsewhere stays");
        assertFalse(test.player("Alex").getAllowFlight());

        // With auto-unvanish-on-world-change on, the world change unvanishes Alex at once, with no
        // tick.
        test.configure("auto-unvanish-on-world-change: false", "auto-unvanish-on-world-change: true");
        test.reload("specter reload");
        test.run("as Alex /vanish", "do Alex world");
        assertFalse(vanished("Alex"));
    }
}
