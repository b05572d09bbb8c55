package com.solrotor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * Test helper: the stand-in server in a folder of its own, loading SolroTor through its
 * plugin.yml from the built classes, as a server loads the jar.
 */
final class StandIn {
    final File root;
    final StandInServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Count of output bytes already returned by run, so each run returns only what was printed
     * after the last one.
     */
    private int read;

    StandIn(File root) throws Exception {
        this.root = root;
        server = new StandInServer(root, new PrintStream(output, true, StandardCharsets.UTF_8));
        // The path is relative to the working directory, so tests must run from the project folder
        // after the classes are built.
        server.load(new File("target/classes"));
    }

    /** Alice, Bob and Carol online, and Bob elected by the other two. */
    static StandIn withLeader(File root) throws Exception {
        StandIn standIn = new StandIn(root);
        standIn.run("join Alice", "join Bob", "join Carol", "Alice: leader vote Bob", "Carol: leader vote Bob");
        return standIn;
    }

    /** Runs console lines and returns what was printed since the last run. */
    String run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
        byte[] all = output.toByteArray();
        // Starts at the first byte not yet returned, so what load printed comes back with the
        // first run.
        String printed = new String(all, read, all.length - read, StandardCharsets.UTF_8);
        read = all.length;
        return printed;
    }

    /** Changes a setting in the data folder's config.yml, then reloads as an admin would. */
    void configure(String path, Object value) throws IOException {
        File file = new File(root, "plugins/SolroTor/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        // The reload's output is consumed here, so the next run does not see it.
        run("leader reload");
    }

    /** Fails unless the output holds every part. */
    static void has(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), "missing \"" + part + "\" in:\n" + output);
        }
    }

    static void hasNot(String output, String part) {
        assertFalse(output.contains(part), "unexpected \"" + part + "\" in:\n" + output);
    }
}
