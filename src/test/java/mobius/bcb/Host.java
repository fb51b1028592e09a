/*
 * Wraps one ExampleServer per test: commands go in as typed lines, ticks advance the server, and
 * said searches the lines it printed since the last clear. Building a Host stops the previous one,
 * so only one runs at a time.
 */
package mobius.bcb;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import example.ExampleServer;

import net.minecraft.server.level.ServerPlayer;

/** The example start, driven from a test: lines in, ticks, and what the players were told. */
final class Host {
    /** The mod's registries are static: the host before is stopped, and a first tick drops its bots. */
    private static Host current;
    final ExampleServer host;

    Host(Path dir) throws Exception {
        if (current != null) current.host.stop();
        current = this;
        // The world sits under the test's temp dir and console output goes nowhere, while printed
        // lines are still kept in host.printed.
        host = new ExampleServer(dir.resolve("world"), new PrintStream(OutputStream.nullOutputStream()));
        host.tick();
    }

    /** Handles each line, as typed into the example. */
    Host run(String... lines) {
        for (String l : lines) host.handle(l);
        return this;
    }

    Host ticks(int n) {
        host.ticks(n);
        return this;
    }

    /** Spawns bot {@code name} for the operator and waits until it is ready. */
    Host spawn(String name) {
        return run("/bot " + name + " spawn").ticks(5);
    }

    ServerPlayer player(String name) {
        return host.server.getPlayerList().getPlayerByName(name);
    }

    boolean said(String text) {
        // A substring match over any printed line, so a short text can also match inside a longer
        // one.
        return host.printed.stream().anyMatch(l -> l.contains(text));
    }

    /** Forgets what was printed so far. */
    Host clear() {
        host.printed.clear();
        return this;
    }
}
