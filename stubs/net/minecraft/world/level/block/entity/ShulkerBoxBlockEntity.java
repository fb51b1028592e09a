// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity (plain; members the mod calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlockEntity extends BaseContainerBlockEntity {
    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 27);
    }

    @Override
    protected String defaultName() { return "Shulker Box"; }

    /** Shulker boxes do not hold other shulker boxes. */
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return !(net.minecraft.world.level.block.Block.byItem(stack.getItem()) instanceof net.minecraft.world.level.block.ShulkerBoxBlock);
    }
}
