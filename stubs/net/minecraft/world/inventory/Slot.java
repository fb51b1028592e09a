// Stand-in for Minecraft's net.minecraft.world.inventory.Slot (plain; one container slot shown in a menu).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    /** Position in the menu's slot list (set when added). */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() {
        container.setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return container.canPlaceItem(slot, stack);
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int n) {
        return container.removeItem(slot, n);
    }

    /** Called after a player took the stack out. */
    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    /** Takes up to n (bounded by max) if the player may; the slot's onTake runs. */
    public ItemStack safeTake(int n, int max, Player player) {
        if (!mayPickup(player) || !hasItem()) return ItemStack.EMPTY;
        ItemStack taken = remove(Math.min(n, max));
        if (!taken.isEmpty()) onTake(player, taken);
        return taken;
    }

    /** Puts up to n of the stack in (same item or empty slot); returns what is left of it. */
    public ItemStack safeInsert(ItemStack stack, int n) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack have = getItem();
        int room = getMaxStackSize(stack) - (have.isEmpty() ? 0 : have.getCount());
        int move = Math.min(Math.min(n, stack.getCount()), room);
        if (move <= 0) return stack;
        if (have.isEmpty()) {
            set(stack.split(move));
        } else if (ItemStack.isSameItemSameComponents(have, stack)) {
            stack.shrink(move);
            have.grow(move);
            setChanged();
        }
        return stack;
    }

    public ItemStack safeInsert(ItemStack stack) {
        return safeInsert(stack, stack.getCount());
    }
}
