package mobius.bcb.mixin;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets stock movement apply to our fake players.
 *
 * {@code isLocalInstanceAuthoritative} decides, on the server, whether this
 * entity owns its movement. Returning true for fake players on the server
 * makes them move themselves.
 */
@Mixin(Entity.class)
public abstract class MovementAuthorityMixin {

    /**
     * Injected at HEAD so the forced true is returned before any of the vanilla check runs.
     */
    @Inject(method = "isLocalInstanceAuthoritative", at = @At("HEAD"), cancellable = true)
    private void bcb$fakePlayersMoveThemselves(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // The server-side test leaves the client's copy of the entity to vanilla logic. Any other
        // entity falls through to the original method.
        if (self instanceof EntityPlayerMPFake && !self.level().isClientSide()) {
            cir.setReturnValue(Boolean.TRUE);
        }
    }
}
