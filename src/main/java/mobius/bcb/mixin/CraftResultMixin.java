/*
 * Injects at the head of the result slot's onTake and passes the player and the taken stack to
 * WorkflowRecorder.onCraft before vanilla handles the take.
 */
package mobius.bcb.mixin;

import mobius.bcb.workflow.WorkflowRecorder;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A player taking a crafting result is recorded as a CRAFT action of a workflow being recorded. */
@Mixin(ResultSlot.class)
public abstract class CraftResultMixin {

    /**
     * At HEAD, the stack is reported as onTake received it. After a shift-click that stack is
     * empty, which is the case QuickCraftMixin covers.
     */
    @Inject(method = "onTake", at = @At("HEAD"))
    private void bcb$recordCraft(Player player, ItemStack taken, CallbackInfo ci) {
        WorkflowRecorder.onCraft(player, taken);
    }
}
