/*
 * Job 2: /vanish for oneself and for others, with each of its refusals, and job 16's events: a
 * listener that cancels SpecterVanishEvent or SpecterUnvanishEvent stops the change.
 */
package com.priralix.specter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priralix.specter.api.SpecterUnvanishEvent;
import com.priralix.specter.api.SpecterVanishEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Alex is an operator and Bob has no permissions, and the output from setup is drained.
 */
class VanishCommandTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        test = new SpecterServer(folder);
        test.run("join Alex", "join Bob", "op Alex");
        test.output();
    }

    @Test
    void togglesOneselfAndOthersAndTellsATargetChangedBySomeoneElse() throws Exception {
        assertTrue(test.run("as Alex /vanish").contains("[Alex] Alex is now vanished."));
        assertTrue(test.run("as Alex /vanish status").contains("[Alex] Alex is vanished."));
        String off = test.run("vanish off Alex");
        // When the console changes Alex, both the console and Alex are told.
        assertTrue(off.contains("[console] Alex is now visible.") && off.contains("[Alex] Alex is now visible."));
        // Bob needs specter.use before he can be the target of someone else's /vanish.
        test.run("lp user Bob permission set specter.use true");
        String byAlex = test.run("as Alex /vanish Bob");
        assertTrue(byAlex.contains("[Alex] Bob is now vanished.") && byAlex.contains("[Bob] Bob is now vanished."));
        // Bob is already vanished, so /vanish on changes nothing and Bob gets no "now" line.
        assertFalse(test.run("as Alex /vanish on Bob").contains("[Bob] Bob is now"));
    }

    @Test
    void answersUsagePlayerOnlyNoPermissionAndNotFound() throws Exception {
        // Two names after on get the usage line.
        assertTrue(test.run("as Alex /vanish on a b").contains("[Alex] Usage"));
        // The console has no self to toggle, so a bare vanish asks for a player name.
        assertTrue(test.run("vanish").contains("[console] Name a player"));
        // With hide-staff-commands on, the value the config starts with here, a refused player
        // gets the unknown-command reply.
        assertTrue(test.run("as Bob /v").contains("[Bob] Unknown or incomplete command."));
        // Without the staff-command guard the command itself answers.
        test.configure("hide-staff-commands: true", "hide-staff-commands: false");
        test.reload("specter reload");
        assertTrue(test.run("as Bob /vanish").contains("[Bob] You don't have permission"));
        // Alex may use /vanish, but in this test Bob lacks specter.use, so he cannot be the
        // target.
        assertTrue(test.run("as Alex /vanish on Bob").contains("[Alex] You don't have permission"), "the target lacks specter.use");
        assertTrue(test.run("as Alex /vanish status Zed").contains("[Alex] No such player"));
    }

    @Test
    void disabledRefusesVanishingButNotUnvanishing() throws Exception {
        test.run("as Alex /vanish");
        test.configure("enabled: true", "enabled: false");
        test.reload("specter reload");
        // Applying enabled: false unvanishes Alex, and the next /vanish gets the turned-off
        // answer.
        assertFalse(test.specter().getSpecterAPI().isVanished(test.player("Alex").getUniqueId()), "a reload with vanishing off unvanishes");
        assertTrue(test.run("as Alex /vanish").contains("[Alex] Vanishing is turned off"));
    }

    @Test
    void aListenerCancellingTheEventsStopsTheChange() throws Exception {
        // Vanishing is vetoed only while Bob is online, so Bob quitting lifts that veto, while
        // unvanishing is vetoed every time.
        Listener veto = new Listener() {
            @EventHandler public void vanish(SpecterVanishEvent event) { event.setCancelled(test.player("Bob").isOnline()); }
            @EventHandler public void unvanish(SpecterUnvanishEvent event) { event.setCancelled(true); }
        };
        test.server.getPluginManager().registerEvents(veto, test.specter());
        assertTrue(test.run("as Alex /vanish").contains("[Alex] Another plug-in stopped that."));
        test.run("quit Bob");
        assertTrue(test.run("as Alex /vanish").contains("[Alex] Alex is now vanished."));
        // Alex stays vanished because the unvanish veto is still in force.
        assertTrue(test.run("as Alex /vanish off").contains("[Alex] Another plug-in stopped that."));
    }
}
