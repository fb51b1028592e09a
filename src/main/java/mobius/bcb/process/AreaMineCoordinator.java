/*
 * Keeps a map from a normalized box key to a Job holding the heartbeats of its members.
 * joinOrCreate finds or makes the job for two corners and adds the bot. update refreshes the bot's
 * beat and expires silent members, and leave removes the bot and drops the job once it is empty.
 * isResponsible maps a cell to a band index. The first three methods are synchronized and rebuild
 * the order snapshot whenever membership changes; isResponsible reads that snapshot without
 * locking.
 */
package mobius.bcb.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Shares one mine-area box among the bots that mine it. Each bot beats every tick; the box is cut
 * into contiguous bands along its longer horizontal axis, one band per member in join order, so
 * a cell's owner is O(1) and stays put while the team does. A member that leaves, or stops
 * beating, drops out and its band is spread over those still in.
 */
public final class AreaMineCoordinator {
    private AreaMineCoordinator() {}

    /** A member missing its heartbeat for this long is dropped. */
    private static final long TIMEOUT_NANOS = 5_000_000_000L;

    private static final Map<String, Job> JOBS = new HashMap<>();

    public static final class Job {
        private final int minX, minY, minZ, maxX, maxY, maxZ;
        private final String key;
        /** Bot name -> last heartbeat (nanos); insertion order is the band order. */
        private final LinkedHashMap<String, Long> beats = new LinkedHashMap<>();
        /**
         * Replaced wholesale by reorder and never modified in place, so the unlocked read in
         * isResponsible always sees a whole list.
         */
        private List<String> order = List.of();

        Job(String key, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.key = key;
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }

        public int minX() { return minX; }
        public int minY() { return minY; }
        public int minZ() { return minZ; }
        public int maxX() { return maxX; }
        public int maxY() { return maxY; }
        public int maxZ() { return maxZ; }

        private void reorder() { order = new ArrayList<>(beats.keySet()); }
    }

    public static synchronized Job joinOrCreate(String bot, BlockPos c1, BlockPos c2) {
        int minX = Math.min(c1.getX(), c2.getX()), minY = Math.min(c1.getY(), c2.getY()), minZ = Math.min(c1.getZ(), c2.getZ());
        int maxX = Math.max(c1.getX(), c2.getX()), maxY = Math.max(c1.getY(), c2.getY()), maxZ = Math.max(c1.getZ(), c2.getZ());
        // The corners are sorted first, so either order of the two corners gives the same key and
        // joins the same job.
        String key = minX + "," + minY + "," + minZ + ":" + maxX + "," + maxY + "," + maxZ;
        Job job = JOBS.computeIfAbsent(key, k -> new Job(k, minX, minY, minZ, maxX, maxY, maxZ));
        // put returns null only for a new member; a bot that is already in keeps its place in the
        // band order.
        if (job.beats.put(bot, System.nanoTime()) == null) job.reorder();
        return job;
    }

    public static synchronized void update(Job job, String bot, BlockPos pos) {
        long now = System.nanoTime();
        if (job.beats.put(bot, now) == null) job.reorder();
        boolean changed = false;
        for (Iterator<Map.Entry<String, Long>> it = job.beats.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            // The caller's own beat was just refreshed, so the caller is never expired here.
            if (now - e.getValue() > TIMEOUT_NANOS) {
                it.remove();
                changed = true;
            }
        }
        if (changed) job.reorder();
    }

    public static synchronized void leave(Job job, String bot) {
        if (job.beats.remove(bot) != null) job.reorder();
        // The two-argument remove drops the job only if the key still maps to this very job
        // object.
        if (job.beats.isEmpty()) JOBS.remove(job.key, job);
    }

    public static boolean isResponsible(Job job, String bot, BlockPos cell) {
        List<String> order = job.order;
        int n = order.size();
        int index = order.indexOf(bot);
        // A bot that is not in the job, for example one that has already expired, owns no cells.
        if (index < 0) return false;
        if (n == 1) return true;
        int spanX = job.maxX - job.minX + 1, spanZ = job.maxZ - job.minZ + 1;
        // Ties go to X, so a 10 by 10 box is banded along X.
        boolean alongX = spanX >= spanZ;
        int offset = alongX ? cell.getX() - job.minX : cell.getZ() - job.minZ;
        int span = alongX ? spanX : spanZ;
        // Band = offset * n / span, computed in long to avoid overflow and clamped to 0..n-1 for
        // cells outside the box. E.g. span 10 and n 3: offsets 0-3 fall in band 0, 4-6 in band 1,
        // and 7-9 in band 2.
        int band = (int) Math.min(n - 1L, Math.max(0L, (long) offset * n / span));
        return band == index;
    }
}
