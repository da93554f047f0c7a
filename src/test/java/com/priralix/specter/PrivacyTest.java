/*
 * Job 9, the server-list ping; job 10, the player command guard; job 11, the completion guard.
 * Alex is vanished; Alan and Bob can't see him.
 */
package com.priralix.specter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Every test starts with Alex vanished as an operator, and with three aliases in commands.yml to
 * test how the guard judges expanded commands.
 */
class PrivacyTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        // In the commands.yml alias format $1 is a required argument, $$1 an optional one and $2-
        // the rest of the line, so whisp forwards a target and a text, maybe an optional target,
        // and who runs list.
        Files.writeString(folder.resolve("commands.yml"), "aliases:\n  whisp:\n  - \"msg $1 $2-\"\n  maybe:\n  - \"msg $$1 hi\"\n  who:\n  - list\n");
        test = new SpecterServer(folder);
        test.run("join Alex", "join Alan", "join Bob", "op Alex", "as Alex /vanish");
        test.output();
    }

    @Test
    void pingLeavesVanishedPlayersOut() {
        // Three online less Alex gives 2; the sample names are sorted because their order isn't
        // fixed.
        PaperServerListPingEvent ping = test.server.ping();
        assertEquals(2, ping.getNumPlayers());
        assertEquals(List.of("Alan", "Bob"), ping.getListedPlayers().stream().map(PaperServerListPingEvent.ListedPlayerInfo::name).sorted().toList());
    }

    @Test
    void targetRulesCompleteVisiblePrefixesAndRefuseHiddenAmbiguousOrUnknownTargets() throws Exception {
        // The prefix al fits Alan and Alex; Alex is hidden from Bob, so the message goes to Alan.
        assertTrue(test.run("as Bob /msg al hi").contains("[Alan] [Bob -> me] hi"), "Alex is skipped, so al is Alan alone");
        assertTrue(test.run("as Bob /msg Alex hi").contains("[Bob] That player is not available."));
        // An unknown name gets the same answer as a hidden one, so Bob can't tell the two apart.
        assertTrue(test.run("as Bob /msg Zed hi").contains("[Bob] That player is not available."));
        test.run("vanish off Alex");
        // With Alex visible again, al fits two players and is refused as ambiguous.
        assertTrue(test.run("as Bob /tp al").contains("[Bob] That player is not available."), "ambiguous");
        // @s resolves to Bob himself, whom he can always see.
        assertTrue(test.run("as Bob /msg @s hi").contains("[Bob] [Bob -> me] hi"));
        // @a is refused for Bob even with nobody vanished, since he can't see every level.
        assertTrue(test.run("as Bob /tp @a").contains("[Bob] That player is not available."));
        assertFalse(test.run("as Alex /tp @a").contains("not available"), "Alex sees every level");
    }

    @Test
    void hiddenRestrictedReplyAndStaffCommands() throws Exception {
        // The hidden list command is answered from the players Bob can see: 2 of them.
        assertTrue(test.run("as Bob /list").contains("[Bob] There are 2 players online: Alan, Bob"));
        assertTrue(test.run("as Alex /list").contains("[Alex] There are 3 players online"), "the real command for those who see all");
        // A restricted command gets the server's unknown-command answer, so it looks as if it
        // didn't exist.
        assertTrue(test.run("as Bob /seen Alan").contains("[Bob] Unknown or incomplete command."));
        assertTrue(test.run("as Bob /specter help").contains("[Bob] Unknown or incomplete command."));
        // The command list sent to Bob's client leaves out vanish, while Alex's keeps it.
        assertFalse(test.player("Bob").getSentCommands().contains("vanish"));
        assertTrue(test.player("Alex").getSentCommands().contains("vanish"));
    }

    @Test
    void replyCommandsNeedAMutuallyVisiblePartnerWhenEssentialsDoesNotGuard() throws Exception {
        // With the Essentials hook off, Specter checks reply commands itself.
        test.configure("essentialsx: true", "essentialsx: false");
        test.reload("specter reload");
        // Bob has written to nobody yet, so there is no partner to reply to.
        assertTrue(test.run("as Bob /r hi").contains("[Bob] That player is not available."), "no partner yet");
        // ala is a prefix of Alan alone, which records Alan as Bob's partner; the tick lets Alan's
        // new permission apply.
        test.run("as Bob /msg ala hi", "lp user Alan permission set specter.use true");
        test.ticks(1);
        assertTrue(test.run("as Bob /r yo").contains("[Alan] [Bob -> me] yo"));
        test.run("as Alan /vanish");
        // Once Alan vanishes, Bob can't see his partner and the reply is refused.
        assertTrue(test.run("as Bob /r yo").contains("[Bob] That player is not available."));
    }

    @Test
    void formattedAliasesAreJudgedByWhatTheyExpandTo() throws Exception {
        // $2- gathers "hi there", and the target Alan is visible, so the expanded msg runs.
        assertTrue(test.run("as Bob /whisp Alan hi there").contains("[Alan] [Bob -> me] hi there"), "a visible target passes");
        assertTrue(test.run("as Bob /whisp Alex hi").contains("[Bob] That player is not available."));
        // With no arguments $1 is missing, and the alias is refused rather than run.
        assertTrue(test.run("as Bob /whisp").contains("[Bob] That player is not available."), "a missing $1");
        assertTrue(test.run("as Bob /maybe").contains("[Bob] That player is not available."), "an optional $$1 left empty names nobody");
        // who expands to list, which Bob may not run as written, so he is refused instead of
        // getting the filtered list.
        assertTrue(test.run("as Bob /who").contains("[Bob] That player is not available."), "list is hidden from Bob");
    }

    @Test
    void genericGuardRefusesMentionsOfHiddenPlayersByNameOrNickname() throws Exception {
        // With the generic guard off, /foo Alex falls through to the server's unknown-command
        // answer.
        assertTrue(test.run("as Bob /foo Alex").contains("[Bob] Unknown or incomplete command"), "the generic guard is off");
        test.configure("generic-target-guard: false", "generic-target-guard: true");
        test.reload("specter reload");
        assertTrue(test.run("as Bob /foo Alex").contains("[Bob] That player is not available."));
        // Only mentions of hidden players are refused; Alan falls through to the unknown-command
        // answer.
        assertTrue(test.run("as Bob /foo Alan").contains("[Bob] Unknown or incomplete command"));
        test.run("nick Alex Ghost");
        test.ticks(1);
        // After a tick the nickname Ghost is known, so its prefix gho is refused too.
        assertTrue(test.run("as Bob /whisper gho hi").contains("[Bob] That player is not available."), "the nickname is known");
    }

    @Test
    void completionsNamingHiddenPlayersOrCommandsAreRemoved() throws Exception {
        assertEquals(List.of("Alan", "Bob"), test.server.tabComplete(test.player("Bob"), "/tp ").stream().sorted().toList());
        assertEquals(List.of(), test.server.tabComplete(test.player("Bob"), "/vanish "));
        // The console sees all three players.
        assertEquals(3, test.server.tabComplete(test.server.getConsoleSender(), "/tp ").size(), "the console gets everything");
        test.run("nick Alex Gh.st");
        test.ticks(1);
        // The listener runs at LOW priority and adds four completions, so they are in place when
        // Specter filters them.
        test.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            public void suggest(AsyncTabCompleteEvent event) {
                event.completions().add(new AsyncTabCompleteEvent.Completion("kick", Component.text("kick Alex")));
                event.completions().add(new AsyncTabCompleteEvent.Completion("Alan", null));
                event.completions().add(new AsyncTabCompleteEvent.Completion("&aAlex", null));
                event.completions().add(new AsyncTabCompleteEvent.Completion("see Gh.st", null));
                event.setHandled(true);
            }
        }, test.specter());
        // Only Alan survives: kick names Alex in its tooltip, &aAlex hides him behind a colour
        // code, and see Gh.st uses his nickname.
        assertEquals(List.of("Alan"), test.server.tabComplete(test.player("Bob"), "/x "), "a tooltip, a colour code or a nickname names Alex");
        // Alex sees all four completions.
        assertEquals(4, test.server.tabComplete(test.player("Alex"), "/x ").size());
    }
}
