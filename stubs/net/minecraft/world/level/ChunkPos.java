// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos (plain; members the mod calls).
package net.minecraft.world.level;

/**
 * Hashed as 31*x+z here, unlike Minecraft's ChunkPos, which mixes them differently.
 */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static long asLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    @Override
    public int hashCode() { return 31 * x + z; }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
