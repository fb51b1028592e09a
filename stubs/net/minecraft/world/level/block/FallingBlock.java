// Stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Sand, gravel and the like; here they stay where they are put. */
public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        // Unlike Minecraft's fence gate, this stub defines only facing and open, with no in_wall
        // or powered property.
        super(properties);
    }
}
