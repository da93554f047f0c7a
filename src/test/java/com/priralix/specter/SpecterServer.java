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

    /** Runs a reload line and lets ticks pass until its answer arrives off the loader thread. */
    String reload(String line) throws InterruptedException {
        StringBuilder seen = new StringBuilder(run(line));
        for (int i = 0; i < 500 && !seen.toString().matches("(?s).*(reloaded|Reload failed).*"); i++) {
            Thread.sleep(10);
            ticks(1);
            seen.append(output());
        }
        return seen.toString();
    }

    /** Rewrites plugins/Specter/config.yml, replacing the first match of each pair's regex. */
    void configure(String... pairs) throws java.io.IOException {
        Path config = folder.resolve("plugins/Specter/config.yml");
        String text = java.nio.file.Files.readString(config);
        for (int i = 0; i < pairs.length; i += 2) text = text.replaceFirst(pairs[i], pairs[i + 1]);
        java.nio.file.Files.writeString(config, text);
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
