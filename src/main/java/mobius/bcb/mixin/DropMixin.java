/*
 * Hooks the three-argument Player.drop at its head and hands the player and the stack about to be
 * dropped to WorkflowRecorder.onDrop; the drop itself then goes on unchanged.
 */
package mobius.bcb.mixin;

import mobius.bcb.workflow.WorkflowRecorder;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player dropping items is recorded as a DROP action of a workflow being recorded. */
@Mixin(Player.class)
public abstract class DropMixin {

    /**
     * The full descriptor selects this single overload of drop. The two flags are received but not
     * passed on, so every drop through it is recorded the same way.
     */
    @Inject(method = "drop(Lnet/minecraft/world/item/ItemStack;ZZ)Lnet/minecraft/world/entity/item/ItemEntity;", at = @At("HEAD"))
    private void bcb$recordDrop(ItemStack stack, boolean throwRandomly, boolean retainOwnership,
                                CallbackInfoReturnable<ItemEntity> cir) {
        // The double cast lets the mixin class refer to the Player it is applied to.
        WorkflowRecorder.onDrop((Player) (Object) this, stack);
    }
}
