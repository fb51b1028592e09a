// Stand-in for Minecraft's net.minecraft.util.Util (plain; members the mod calls).
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Odds and ends: clocks and the background worker pool. */
public final class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    // Daemon threads, so the pool never keeps the process alive.
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)), r -> {
                Thread t = new Thread(r, "Worker-Main-" + WORKERS.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    private Util() {}
}
