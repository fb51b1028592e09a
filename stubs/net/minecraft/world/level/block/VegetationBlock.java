// Stand-in for Minecraft's net.minecraft.world.level.block.VegetationBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A plant without collision that needs dirt-like ground below it. */
public class VegetationBlock extends Block {
    public VegetationBlock(BlockBehaviour.Properties properties) {
        super(properties.noCollision());
    }

    protected boolean mayPlaceOn(BlockState ground) {
        return ground.is(BlockTags.DIRT) || ground.is(Blocks.FARMLAND);
    }

    @Override
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return mayPlaceOn(level.getBlockState(pos.below()));
    }
}
