// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A crop on farmland with an age 0..7; it never grows here. */
public class CropBlock extends VegetationBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    /**
     * Only the ground is checked; in Minecraft a crop also needs light level 8 or open sky to
     * survive.
     */
    @Override
    protected boolean mayPlaceOn(BlockState ground) { return ground.is(Blocks.FARMLAND); }
}
