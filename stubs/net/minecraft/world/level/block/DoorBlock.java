// Stand-in for Minecraft's net.minecraft.world.level.block.DoorBlock (plain; members the mod calls).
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
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A door: a 3/16 thick panel. Closed it lies across its facing; open it turns a quarter. A hand
 * opens it unless it is an iron door.
 */
public class DoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    private final boolean handOpens;

    public DoorBlock(boolean handOpens, BlockBehaviour.Properties properties) {
        super(properties.noOcclusion());
        this.handOpens = handOpens;
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Unlike Minecraft, there is no hinge or powered property, so every open door turns to the
        // same side and redstone never works it.
        builder.add(FACING, OPEN, HALF);
    }

    /** A 3/16 panel against the given side of the cell. */
    static VoxelShape panel(Direction side) {
        return switch (side) {
            case NORTH -> box(0, 0, 0, 16, 16, 3);
            case SOUTH -> box(0, 0, 13, 16, 16, 16);
            case WEST -> box(0, 0, 0, 3, 16, 16);
            case EAST -> box(13, 0, 0, 16, 16, 16);
            case UP -> box(0, 13, 0, 16, 16, 16);
            case DOWN -> box(0, 0, 0, 16, 3, 16);
        };
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        Direction f = state.getValue(FACING);
        return panel(state.getValue(OPEN) ? f.getClockWise() : f.getOpposite());
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!handOpens) return InteractionResult.PASS;
        boolean open = !state.getValue(OPEN);
        // Unlike Minecraft, no sound plays and no game event is sent when the door opens or closes
        // here.
        level.setBlock(pos, state.setValue(OPEN, open), 3);
        // The other half of the door follows.
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState o = level.getBlockState(other);
        if (o.is(this)) level.setBlock(other, o.setValue(OPEN, open), 3);
        return InteractionResult.SUCCESS;
    }
}
