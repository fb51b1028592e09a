// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (plain; members the mod calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept at one block position; made by Level.setBlock for EntityBlock blocks. */
public class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    protected boolean remove;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }

    public void setBlockState(BlockState state) { this.blockState = state; }

    public void setLevel(Level level) { this.level = level; }

    /**
     * Does nothing in this stub; Minecraft's setChanged marks the chunk to be saved and updates
     * comparators next to it.
     */
    public void setChanged() {
    }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { this.remove = true; }
}
