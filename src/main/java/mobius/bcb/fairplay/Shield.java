package mobius.bcb.fairplay;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;

/**
 * Shield helpers: how long a block has been held, when it is armed, and whether to keep it raised.
 */
public final class Shield {
    private Shield() {}

    /** Ticks the held block has been active (0 when not blocking with an item). */
    public static int ticksHeld(EntityPlayerMPFake player) {
        if (!player.isUsingItem()) return 0;
        ItemStack active = player.getUseItem();
        if (active.get(DataComponents.BLOCKS_ATTACKS) == null) return 0;
        // Use duration minus ticks remaining is the number of ticks the item has been in use.
        return active.getUseDuration(player) - player.getUseItemRemainingTicks();
    }

    /** Ticks before this item starts blocking. Unknown ⇒ never counts as armed. */
    public static int armTicks(ItemStack stack) {
        BlocksAttacks c = stack.get(DataComponents.BLOCKS_ATTACKS);
        // Integer.MAX_VALUE keeps the comparison in armed from ever passing for an item without
        // the component.
        return c == null ? Integer.MAX_VALUE : c.blockDelayTicks();
    }

    /** Currently blocking with an item that is past its arm delay. */
    public static boolean armed(EntityPlayerMPFake player) {
        if (!player.isUsingItem()) return false;
        ItemStack active = player.getUseItem();
        // Armed requires the component on the item actually in use, not on whatever is in the
        // offhand.
        return active.get(DataComponents.BLOCKS_ATTACKS) != null
                && ticksHeld(player) >= armTicks(active);
    }

    /** Whether to keep the block raised: not while swinging or on cooldown; yes when armed
     *  against an incoming hit, or when incoming and our next swing is far enough off to arm in time. */
    public static boolean shouldHold(EntityPlayerMPFake player, ItemStack offhand,
                                     boolean swingingNow, int ticksToSwing, boolean incoming) {
        if (swingingNow) return false;   // swinging this tick — don't block
        if (player.getCooldowns().isOnCooldown(offhand)) return false;   // shield disabled
        if (armed(player) && incoming) return true;   // already armed: block the incoming hit
        // Raise early only if our next swing is at least two ticks beyond the arm delay away.
        // Example: an arm delay of 5 needs ticksToSwing of 7 or more. The two come off
        // ticksToSwing, so an item without the component (Integer.MAX_VALUE) never passes.
        return incoming && ticksToSwing - Fairplay.SHIELD_LOWER_LEAD_TICKS >= armTicks(offhand);
    }

}
