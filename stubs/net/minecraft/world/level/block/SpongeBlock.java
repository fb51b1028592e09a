// Stand-in for Minecraft's net.minecraft.world.level.block.SpongeBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A dry sponge: when placed next to water it soaks it up and turns wet. */
public class SpongeBlock extends Block {
    /** How many steps through water the sponge reaches, and how many water blocks it takes at most. */
    private static final int REACH = 7, MAX = 65;

    public SpongeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Only placement starts soaking here; Minecraft's sponge also tries again when a
        // neighbouring block changes.
        if (oldState.is(this)) return;
        if (soak(level, pos)) level.setBlock(pos, Blocks.WET_SPONGE.defaultBlockState(), 2);
    }

    /** Walks out through touching water cells and removes them; true when any water was taken. */
    private static boolean soak(Level level, BlockPos start) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        ArrayDeque<Integer> depth = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(start);
        depth.add(0);
        seen.add(start);
        int removed = 0;
        while (!queue.isEmpty() && removed < MAX) {
            BlockPos p = queue.poll();
            int d = depth.poll();
            for (Direction dir : Direction.values()) {
                BlockPos n = p.relative(dir);
                if (!seen.add(n)) continue;
                BlockState s = level.getBlockState(n);
                if (!s.getFluidState().is(FluidTags.WATER)) continue;
                if (s.getBlock() instanceof LiquidBlock) {
                    level.setBlock(n, Blocks.AIR.defaultBlockState(), 2);
                } else if (s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED)) {
                    level.setBlock(n, s.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED, false), 2);
                } else {
                    // Kelp, seagrass and the like go away with their water.
                    Block.dropResources(s, level, n);
                    level.setBlock(n, Blocks.AIR.defaultBlockState(), 2);
                }
                removed++;
                if (d + 1 < REACH) {
                    queue.add(n);
                    depth.add(d + 1);
                }
                if (removed >= MAX) break;
            }
        }
        return removed > 0;
    }
}
