// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FlowerBlock extends VegetationBlock {
    public FlowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
