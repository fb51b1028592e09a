// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (plain; members the mod calls).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid kind with an amount (8 = full); sources are amount 8. */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return source && !isEmpty(); }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    /** Surface height inside the block, 0..1; a full block when the same fluid lies above. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0f;
        if (type.isSame(level.getFluidState(pos.above()).getType())) return 1f;
        return getOwnHeight();
    }

    public float getOwnHeight() { return amount / 9.0f; }

    /** The block that holds this fluid on its own: a water or lava block with the matching level. */
    public BlockState createLegacyBlock() {
        if (isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState s = (type.is(net.minecraft.tags.FluidTags.LAVA) ? Blocks.LAVA : Blocks.WATER).defaultBlockState();
        // The level never gets the falling offset in this stub; Minecraft adds 8 to it for falling
        // fluid.
        return source ? s : s.setValue(LiquidBlock.LEVEL, Math.max(0, 8 - amount));
    }

    @Override
    public String toString() { return type + "(" + amount + ")"; }
}
