// Stand-in for Minecraft's net.minecraft.world.level.block.TrapDoorBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A trapdoor: a 3/16 plate at the bottom or top when closed, standing against a side when open. */
public class TrapDoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    private final boolean handOpens;

    public TrapDoorBlock(boolean handOpens, BlockBehaviour.Properties properties) {
        super(properties.noOcclusion());
        this.handOpens = handOpens;
        registerDefaultState(defaultBlockState().setValue(HALF, Half.BOTTOM));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // No powered property is defined here, unlike Minecraft's trapdoor, so redstone cannot
        // work it.
        builder.add(FACING, OPEN, HALF, BlockStateProperties.WATERLOGGED);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        if (state.getValue(OPEN)) return DoorBlock.panel(state.getValue(FACING).getOpposite());
        return DoorBlock.panel(state.getValue(HALF) == Half.TOP ? Direction.UP : Direction.DOWN);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!handOpens) return InteractionResult.PASS;
        // Only OPEN flips here; Minecraft's trapdoor also plays its open or close sound.
        level.setBlock(pos, state.setValue(OPEN, !state.getValue(OPEN)), 3);
        return InteractionResult.SUCCESS;
    }
}
