/*
 * Applied to both the crafting-table menu and the player inventory menu, it runs at the head of
 * quickMoveStack. For the result slot only, it hands a copy of the result to
 * WorkflowRecorder.notePendingQuickCraft. The copy matters because the move that follows changes
 * the stack in that slot.
 */
package mobius.bcb.mixin;

import mobius.bcb.workflow.WorkflowRecorder;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A shift-click on a crafting result moves the stack before the result slot's onTake runs, which
 * then sees it empty: the crafted stack is remembered first, so the CRAFT action still knows it.
 */
@Mixin({CraftingMenu.class, InventoryMenu.class})
public abstract class QuickCraftMixin {

    // HEAD runs before any item moves, so the result slot still holds the crafted stack at this
    // point.
    @Inject(method = "quickMoveStack", at = @At("HEAD"))
    private void bcb$noteQuickCraft(Player player, int index, CallbackInfoReturnable<ItemStack> cir) {
        // Slot 0 is the result slot of both menus.
        if (index == 0) WorkflowRecorder.notePendingQuickCraft(((AbstractContainerMenu) (Object) this).getSlot(0).getItem().copy());
    }
}
