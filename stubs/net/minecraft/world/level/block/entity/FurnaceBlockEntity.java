// Stand-in for Minecraft's net.minecraft.world.level.block.entity.FurnaceBlockEntity (plain; members the mod calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /**
     * This stub returns plain text; Minecraft returns a translatable component.
     */
    @Override
    protected String defaultName() { return "Furnace"; }
}
