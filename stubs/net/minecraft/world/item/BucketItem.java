// Stand-in for Minecraft's net.minecraft.world.item.BucketItem (plain; fills from a source block, empties onto a face).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /**
     * Looks 5 blocks along the player's view. Empty: takes the first water or lava source hit.
     * Full: pours into the block hit when it is replaceable, else into the one before its face
     * (water boils away in the nether).
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Vec3 eye = player.getEyePosition();
        // The game reaches only as far as the player's block interaction range, not a fixed 5
        // blocks.
        Vec3 to = eye.add(player.getViewVector(1.0F).scale(5.0));
        boolean empty = content == Fluids.EMPTY;
        BlockHitResult hit = level.clip(new ClipContext(eye, to, ClipContext.Block.OUTLINE,
                empty ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (empty) {
            FluidState fluid = state.getFluidState();
            // Waterlogged blocks, which the game can drain, give nothing here.
            Item filled = !fluid.isSource() ? null
                    : state.is(Blocks.WATER) ? Items.WATER_BUCKET : state.is(Blocks.LAVA) ? Items.LAVA_BUCKET : null;
            if (filled == null) return InteractionResult.FAIL;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
            exchange(player, hand, stack, new ItemStack(filled));
            return InteractionResult.SUCCESS;
        }
        if (!state.canBeReplaced()) pos = pos.relative(hit.getDirection());
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        if (!(content == Fluids.WATER && level.dimension() == Level.NETHER)) {
            level.setBlock(pos, (content == Fluids.LAVA ? Blocks.LAVA : Blocks.WATER).defaultBlockState(), 11);
        }
        exchange(player, hand, stack, new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }

    /** The used bucket becomes the other one (kept as is in creative). */
    private static void exchange(Player player, InteractionHand hand, ItemStack used, ItemStack result) {
        // In creative the game also adds the filled bucket to the inventory when none is there;
        // this stub gives nothing.
        if (player.isCreative()) return;
        if (used.getCount() == 1) {
            player.setItemInHand(hand, result);
            return;
        }
        used.shrink(1);
        if (!player.getInventory().add(result)) player.drop(result, false);
    }
}
