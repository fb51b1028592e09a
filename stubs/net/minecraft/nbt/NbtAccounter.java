// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter (plain; members the mod calls).
package net.minecraft.nbt;

/**
 * Limits what a read may take: a byte quota (each tag costs a small fixed amount plus its payload,
 * see NbtIo) and a nesting depth.
 */
public class NbtAccounter {
    public static final int DEFAULT_NBT_QUOTA = 2 * 1024 * 1024;
    private static final int MAX_DEPTH = 512;
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    /** 2 MiB, as for data from the network. */
    public static NbtAccounter defaultQuota() { return new NbtAccounter(DEFAULT_NBT_QUOTA, MAX_DEPTH); }

    /** No byte limit, for trusted files. */
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, MAX_DEPTH); }

    public void accountBytes(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Tried to account NBT tag with negative size: " + bytes);
        if (usage + bytes > quota)
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: "
                    + (usage + bytes) + " bytes where max allowed: " + quota);
        usage += bytes;
    }

    public void pushDepth() {
        if (depth >= maxDepth) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        depth++;
    }

    public void popDepth() {
        if (depth <= 0) throw new NbtAccounterException("NBT-Accounter tried to pop stack-depth at top-level");
        depth--;
    }
}
