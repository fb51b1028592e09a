// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity (plain; members the mod calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Slot 0 input, 1 fuel, 2 result. No smelting happens here. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_FUEL = 1, SLOT_RESULT = 2;

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 3);
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new FurnaceMenu(id, inventory, this);
    }

    /** Fuel goes in the fuel slot only; nothing is put into the result slot. */
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == SLOT_RESULT) return false;
        if (slot == SLOT_FUEL) return isFuel(stack);
        return true;
    }

    public static boolean isFuel(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Fuel is a fixed list of item names in this stub; Minecraft looks items up in its fuel
        // table, where more items burn.
        String p = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return p.equals("coal") || p.equals("charcoal") || p.equals("coal_block") || p.equals("lava_bucket")
                || p.equals("stick") || p.equals("blaze_rod") || p.endsWith("_planks") || p.endsWith("_log")
                || p.endsWith("_wood") || p.equals("bamboo") || p.endsWith("_sapling");
    }
}
