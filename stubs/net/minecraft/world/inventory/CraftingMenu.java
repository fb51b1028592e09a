// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu (plain; a crafting table's 3x3 grid).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Slot 0 result, 1-9 grid, 10-36 main inventory, 37-45 hotbar. */
public class CraftingMenu extends AbstractCraftingMenu {
    private final ContainerLevelAccess access;

    public CraftingMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId, 3, 3, playerInventory.player);
        this.access = access;
        addResultSlot(124, 35);
        addCraftingGridSlots(30, 17);
        addStandardInventorySlots(playerInventory, 8, 84);
    }

    /** Shift-click, declared here as in the game (the workflow recorder's mixin targets it). */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return super.quickMoveStack(player, index);
    }

    @Override
    protected int inventoryStart() {
        return 10;
    }

    @Override
    protected int inventoryEnd() {
        return 46;
    }

    /** Valid while the player is within 8 blocks of the table (always when opened without a place). */
    @Override
    public boolean stillValid(Player player) {
        // The game also needs the block at this place to still be a crafting table; this stub
        // checks only the distance.
        return access.pos().map(p -> player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= 64.0)
                .orElse(true);
    }
}
