// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu (plain; the player's own inventory window).
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/** Slot 0 result, 1-4 the 2x2 grid, 5-8 head/chest/legs/feet, 9-35 main, 36-44 hotbar, 45 offhand. */
public class InventoryMenu extends AbstractCraftingMenu {
    public static final int CONTAINER_ID = 0;
    private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public InventoryMenu(Inventory playerInventory, boolean active, Player owner) {
        super(null, CONTAINER_ID, 2, 2, owner);
        addResultSlot(154, 28);
        addCraftingGridSlots(98, 18);
        for (int i = 0; i < 4; i++) {
            EquipmentSlot eq = ARMOUR[i];
            // The game's armour slots also stop a player who is not in creative from taking out an
            // item with curse of binding; this slot lets any item be taken.
            addSlot(new Slot(playerInventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    Equippable e = stack.get(DataComponents.EQUIPPABLE);
                    return e != null && e.slot() == eq;
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        addStandardInventorySlots(playerInventory, 8, 84);
        addSlot(new Slot(playerInventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    /** Shift-click, declared here as in the game (the workflow recorder's mixin targets it). */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return super.quickMoveStack(player, index);
    }

    @Override
    protected int inventoryStart() {
        return 9;
    }

    @Override
    protected int inventoryEnd() {
        return 45;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
