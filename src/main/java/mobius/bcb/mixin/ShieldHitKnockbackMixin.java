package mobius.bcb.mixin;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a bot's hit is blocked by an item, the usual reaction against the
 * attacker is skipped, so the bot is not knocked back by its own blocked hit.
 */
@Mixin(LivingEntity.class)
public abstract class ShieldHitKnockbackMixin {

    @Inject(method = "blockedByItem", at = @At("HEAD"), cancellable = true)
    private void bcb$botsAreNotDraggedByABlockedHit(LivingEntity attacker, DamageSource source, float amount,
                                                    CallbackInfo ci) {
        // Only a fake-player attacker cancels. For any other attacker the vanilla blocked-hit
        // reaction runs in full, because cancelling at HEAD skips the whole method body.
        if (attacker instanceof EntityPlayerMPFake) {
            ci.cancel();
        }
    }
}
