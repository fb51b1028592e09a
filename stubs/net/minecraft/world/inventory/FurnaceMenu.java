// Stand-in for Minecraft's net.minecraft.world.inventory.FurnaceMenu (plain; members the mod calls).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A furnace's three slots (input, fuel, result) above the player's inventory. */
public class FurnaceMenu extends AbstractContainerMenu {
    private final Container container;

    public FurnaceMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(3));
    }

    public FurnaceMenu(int containerId, Inventory playerInventory, Container container) {
        super(MenuType.FURNACE, containerId);
        this.container = container;
        addSlot(new Slot(container, 0, 56, 17));
        addSlot(new Slot(container, 1, 56, 53));
        // This is a plain slot, so items can be put into the result; the game's furnace result
        // slot refuses them.
        addSlot(new Slot(container, 2, 116, 35));
        addStandardInventorySlots(playerInventory, 8, 84);
    }

    @Override
    public boolean stillValid(Player player) { return container.stillValid(player); }

    /** Shift-click: out of the furnace into the inventory, or from the inventory into input/fuel. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < 3 ? moveItemStackTo(stack, 3, slots.size(), true)
                : moveItemStackTo(stack, container.canPlaceItem(1, stack) ? 1 : 0, container.canPlaceItem(1, stack) ? 2 : 1, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }
}
