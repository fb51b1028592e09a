// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity (plain; members the mod calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 27);
    }

    @Override
    protected String defaultName() { return "Chest"; }
}
