// Stand-in for Minecraft's net.minecraft.world.Container (plain; numbered item slots).
package net.minecraft.world;

import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Slots of items. Implementations give size, get and set; the rest has plain defaults. */
public interface Container {
    /**
     * Gives defaults to isEmpty, removeItem, removeItemNoUpdate, setChanged and stillValid, which
     * the game's interface leaves abstract, and stillValid here accepts every player.
     */
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    /** Takes up to n items out of a slot. */
    default ItemStack removeItem(int slot, int n) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || n <= 0) return ItemStack.EMPTY;
        ItemStack part = s.split(n);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        else setChanged();
        return part;
    }

    /** Takes the whole slot out. */
    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }

    default int getMaxStackSize() {
        return 99;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    default void setChanged() {
    }

    default boolean stillValid(Player player) {
        return true;
    }

    default void startOpen(ContainerUser user) {
    }

    default void stopOpen(ContainerUser user) {
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    default int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }
}
