// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (plain; a player's 41 slots).
package net.minecraft.world.entity.player;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Slots 0-8 hotbar, 9-35 main, 36-39 feet, legs, chest, head, 40 offhand.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final ItemStack[] slots = new ItemStack[41];
    private int selected;
    private final List<ItemStack> nonEquipment = new AbstractList<>() {
        @Override public ItemStack get(int i) { return slots[i]; }
        @Override public ItemStack set(int i, ItemStack s) { ItemStack old = slots[i]; setItem(i, s); return old; }
        @Override public int size() { return INVENTORY_SIZE; }
    };

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    /** The slot of an equipment slot: feet 36 .. head 39, offhand 40, main hand the selected slot; -1 for others. */
    public int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFFHAND -> SLOT_OFFHAND;
            case MAINHAND -> selected;
            default -> -1;
        };
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (isHotbarSlot(slot)) selected = slot;
    }

    public ItemStack getSelectedItem() {
        return slots[selected];
    }

    public ItemStack setSelectedItem(ItemStack stack) {
        ItemStack old = slots[selected];
        setItem(selected, stack);
        return old;
    }

    /** Slots 0-35 as a list (writes go to the inventory). */
    public List<ItemStack> getNonEquipmentItems() {
        return nonEquipment;
    }

    @Override
    public int getContainerSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.length) slots[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (slots[i].isEmpty()) return i;
        return -1;
    }

    /** The first slot (selected, offhand, then 0-35) with the same item and room left; -1 if none. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(slots[selected], stack)) return selected;
        if (hasRemainingSpaceForItem(slots[SLOT_OFFHAND], stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (hasRemainingSpaceForItem(slots[i], stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack have, ItemStack stack) {
        return !have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack) && have.isStackable()
                && have.getCount() < getMaxStackSize(have);
    }

    /**
     * Adds the stack: first onto stacks of the same item, then into free slots (0-35). The given
     * stack shrinks by what went in; true when all of it did.
     */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    /**
     * Given an occupied slot, this refuses and leaves the stack whole; Minecraft merges into that
     * slot when it holds the same item.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!slots[slot].isEmpty()) return false;
            slots[slot] = stack.copyAndClear();
            return true;
        }
        while (!stack.isEmpty()) {
            int i = getSlotWithRemainingSpace(stack);
            if (i < 0) break;
            int move = Math.min(stack.getCount(), getMaxStackSize(slots[i]) - slots[i].getCount());
            slots[i].grow(move);
            stack.shrink(move);
        }
        while (!stack.isEmpty()) {
            int i = getFreeSlot();
            if (i < 0) break;
            slots[i] = stack.split(getMaxStackSize(stack));
        }
        // For a creative player, Minecraft also empties whatever did not fit and returns true;
        // here the leftover stays in the stack.
        return stack.isEmpty();
    }

    /** Adds what fits and drops the rest at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack s : slots) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }
}
