/*
 * Job 14, the PlaceholderAPI expansion; job 15, the EssentialsX message guard and nicknames; the
 * LuckPerms hook; and job 16, the SpecterAPI service. Alex is vanished, Carol holds specter.see,
 * Bob sees neither.
 */
package com.priralix.specter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priralix.specter.api.SpecterAPI;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PlaceholderApiPlugin;

/**
 * Every test starts from the same server: Alex vanishes by command as an operator, Carol gets
 * specter.see through LuckPerms, and Bob gets nothing; folder and test come from ServerTest.
 */
class IntegrationTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        test = new SpecterServer(folder);
        test.run("join Alex", "join Bob", "join Carol", "op Alex", "lp user Carol permission set specter.see true");
        // A tick passes before Alex vanishes, since the LuckPerms test below shows permission
        // changes from that plugin are applied on a tick.
        test.ticks(1);
        test.run("as Alex /vanish");
        // Reading the setup's output here keeps its lines out of the checks that follow.
        test.output();
    }

    @Test
    void placeholdersAnswerFromTheViewersSide() throws Exception {
        // Without a viewer the counts are the public ones: three online less Alex gives 2 visible
        // and 0 vanished.
        assertTrue(test.run("papi parse Alex %specter_vanished% %specter_status% %specter_visible_count% %specter_vanished_count%")
                .contains("[console] true vanished 2 0"));
        String rel = "%rel_specter_vanished% %rel_specter_status% %rel_specter_visible_count% %rel_specter_vanished_count%";
        // Bob can't see Alex, so Alex reads as not vanished and unavailable, and the counts match
        // the public view, 2 and 0.
        assertTrue(test.run("papi parserel Bob Alex " + rel).contains("[console] false unavailable 2 0"));
        // Carol sees Alex, so all three count as visible and Alex is the 1 vanished player.
        assertTrue(test.run("papi parserel Carol Alex " + rel).contains("[console] true vanished 3 1"));
        PlaceholderApiPlugin papi = (PlaceholderApiPlugin) test.server.getPluginManager().getPlugin("PlaceholderAPI");
        Player carol = test.player("Carol");
        Player alex = test.player("Alex");
        // The same call for Carol, made from a pool thread, must give Bob's answer, as the message
        // of the next check states.
        String offThread = CompletableFuture.supplyAsync(() -> papi.setPlaceholders(carol, alex, rel)).get();
        assertEquals("false unavailable 2 0", offThread, "off the server thread nothing is revealed");
        assertTrue(test.run("specter debug").contains("integrations=PlaceholderAPI LuckPerms EssentialsX(message-privacy)"));
    }

    @Test
    void essentialsMessagesToUnseenPlayersAreBlockedAndRepliesFollowTheRecordedPartner() throws Exception {
        // Bob writes to Alex while Alex is visible, so Essentials records Alex as Bob's reply
        // partner; then Alex vanishes again.
        test.run("vanish off Alex", "as Bob /msg Alex hi", "vanish on Alex");
        String reply = test.run("as Bob /r still there?");
        // The reply to the now-hidden partner is refused, and Alex receives no line.
        assertTrue(reply.contains("[Bob] That player is not available.") && !reply.contains("[Alex]"), "Essentials' reply is checked by the hook");
        test.run("as Carol /msg Bob hey");
        // Carol's message makes her Bob's partner, and she is visible to him, so the reply reaches
        // her.
        assertTrue(test.run("as Bob /r hey").contains("[Carol] [Bob -> me] hey"));
        test.run("nick Alex Shadow");
        test.ticks(1);
        // After a tick the nickname is known, and the lower-case "shadow" is refused just like the
        // name.
        assertTrue(test.run("as Bob /msg shadow hi").contains("[Bob] That player is not available."));
    }

    @Test
    void luckPermsChangesRefreshOnATickAndHooksFollowThePlugins() throws Exception {
        SpecterAPI api = test.server.getServicesManager().load(SpecterAPI.class);
        test.run("join Dan", "lp user Dan permission set specter.use true");
        test.ticks(1);
        // Dan vanishes and loses specter.use in the same run; the check below shows him still
        // vanished until a tick passes.
        test.run("as Dan /vanish", "lp user Dan permission unset specter.use");
        assertTrue(api.isVanished(test.player("Dan").getUniqueId()));
        test.ticks(1);
        assertFalse(api.isVanished(test.player("Dan").getUniqueId()), "losing specter.use unvanishes a tick later");
        assertFalse(test.output().contains("Dan joined the game"), "silently");

        test.server.getPluginManager().disablePlugin(test.server.getPluginManager().getPlugin("LuckPerms"));
        test.ticks(1);
        // After disabling LuckPerms and one tick, it drops out of the debug list.
        assertTrue(test.run("specter debug").contains("integrations=PlaceholderAPI EssentialsX(message-privacy)"));
        test.server.getPluginManager().enablePlugin(test.server.getPluginManager().getPlugin("LuckPerms"));
        // Re-enabling brings it back with no tick; the check is a prefix, so it matches with or
        // without the "(message-privacy)" suffix.
        assertTrue(test.run("specter debug").contains("integrations=PlaceholderAPI LuckPerms EssentialsX"));
    }

    @Test
    void theApiServiceAnswersAndActs() throws Exception {
        SpecterAPI api = test.server.getServicesManager().load(SpecterAPI.class);
        Player alex = test.player("Alex");
        Player bob = test.player("Bob");
        assertEquals(Set.of(alex.getUniqueId()), api.getVanishedPlayers());
        // Three online less one vanished gives 2.
        assertEquals(2, api.getVisiblePlayerCount());
        assertFalse(api.canSee(bob, alex));
        assertTrue(api.canSee(test.player("Carol"), alex));
        // Bob lacks specter.use, so vanish returns false.
        assertFalse(api.vanish(bob), "Bob may not vanish");
        assertTrue(api.unvanish(alex) && api.canSee(bob, alex));
        test.run("lp user Bob permission set specter.use true");
        // refreshPermissions applies the new permission at once, so Bob can vanish with no tick in
        // between.
        api.refreshPermissions(bob);
        assertTrue(api.vanish(bob) && api.isVanished(bob.getUniqueId()));
    }
}
