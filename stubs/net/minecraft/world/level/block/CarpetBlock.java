// Stand-in for Minecraft's net.minecraft.world.level.block.CarpetBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A 1/16 high carpet. */
public class CarpetBlock extends Block {
    public CarpetBlock(BlockBehaviour.Properties properties) {
        // Unlike Minecraft, nothing here stops this carpet staying over air.
        super(properties.shape(box(0, 0, 0, 16, 1, 16)).noOcclusion());
    }
}
