// Stand-in for Minecraft's net.minecraft.world.level.block.SaplingBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A sapling; it never grows here. */
public class SaplingBlock extends VegetationBlock {
    public SaplingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
