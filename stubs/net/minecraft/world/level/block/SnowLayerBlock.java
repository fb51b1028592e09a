// Stand-in for Minecraft's net.minecraft.world.level.block.SnowLayerBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Snow of 1..8 layers; collision is one layer lower than the snow, so one layer has none. */
public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LAYERS);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        int layers = state.getValue(LAYERS);
        return layers <= 1 ? Shapes.empty() : box(0, 0, 0, 16, (layers - 1) * 2, 16);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return box(0, 0, 0, 16, state.getValue(LAYERS) * 2, 16);
    }

    /**
     * This stub takes no placement context, so only one layer is replaceable; Minecraft also lets
     * more snow be added below eight layers.
     */
    @Override
    public boolean canBeReplaced(BlockState state) { return state.getValue(LAYERS) == 1; }
}
