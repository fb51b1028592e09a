// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity (plain; members the mod calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 5-slot hopper; it does not move items here. */
public class HopperBlockEntity extends BaseContainerBlockEntity {
    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 5);
    }

    @Override
    protected String defaultName() { return "Hopper"; }

    /** The container block entity at a position, or null. */
    public static Container getContainerAt(Level level, BlockPos pos) {
        // Unlike Minecraft's, this ignores container entities such as minecarts and does not join
        // double chests.
        return level.getBlockEntity(pos) instanceof Container c ? c : null;
    }
}
