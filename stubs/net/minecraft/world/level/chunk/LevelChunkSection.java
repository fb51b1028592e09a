// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection (plain; members the mod calls).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states; the array is made on the first non-air block. */
public class LevelChunkSection {
    private BlockState[] states;
    private int nonAir;

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    public BlockState getBlockState(int x, int y, int z) {
        if (states == null) return Blocks.AIR.defaultBlockState();
        BlockState s = states[index(x & 15, y & 15, z & 15)];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    /** Sets one cell and gives back what was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        if (states == null) {
            if (state.isAir()) return old;
            states = new BlockState[4096];
        }
        states[index(x & 15, y & 15, z & 15)] = state;
        if (old.isAir() && !state.isAir()) nonAir++;
        else if (!old.isAir() && state.isAir()) nonAir--;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }
}
