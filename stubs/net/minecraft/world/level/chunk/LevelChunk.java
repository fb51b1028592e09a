// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (plain; members the mod calls).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-wide column of the level: 24 sections from minY -64 up, plus its block entities. */
public class LevelChunk {
    /**
     * The section count is fixed in this stub; Minecraft sizes the array from the level's height.
     */
    public static final int SECTIONS = 24;
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[SECTIONS];
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        for (int i = 0; i < SECTIONS; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return pos; }

    public LevelChunkSection[] getSections() { return sections; }

    private int sectionIndex(int y) { return (y - level.getMinY()) >> 4; }

    public BlockState getBlockState(BlockPos p) { return getBlockState(p.getX(), p.getY(), p.getZ()); }

    public BlockState getBlockState(int x, int y, int z) {
        int i = sectionIndex(y);
        if (i < 0 || i >= SECTIONS) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(x & 15, y & 15, z & 15);
    }

    /** Sets a state with no side effects; gives back the old one (null when out of height). */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        // Minecraft's chunk also updates heightmaps and block entities when a state is set; this
        // stub only writes the section.
        int i = sectionIndex(p.getY());
        if (i < 0 || i >= SECTIONS) return null;
        return sections[i].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state);
    }

    public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p); }

    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos(), be); }

    public BlockEntity removeBlockEntity(BlockPos p) { return blockEntities.remove(p); }
}
