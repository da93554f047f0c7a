/*
 * Job 12, the restrictions on vanished players with their bypass permissions and the always-on
 * shield, and job 13, silent containers. Vic is vanished without bypasses, Op is vanished and an
 * operator, Bob is visible and can't see either.
 */
package com.priralix.specter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Vic gets specter.use and specter.silent through LuckPerms and a tick to apply them before he
 * vanishes; Op vanishes as an operator.
 */
class RestrictionsTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        test = new SpecterServer(folder);
        test.run("join Vic", "join Op", "join Bob", "op Op", "lp user Vic permission set specter.use true",
                "lp user Vic permission set specter.silent true");
        test.ticks(1);
        test.run("as Vic /vanish", "as Op /vanish");
        test.output();
    }

    /**
     * Each do line must print exactly one of cancelled and allowed, since the != fails when both
     * or neither appear; the result is whether it was cancelled.
     */
    private boolean cancelled(String line) throws InterruptedException {
        String out = test.run(line);
        assertTrue(out.contains("cancelled") != out.contains("allowed"), out);
        return out.contains("cancelled");
    }

    @Test
    void eachRestrictionStopsAVanishedPlayerWithoutItsBypass() throws Exception {
        // Each action is run by vanished Vic, who must be stopped, and by visible Bob, who must
        // not.
        for (String action : new String[]{"break", "place", "fill", "empty", "drop", "pickup", "xp", "hunger", "target",
                "collide", "damage fall", "damage lava", "damage drowning", "damage freeze", "ignite", "attack Bob", "shoot Bob",
                "rightclick Bob", "armorstand", "plate", "tripwire", "use", "bed", "vibration"}) {
            assertTrue(cancelled("do Vic " + action), action);
            assertFalse(cancelled("do Bob " + action), action + " by a visible player");
        }
        // Under the shipped settings contact damage is allowed.
        assertFalse(cancelled("do Vic damage contact"), "contact damage has no key of its own");
        // Raising the food level to 20 is allowed, as the message says.
        assertFalse(cancelled("do Vic hunger 20"), "eating is not a loss");
        // The || means both actions must be allowed for Op.
        assertFalse(cancelled("do Op break") || cancelled("do Op attack Bob"), "an operator bypasses");
        // specter.bypass.break lifts the break restriction only, and no tick passes before the
        // check.
        test.run("lp user Vic permission set specter.bypass.break true");
        assertFalse(cancelled("do Vic break"));
        // /me is refused for Vic with the vanished-player message.
        assertTrue(test.run("as Vic /me waves").contains("[Vic] You can't use that command while vanished."));
        // Death and advancement messages of a vanished player are hidden.
        String lines = test.run("do Vic death", "do Vic advancement");
        assertTrue(lines.contains("[Vic death] message hidden") && lines.contains("[Vic advancement] message hidden"));
    }

    @Test
    void theShieldAndTheKeysFollowAReload() throws Exception {
        // The pairs turn block breaking back on, mute chat, turn environmental damage off for all
        // causes and stop the fall-damage key.
        test.configure("prevent-block-break: true", "prevent-block-break: false", "prevent-chat: false", "prevent-chat: true",
                "prevent-environmental-damage: false", "prevent-environmental-damage: true", "prevent-fall-damage: true", "prevent-fall-damage: false");
        test.reload("specter reload");
        assertFalse(cancelled("do Vic break"));
        // With environmental damage prevented, contact and fall damage are both cancelled, even
        // though prevent-fall-damage is now false.
        assertTrue(cancelled("do Vic damage contact") && cancelled("do Vic damage fall"), "every cause");
        assertFalse(test.run("as Vic hello").contains("<Vic> hello"), "muted chat");
        // Bob can't see Vic, so his attack is cancelled under any settings.
        assertTrue(cancelled("do Bob attack Vic"), "Bob can't see Vic");
        assertTrue(test.run("do Bob shoot Vic").contains("[Bob arrow hitting Vic] cancelled"));
        assertTrue(test.run("do Bob rightclick Vic").contains("[Bob right-click on Vic] cancelled"));
        // Op sees Vic, so his right-click on Vic is allowed.
        assertFalse(cancelled("do Op rightclick Vic"), "Op sees Vic");
    }

    @Test
    void silentContainersOpenReadOnlyCopies() throws Exception {
        // Vic gets a read-only copy with the chest's 3 diamonds, and his use of the real chest is
        // cancelled.
        String chest = test.run("do Vic open chest");
        assertTrue(chest.contains("[Vic] opens 'Viewing CHEST (read-only)' [3 DIAMOND]") && chest.contains("[Vic using the chest] cancelled"));
        // Clicking, dragging and creative moves inside the copy are cancelled.
        assertTrue(cancelled("do Vic click") && cancelled("do Vic drag") && cancelled("do Vic creative"));
        // A double chest opens the half that was clicked, with the same 3 diamonds.
        assertTrue(test.run("do Vic open double_chest").contains("opens 'Viewing CHEST (read-only)' [3 DIAMOND]"), "the clicked half");
        assertTrue(test.run("do Vic open ender_chest").contains("opens 'Viewing ENDER_CHEST (read-only)' []"));
        // A loot barrel can't be opened silently and is refused with a message.
        assertTrue(test.run("do Vic open barrel_loot").contains("[Vic] You can't look into that silently."));
        test.run("do Vic open shulker_box");
        test.configure("shulker-boxes: true", "shulker-boxes: false");
        // The reload closes the open shulker copy, and with shulker boxes now off the next try is
        // refused.
        assertTrue(test.reload("specter reload").contains("[Vic] closes 'Viewing RED_SHULKER_BOX"), "copies close on reload");
        assertTrue(test.run("do Vic open shulker_box").contains("[Vic] You can't look into that silently."));
        assertTrue(test.run("do Bob open chest").contains("[Bob] opens 'CHEST' [3 DIAMOND]"), "a visible player uses the real chest");
        test.run("do Vic open trapped_chest");
        // The server is stopped with the trapped-chest copy open; the output afterwards shows it
        // closed.
        test.close();
        assertTrue(test.output().contains("[Vic] closes 'Viewing TRAPPED_CHEST"), "and on stop");
    }
}
