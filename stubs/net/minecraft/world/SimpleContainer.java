// Stand-in for Minecraft's net.minecraft.world.SimpleContainer (plain; a fixed number of item slots).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) items[i] = stacks[i];
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }

    /** Merges the stack into matching slots, then free ones; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        for (int i = 0; i < items.length && !rest.isEmpty(); i++) {
            ItemStack s = items[i];
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, rest)) continue;
            int move = Math.min(rest.getCount(), getMaxStackSize(s) - s.getCount());
            if (move > 0) {
                s.grow(move);
                rest.shrink(move);
            }
        }
        for (int i = 0; i < items.length && !rest.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = rest.split(getMaxStackSize(rest));
            }
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack s : items) {
            if (s.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < getMaxStackSize(s)) return true;
        }
        return false;
    }

    public List<ItemStack> getItems() {
        return Collections.unmodifiableList(new ArrayList<>(java.util.Arrays.asList(items)));
    }
}
