// Stand-in for Minecraft's net.minecraft.world.level.block.entity.EnderChestBlockEntity (plain; members the mod calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Holds nothing: each player's ender chest contents live with the player. */
public class EnderChestBlockEntity extends BlockEntity {
    public EnderChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
