/*
 * Job 6: remembered players are vanished again after a restart and on reconnect, and a corrupt
 * states.yml is kept aside while its backup is restored.
 */
package com.priralix.specter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets its own temporary server folder; closing a SpecterServer and opening another on
 * the same folder stands for a restart.
 */
class PersistenceTest {
    @TempDir
    Path folder;

    /**
     * Vanish state is read through the public API, not from the server's output.
     */
    private boolean vanished(SpecterServer test, String name) {
        return test.specter().getSpecterAPI().isVanished(test.player(name).getUniqueId());
    }

    @Test
    void aVanishedPlayerIsVanishedAgainSilentlyAfterARestart() throws Exception {
        try (SpecterServer test = new SpecterServer(folder)) {
            test.run("join Alex", "op Alex", "as Alex /vanish");
        }
        // Bob joins first so that any join or quit line about Alex would show in the output; the
        // check below finds none.
        try (SpecterServer test = new SpecterServer(folder)) {
            String join = test.run("join Bob", "join Alex");
            assertTrue(vanished(test, "Alex"));
            assertFalse(join.contains("Alex joined the game") || join.contains("Alex left the game"));
        }
    }

    @Test
    void aCorruptStateFileIsKeptAsideAndTheBackupRestored() throws Exception {
        // The offline-mode UUID is worked out from the name, the same one Alex gets when he joins.
        String alex = org.bukkit.Server.offlineUuid("Alex").toString();
        Path data = Files.createDirectories(folder.resolve("plugins/Specter"));
        // An entry that isn't a UUID makes states.yml unreadable, while the backup names Alex.
        Files.writeString(data.resolve("states.yml"), "state-version: 1\nvanished: [not-a-uuid]\n");
        Files.writeString(data.resolve("states.yml.bak"), "state-version: 1\nvanished: [" + alex + "]\n");
        // ops.txt makes Alex an operator on start, so the restored state may apply to him.
        Files.writeString(folder.resolve("ops.txt"), alex);
        try (SpecterServer test = new SpecterServer(folder)) {
            test.run("join Alex");
            assertTrue(vanished(test, "Alex"));
            // The restored backup is written back as states.yml, and the bad file is kept beside
            // it under a states.yml.corrupt- name.
            assertTrue(Files.readString(data.resolve("states.yml")).contains(alex));
            try (var files = Files.list(data)) {
                assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("states.yml.corrupt-")));
            }
        }
        Files.delete(data.resolve("states.yml.bak"));
        // A states.yml with state-version 2 is refused like the corrupt one, and with the backup
        // gone the plugin stays disabled.
        Files.writeString(data.resolve("states.yml"), "state-version: 2\nvanished: []\n");
        try (SpecterServer test = new SpecterServer(folder)) {
            assertFalse(test.specter().isEnabled(), "with no backup the start is refused");
        }
    }

    @Test
    void reconnectKeepsOrDropsTheStateAndAutoVanishOnJoin() throws Exception {
        try (SpecterServer test = new SpecterServer(folder)) {
            // A quit and a rejoin under the shipped settings keep Alex vanished.
            test.run("join Alex", "op Alex", "as Alex /vanish", "quit Alex", "join Alex");
            assertTrue(vanished(test, "Alex"), "keep-state-on-reconnect");
            // Each pair turns a switch from false to true in config.yml, and the reload applies
            // it.
            test.configure("auto-unvanish-on-quit: false", "auto-unvanish-on-quit: true");
            test.reload("specter reload");
            test.run("quit Alex", "join Alex");
            assertFalse(vanished(test, "Alex"), "auto-unvanish-on-quit");
            test.configure("auto-vanish-on-join: false", "auto-vanish-on-join: true");
            test.reload("specter reload");
            // Bob holds both specter.use and specter.joinvanished; Carol, who holds only
            // specter.use, stays visible after her rejoin.
            test.run("join Bob", "lp user Bob permission set specter.use true", "lp user Bob permission set specter.joinvanished true", "quit Bob", "join Bob");
            assertTrue(vanished(test, "Bob"), "auto-vanish-on-join with specter.joinvanished");
            test.run("join Carol", "lp user Carol permission set specter.use true", "quit Carol", "join Carol");
            assertFalse(vanished(test, "Carol"));
        }
    }
}
