// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (plain; an item that places its block).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(context);
    }

    /**
     * Puts the block's default state in the clicked block when that is replaceable, else against the
     * clicked face; refused when the spot is taken, the block cannot stand there, or a player is in
     * the way. One item is used up (not in creative).
     */
    public InteractionResult place(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.getBlockState(pos).canBeReplaced()) pos = pos.relative(context.getClickedFace());
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        // The game asks the block for its placement state (facing, waterlogging and so on); here
        // it is always the default state.
        BlockState state = getPlacementState(context, pos);
        if (state == null || !state.canSurvive(level, pos)) return InteractionResult.FAIL;
        if (!state.getCollisionShape(level, pos).isEmpty()) {
            AABB box = new AABB(pos);
            // The game checks every entity that blocks building, not only players.
            for (Player p : level.players()) {
                if (!p.isSpectator() && p.getBoundingBox().intersects(box)) return InteractionResult.FAIL;
            }
        }
        if (!level.setBlock(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        if (player == null || !player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** The state to place; the block's default. */
    protected BlockState getPlacementState(UseOnContext context, BlockPos pos) {
        return block.defaultBlockState();
    }
}
