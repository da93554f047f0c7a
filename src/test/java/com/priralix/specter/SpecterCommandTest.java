/*
 * Job 4, /specter and its subcommands with reload's three answers, and job 5, tab completion of
 * /vanish and /specter.
 */
package com.priralix.specter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Alex is an operator and vanished from the start, and Bob and Carol have no permissions until a
 * test grants them.
 */
class SpecterCommandTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        test = new SpecterServer(folder);
        test.run("join Alex", "join Bob", "join Carol", "op Alex", "as Alex /vanish");
        test.output();
    }

    @Test
    void subcommandsAnswerWithCountsOfWhatTheSenderSees() throws Exception {
        assertTrue(test.run("as Alex /specter help").contains("[Alex] Specter"));
        assertTrue(test.run("as Alex /specter version").contains("[Alex] Specter 1.0.0"));
        // The console sees everyone, so Alex counts among the three online and as the one
        // vanished.
        assertTrue(test.run("specter list").contains("[console] Vanished (1): Alex"));
        assertTrue(test.run("specter status").contains("[console] Online: 3, vanished: 1 (Alex)"));
        // With hide-staff-commands off, a refused command gets Specter's own permission answer
        // instead of the unknown-command reply.
        test.configure("hide-staff-commands: true", "hide-staff-commands: false");
        test.reload("specter reload");
        test.run("lp user Carol permission set specter.list true");
        test.ticks(1);
        // Carol has specter.list but not specter.see, so Alex drops out of the counts: two online
        // and none vanished.
        assertTrue(test.run("as Carol /specter status").contains("[Carol] Online: 2, vanished: 0 (nobody)"));
        assertTrue(test.run("as Carol /specter debug").contains("[Carol] You don't have permission"));
        assertTrue(test.run("specter debug").contains("active=1"));
        assertTrue(test.run("as Alex /specter refresh Bob").contains("[Alex] Permissions refreshed."));
        assertTrue(test.run("specter refresh Zed").contains("[console] No such player"));
    }

    @Test
    void reloadAppliesOnTheServerThreadOrKeepsTheOldSettings() throws Exception {
        test.configure("mode: ACTIONBAR", "mode: BOSSBAR");
        // No tick runs between the two reload lines, so the first has not answered yet and the
        // second is refused.
        assertTrue(test.run("specter reload", "specter reload").contains("[console] A reload is already running."));
        // Called with an empty line, reload only waits, ticking until the first reload's answer
        // arrives.
        String applied = test.reload("");
        assertTrue(applied.contains("[console] Specter reloaded."));
        test.ticks(2);
        assertTrue(test.output().contains("[Alex] boss bar shown"));

        // Both a mode that is not allowed and unparsable YAML are written, and only the failure
        // prefix naming config.yml is checked.
        test.configure("mode: BOSSBAR", "mode: SIDEBAR", "debug: false", "debug: [");
        String failed = test.reload("as Alex /specter reload");
        assertTrue(failed.contains("[Alex] Reload failed, the old settings stay: config.yml:"), failed);
        // configure treats the first string of each pair as a regex, so the bracket is escaped;
        // once the YAML parses again, only the mode error is left.
        test.configure("debug: \\[", "debug: false");
        assertTrue(test.reload("as Alex /specter reload").contains("config.yml: indicator.mode must be ACTIONBAR or BOSSBAR"));
        // The mode is valid again, but enabled gets a value that is not a boolean.
        test.configure("mode: SIDEBAR", "mode: BOSSBAR", "enabled: true", "enabled: yes please");
        assertTrue(test.reload("specter reload").contains("general.enabled must be true or false"));
        // After three failed reloads the old settings still run /vanish, and Alex, vanished since
        // setup, becomes visible.
        assertTrue(test.run("as Alex /vanish").contains("[Alex] Alex is now visible."), "the old settings still work");
    }

    @Test
    void completesOnlyPermittedSubcommandsAndVisibleNames() throws Exception {
        // An operator is offered all seven subcommands in alphabetical order.
        assertEquals(List.of("debug", "help", "list", "refresh", "reload", "status", "version"), test.server.tabComplete(test.player("Alex"), "/specter "));
        // The names are sorted first so the check does not depend on the order returned, and
        // vanished Alex still gets his own name.
        assertEquals(List.of("Alex", "Bob", "Carol"), test.server.tabComplete(test.player("Alex"), "/specter refresh ").stream().sorted().toList());
        assertEquals(List.of("status"), test.server.tabComplete(test.player("Alex"), "/vanish ST"));
        test.configure("hide-staff-commands: true", "hide-staff-commands: false");
        test.reload("specter reload");
        test.run("lp user Bob permission set specter.use true", "lp user Carol permission set specter.use true");
        test.ticks(1);
        // With specter.use alone, Bob is offered only help and version.
        assertEquals(List.of("help", "version"), test.server.tabComplete(test.player("Bob"), "/specter "));
        assertEquals(List.of("off", "on", "status"), test.server.tabComplete(test.player("Bob"), "/vanish "), "names need specter.others");
        test.run("lp user Carol permission set specter.others true", "lp user Alex permission set specter.see false");
        // With specter.others Carol gets all three names, vanished Alex included, even though no
        // tick ran after the change.
        assertEquals(List.of("Alex", "Bob", "Carol"), test.server.tabComplete(test.player("Carol"), "/vanish on ").stream().sorted().toList());
        assertEquals(List.of(), test.server.tabComplete(test.player("Carol"), "/vanish on x"));
    }
}
