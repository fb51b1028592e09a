// Stand-in for Minecraft's net.minecraft.world.level.block.BaseEntityBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A block with a block entity; a right-click opens the block entity's menu when it has one. */
public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Minecraft's BaseEntityBlock opens no menu on its own; its subclasses do that, so every block
     * here that inherits this gets a menu.
     */
    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof MenuProvider provider)) return InteractionResult.PASS;
        return player.openMenu(provider).isPresent() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
