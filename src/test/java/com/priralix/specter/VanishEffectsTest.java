/*
 * Job 3: what vanishing does to the vanished player and to those who may or may not see them, and
 * the visibility rules it rests on (specter.see, layered levels, equal-level-can-see).
 */
package com.priralix.specter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priralix.specter.state.VisibilityManager;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test opens its own server in try-with-resources, and the layered test also checks the
 * static visibility rule after its server has closed.
 */
class VanishEffectsTest {
    @TempDir
    Path folder;

    @Test
    void vanishingHidesAnnouncesGrantsAndIndicatesThenUndoesIt() throws Exception {
        try (SpecterServer test = new SpecterServer(folder)) {
            test.run("join Alex", "join Bob", "join Carol", "op Alex", "lp user Carol permission set specter.see true",
                    "lp user Carol permission set specter.notify true");
            // The tick lets Carol's specter.see and specter.notify take effect before the buffer
            // is drained.
            test.ticks(1);
            test.output();
            String vanish = test.run("as Alex /vanish");
            Player alex = test.player("Alex");
            assertFalse(test.player("Bob").canSee(alex));
            assertTrue(test.player("Carol").canSee(alex));
            // The fake quit line goes only to Bob, who can no longer see Alex, while Carol, who
            // still sees him, gets the staff notice.
            assertTrue(vanish.contains("[Bob] Alex left the game") && !vanish.contains("[Carol] Alex left the game"));
            assertTrue(vanish.contains("[Carol] Alex vanished.") && !vanish.contains("[Bob] Alex vanished."));
            // Flight, the vanished metadata and night vision are all given within the same command
            // run.
            assertTrue(alex.getAllowFlight() && vanish.contains("[Alex] metadata vanished=true"));
            assertTrue(vanish.contains("[Alex] gains night_vision"));
            // The action bar has shown once a tick has passed.
            test.ticks(1);
            assertTrue(test.output().contains("[Alex] action bar: You are vanished"));
            // The buffer was drained after the first bar, so a second bar within 40 ticks shows
            // that it repeats.
            test.ticks(40);
            assertTrue(test.output().contains("[Alex] action bar: You are vanished"), "the indicator repeats each interval");

            String back = test.run("as Alex /vanish");
            assertTrue(test.player("Bob").canSee(alex));
            assertTrue(back.contains("[Bob] Alex joined the game") && back.contains("[Carol] Alex is visible again."));
            // Unvanishing takes away the flight Specter granted and prints no action bar.
            assertFalse(alex.getAllowFlight() || back.contains("action bar"));
            assertTrue(back.contains("[Alex] metadata vanished removed"));
            assertTrue(back.contains("[Alex] loses night_vision"));
        }
    }

    @Test
    void bossBarIndicatorAndSleepOnlyWhereGranted() throws Exception {
        try (SpecterServer test = new SpecterServer(folder)) {
            test.configure("mode: ACTIONBAR", "mode: BOSSBAR");
            test.reload("specter reload");
            // Creative mode allows flight before Bob vanishes, so Specter has no flight of its own
            // to grant.
            test.run("join Bob", "lp user Bob permission set specter.use true", "do Bob gamemode creative");
            String vanish = test.run("as Bob /vanish");
            test.ticks(2);
            assertTrue(test.output().contains("[Bob] boss bar shown: You are vanished"));
            assertTrue(vanish.contains("[Bob] is ignored for sleeping") && !vanish.contains("may fly"), "flight was already allowed");
            String back = test.run("as Bob /vanish");
            // Unvanishing hides the bar and makes Bob count for sleeping again, but leaves the
            // creative-mode flight.
            assertTrue(back.contains("[Bob] boss bar hidden") && back.contains("counts for sleeping again"));
            assertTrue(test.player("Bob").getAllowFlight(), "flight Specter didn't grant stays");
        }
    }

    @Test
    void layeredLevelsDecideWhoSees() throws Exception {
        try (SpecterServer test = new SpecterServer(folder)) {
            test.configure("layered-visibility: false", "layered-visibility: true");
            test.reload("specter reload");
            test.run("join Vic", "join Low", "join Even", "join High");
            // Vic hides at level 2, while Low, Even and High see at levels 1, 2 and 3, and each of
            // the three also holds specter.see.
            for (String line : new String[]{"Vic permission set specter.use true", "Vic permission set specter.vanish.level.2 true",
                    "Low permission set specter.see true", "Low permission set specter.see.level.1 true",
                    "Even permission set specter.see true", "Even permission set specter.see.level.2 true",
                    "High permission set specter.see true", "High permission set specter.see.level.3 true"}) {
                test.run("lp user " + line);
            }
            test.ticks(2);
            test.run("as Vic /vanish");
            Player vic = test.player("Vic");
            // Level 1 is below Vic's 2, level 2 equals it and level 3 exceeds it.
            assertFalse(test.player("Low").canSee(vic));
            assertTrue(test.player("Even").canSee(vic), "equal-level-can-see is on by default");
            assertTrue(test.player("High").canSee(vic));
            test.configure("equal-level-can-see: true", "equal-level-can-see: false");
            test.reload("specter reload");
            // With equal-level-can-see off, a matching level of 2 no longer lets Even see Vic.
            assertFalse(test.player("Even").canSee(vic));
        }
        // The static rule needs no server, so these calls run after the try block has closed it.
        assertTrue(VisibilityManager.canSeeAtLevel(false, false, true, 0, 3), "without layers specter.see alone decides");
        assertFalse(VisibilityManager.canSeeAtLevel(true, true, true, 0, 1), "level 0 sees nobody");
        // The case with equal levels of 2 gives false, just as Even could not see Vic after the
        // last reload.
        assertEquals(false, VisibilityManager.canSeeAtLevel(true, false, true, 2, 2));
    }
}
