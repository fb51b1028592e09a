// Stand-in for Minecraft's net.minecraft.world.level.block.CraftingTableBlock (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Opens a 3x3 crafting menu. */
public class CraftingTableBlock extends Block {
    public CraftingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Unlike Minecraft, this opens the menu on both sides, with a literal title and no level
        // access for the distance check.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new CraftingMenu(id, inv), Component.literal("Crafting")));
        return InteractionResult.SUCCESS;
    }
}
