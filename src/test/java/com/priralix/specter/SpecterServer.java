/*
 * Test helper: the stand-in server started as the README's start command starts it (the stand-in
 * plug-ins and Specter from target/classes) in a temporary working folder, driven by console lines
 * on the test thread, which is the server thread. Everything printed is kept for the assertions.
 */
package com.priralix.specter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import standin.Console;

final class SpecterServer implements AutoCloseable {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final Path folder;
    final Server server;
    private int read;

    SpecterServer(Path folder) throws Exception {
        this.folder = folder;
        this.server = Console.start(folder, new PrintStream(buffer, true, StandardCharsets.UTF_8), List.of(Path.of("target/classes")));
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) throws InterruptedException {
        for (String line : lines) Console.run(server, line);
        return output();
    }

    /** What was printed since the last call. */
    String output() {
        String all = buffer.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    SpecterPlugin specter() {
        return (SpecterPlugin) server.getPluginManager().getPlugin("Specter");
    }

    @Override
    public void close() {
        server.getPluginManager().disablePlugins();
    }
}
