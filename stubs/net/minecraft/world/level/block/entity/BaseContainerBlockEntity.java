// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity (plain; members the mod calls).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity holding a fixed number of item slots. Sizes that are whole rows of nine open a
 * chest menu of that many rows.
 */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    protected final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.length; }

    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }

    public ItemStack removeItem(int slot, int count) {
        if (slot < 0 || slot >= items.length || items[slot].isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = items[slot].split(count);
        if (items[slot].isEmpty()) items[slot] = ItemStack.EMPTY;
        setChanged();
        return taken;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= items.length) return ItemStack.EMPTY;
        ItemStack s = items[slot];
        items[slot] = ItemStack.EMPTY;
        return s;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.length) return;
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }

    public boolean stillValid(Player player) {
        return !isRemoved() && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5) <= 64.0;
    }

    protected abstract String defaultName();

    /**
     * This stub always gives the literal default name; Minecraft shows a custom name when one is
     * set and a translated name otherwise.
     */
    public Component getDisplayName() { return Component.literal(defaultName()); }

    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        int rows = items.length / 9;
        if (rows < 1 || items.length % 9 != 0) return null;
        MenuType<ChestMenu> type = rows == 6 ? MenuType.GENERIC_9x6 : rows == 5 ? MenuType.GENERIC_9x5 : MenuType.GENERIC_9x3;
        return new ChestMenu(type, id, inventory, this, rows);
    }
}
