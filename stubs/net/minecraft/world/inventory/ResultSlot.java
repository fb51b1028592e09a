// Stand-in for Minecraft's net.minecraft.world.inventory.ResultSlot (plain; the take-only result of a crafting grid).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final Container craftSlots;

    public ResultSlot(Player player, Container craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    /** Taking the result uses up one item of every grid cell; the grid's change brings the next result. */
    @Override
    public void onTake(Player player, ItemStack stack) {
        // Unlike the game, no crafting remainder (such as the bucket of a milk bucket) is given
        // back to the grid.
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack s = craftSlots.getItem(i);
            if (s.isEmpty()) continue;
            s.shrink(1);
            if (s.isEmpty()) craftSlots.setItem(i, ItemStack.EMPTY);
        }
        craftSlots.setChanged();
    }
}
