// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap (plain; members the mod calls).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /** Which blocks count when looking for the top of a column. */
    public enum Types {
        WORLD_SURFACE, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        public boolean isOpaque(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE -> !state.isAir();
                case OCEAN_FLOOR -> state.blocksMotion();
                case MOTION_BLOCKING -> state.blocksMotion() || !state.getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                        && !state.is(net.minecraft.tags.BlockTags.LEAVES);
            };
        }
    }
}
