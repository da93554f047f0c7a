/*
 * Job 1: Specter starts inside the stand-in server, refuses a half start on a broken config.yml, and
 * saves the vanish state on stop.
 */
package com.priralix.specter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priralix.specter.api.SpecterAPI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server is opened in try-with-resources inside each test, so it stops before the saved state
 * file is read.
 */
class StartStopTest {
    @TempDir
    Path folder;

    @Test
    void enablesWithItsFilesCommandsAndServiceThenSavesStateOnStop() throws Exception {
        Path data = folder.resolve("plugins/Specter");
        try (SpecterServer test = new SpecterServer(folder)) {
            assertTrue(test.specter().isEnabled());
            assertTrue(test.output().contains("Specter 1.0.0 by Example Dev"));
            assertTrue(Files.exists(data.resolve("config.yml")) && Files.exists(data.resolve("messages.yml")));
            // The short alias v must be in the command map.
            assertNotNull(test.server.getCommandMap().getCommand("v"));
            // The service is fetched before any player joins and is asked again after Alex
            // vanishes.
            SpecterAPI api = test.server.getServicesManager().load(SpecterAPI.class);
            test.run("join Alex", "op Alex", "as Alex /vanish");
            assertTrue(api.isVanished(test.player("Alex").getUniqueId()));
        }
        // Closing disables the plug-ins, after which states.yml must hold Alex's offline-mode
        // UUID.
        assertTrue(Files.readString(data.resolve("states.yml")).contains(org.bukkit.Server.offlineUuid("Alex").toString()));
    }

    @Test
    void brokenConfigLeavesSpecterDisabled() throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/Specter"));
        // An unclosed flow sequence is not valid YAML, and writing it before start makes it the
        // file Specter reads on its first enable.
        Files.writeString(data.resolve("config.yml"), "general: [broken");
        try (SpecterServer test = new SpecterServer(folder)) {
            assertFalse(test.specter().isEnabled());
            assertTrue(test.output().contains("Specter startup failed"));
            // No SpecterAPI service is registered when startup fails.
            assertEquals(null, test.server.getServicesManager().load(SpecterAPI.class));
        }
    }
}
