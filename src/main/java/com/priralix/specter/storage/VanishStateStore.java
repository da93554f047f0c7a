/*
 * Keeps the set of vanished player UUIDs in states.yml, loading it at startup and writing changes
 * on a single daemon writer thread. load reads and strictly validates the file, and falls back to
 * states.yml.bak when the main file fails to parse. scheduleSave replaces the in-memory set and
 * reschedules one pending write, so a burst of changes becomes one save, and the oldest unsaved
 * change waits at most maxDelaySeconds. writeStates copies the current file to the backup only
 * after it re-validates, then writes the new YAML; a failure marks the state dirty and retries.
 * close flushes dirty state and waits for the writer.
 */
package com.priralix.specter.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.priralix.specter.config.ConfigStore;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Persists vanished UUIDs with coalescing and bounded dirty age. */
public final class VanishStateStore implements AutoCloseable {
    private final Path statesPath;
    private final Logger logger;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> pendingSave;
    /**
     * Last set passed to scheduleSave or returned by load; always immutable, so the writer can use
     * it outside the lock.
     */
    private Set<UUID> vanished = Set.of();
    /**
     * System.nanoTime of the first change since the last hand-off to the writer; only meaningful
     * while dirty is true.
     */
    private long dirtySince;
    private boolean dirty;
    private boolean closed;

    /**
     * Written on the writer thread and read by other threads, hence volatile; holds the last
     * failure's toString or "none".
     */
    private volatile String lastError = "none";
    private volatile long saveCount;

    /** @param dataDirectory directory that holds states.yml */
    public VanishStateStore(Path dataDirectory, Logger logger) {
        this.statesPath = dataDirectory.resolve("states.yml");
        this.logger = logger;
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Specter-state-writer");
            // Daemon, so the writer thread alone does not keep the JVM alive; close still waits
            // for it.
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Loads persisted UUIDs, validates them, and falls back to the backup if the file is invalid. */
    public Set<UUID> load() throws IOException, InvalidConfigurationException {
        // A missing file means nobody is vanished, and no backup is consulted in that case.
        if (!Files.exists(statesPath)) return Set.of();
        try { vanished = readStates(statesPath); }
        catch (IOException | InvalidConfigurationException | IllegalArgumentException ex) {
            Path backup = statesPath.resolveSibling("states.yml.bak");
            if (!Files.exists(backup)) {
                // With no backup there is nothing to recover, so startup is refused rather than
                // replacing the bad file with an empty set.
                throw new IOException("Invalid states.yml; preserve it and restore a backup before starting", ex);
            }
            // The backup is read first, so if it is also invalid this throws before any file is
            // copied.
            Set<UUID> recovered = readStates(backup);
            // Keeps the bad file under a timestamped name such as states.yml.corrupt-<millis>
            // before the backup overwrites it.
            Files.copy(statesPath, statesPath.resolveSibling("states.yml.corrupt-" + System.currentTimeMillis()));
            Files.copy(backup, statesPath, StandardCopyOption.REPLACE_EXISTING);
            vanished = recovered;
            logger.warning("Recovered states.yml from last valid backup; corrupt file preserved.");
        }
        return vanished;
    }

    /** Strictly parses and de-duplicates stored UUIDs or throws. */
    private static Set<UUID> readStates(Path path) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = ConfigStore.loadYaml(path);
        ConfigStore.requireInt(yaml, "state-version", 1, 1);
        // The pattern match rejects both a missing key and a value that is not a list.
        if (!(yaml.get("vanished") instanceof List<?> values)) throw new IllegalArgumentException("vanished must be a UUID list");
        var result = new HashSet<UUID>();
        for (Object value : values) {
            if (!(value instanceof String text)) throw new IllegalArgumentException("Invalid UUID");
            UUID id = UUID.fromString(text);
            // The round trip rejects any text that does not print back as the same canonical UUID,
            // ignoring case.
            if (!id.toString().equalsIgnoreCase(text)) throw new IllegalArgumentException("Noncanonical UUID");
            result.add(id);
        }
        // Duplicates have collapsed in the HashSet; the result is an immutable copy.
        return Set.copyOf(result);
    }

    /** Coalesces a state change into the pending YAML save. */
    public synchronized void scheduleSave(Set<UUID> vanishedSnapshot, int delaySeconds, int maxDelaySeconds) {
        if (closed) return;
        var next = Set.copyOf(vanishedSnapshot);
        // Skips only when the set is unchanged and nothing is waiting to be written; after a
        // failed write leaves dirty set, an identical snapshot still reschedules.
        if (next.equals(vanished) && !dirty) return;
        vanished = next;
        long now = System.nanoTime();
        // dirtySince is set only on the first change, so later changes cannot push the deadline
        // back.
        if (!dirty) { dirty = true; dirtySince = now; }
        if (pendingSave != null) pendingSave.cancel(false);
        // Example: with maxDelaySeconds 30 and delaySeconds 5, if the first change was 28 s ago,
        // remaining is 2 s and the save runs in 2 s rather than 5; once past the cap the delay
        // clamps to 0.
        long remaining = TimeUnit.SECONDS.toNanos(maxDelaySeconds) - (now - dirtySince);
        long delay = Math.max(0L, Math.min(TimeUnit.SECONDS.toNanos(delaySeconds), remaining));
        pendingSave = executor.schedule(this::writeStates, delay, TimeUnit.NANOSECONDS);
    }

    /** Writes the snapshot, backing up the previous file only after it validates. */
    private void writeStates() {
        Set<UUID> snapshot;
        // The snapshot is taken and dirty cleared under the lock, so a change arriving during the
        // write sets dirty again and schedules another save.
        synchronized (this) { snapshot = vanished; dirty = false; pendingSave = null; }
        try {
            Files.createDirectories(statesPath.getParent());
            var yaml = new YamlConfiguration();
            yaml.set("state-version", 1);
            yaml.set("vanished", snapshot.stream().map(UUID::toString).sorted().toList());
            if (Files.exists(statesPath)) {
                // Re-parses the current file before it overwrites the backup, so an invalid file
                // throws here and the last good backup survives.
                readStates(statesPath);
                Files.copy(statesPath, statesPath.resolveSibling("states.yml.bak"), StandardCopyOption.REPLACE_EXISTING);
            }
            ConfigStore.writeText(statesPath, yaml.saveToString());
            lastError = "none";
            saveCount++;
        } catch (Exception ex) {
            synchronized (this) {
                dirty = true;
                // Retries in 5 seconds only if the store is still open and no newer save is
                // already queued.
                if (!closed && pendingSave == null) pendingSave = executor.schedule(this::writeStates, 5, TimeUnit.SECONDS);
            }
            // Each distinct error is logged once; identical failures on later retries stay quiet.
            if (!lastError.equals(ex.toString())) {
                logger.log(Level.SEVERE, "Could not save vanish states; retry scheduled", ex);
            }
            lastError = ex.toString();
        }
    }

    public String getLastError() { return lastError; }
    public long getSaveCount() { return saveCount; }

    /** Flushes pending state and waits up to 15 seconds for the writer to finish. */
    @Override public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (pendingSave != null) pendingSave.cancel(false);
            // The final write is queued before shutdown, and shutdown still runs tasks that were
            // already submitted.
            if (dirty) executor.execute(this::writeStates);
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(15, TimeUnit.SECONDS)) {
                logger.severe("State writer did not finish within 15 seconds; inspect states.yml before restart.");
                executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }
}
