package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Aerial pursuit of a target using an Elytra and firework rockets.
 *
 * <p>The bot equips an Elytra, jumps, rockets into the air, and closes in by gliding toward the
 * target's current position. Rockets are re-fired on a cooldown to keep up speed.
 *
 * <p>The bot strikes the target whenever it is within {@link #HIT_REACH} blocks and the attack
 * is fully charged. The process ends when the target dies or is removed.
 */
public class PursuitProcess {

    /** Ticks between successive rocket activations. */
    private static final int ROCKET_COOLDOWN = 25;

    /** Distance to the target within which the bot attacks. */
    private static final double HIT_REACH = 3.5;

    /**
     * Slot 0 is the first hotbar slot.
     */
    private static final int FIREWORK_SLOT = 0;

    private final EntityPlayerMPFake player;
    private final LivingEntity target;

    private enum Phase { EQUIP, JUMP, GLIDE }
    private Phase phase = Phase.EQUIP;
    private boolean done = false;
    private boolean failed = false;
    private int phaseTick    = 0;
    private int rocketCooldown = 0;
    private ItemStack savedChest  = ItemStack.EMPTY;
    private int elytraInvSlot     = -1;   // inventory slot the Elytra came from; -1 = no swap made

    public PursuitProcess(EntityPlayerMPFake player, LivingEntity target) {
        this.player = player;
        this.target = target;
    }

    public void tick() {
        if (done || failed) return;
        // This ends without touching equipment. The chest piece is put back only through cancel().
        if (!target.isAlive() || target.isRemoved()) { done = true; return; }

        net.minecraft.server.level.ServerLevel world = player.level();
        net.minecraft.server.level.ServerPlayer sp = player;
        carpet.helpers.EntityPlayerActionPack ap = ((carpet.fakes.ServerPlayerInterface) player).getActionPack();

        net.minecraft.world.phys.Vec3 pos  = player.position();
        net.minecraft.world.phys.Vec3 tpos = target.position();
        // Incremented before the switch, so a phase's first tick sees phaseTick 1.
        phaseTick++;

        switch (phase) {

            // ── EQUIP: swap Elytra into chest; move fireworks to hotbar slot 0 ──────
            case EQUIP -> {
                // Save whatever was in the chest before we overwrite it
                net.minecraft.world.item.ItemStack curChest =
                        player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST);
                // Captured only once. When EQUIP is re-entered after a landing, the chest holds
                // the Elytra, so the saved piece is not overwritten. The copy keeps later edits to
                // the slot from reaching it.
                if (savedChest.isEmpty() && !curChest.is(net.minecraft.world.item.Items.ELYTRA))
                    savedChest = curChest.copy();

                // Equip Elytra if not already in chest
                if (!player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST)
                        .is(net.minecraft.world.item.Items.ELYTRA)) {
                    elytraInvSlot = findInInventory(net.minecraft.world.item.Items.ELYTRA);
                    // A failed process ignores all later ticks.
                    if (elytraInvSlot < 0) { failed = true; return; }
                    net.minecraft.world.item.ItemStack elytra =
                            player.getInventory().getItem(elytraInvSlot).copy();
                    // Swap: the Elytra's old slot receives the saved chest piece. That slot is
                    // remembered for restoreChestAfterFlight.
                    player.getInventory().setItem(elytraInvSlot,
                            savedChest.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : savedChest.copy());
                    player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, elytra);
                }

                // Ensure firework in hotbar slot 0 for easy access
                if (!player.getInventory().getItem(FIREWORK_SLOT).is(
                        net.minecraft.world.item.Items.FIREWORK_ROCKET)) {
                    // Fireworks and whatever was in slot 0 trade places, so neither stack is lost.
                    int fw = findInInventory(net.minecraft.world.item.Items.FIREWORK_ROCKET);
                    if (fw < 0) { failed = true; return; }
                    net.minecraft.world.item.ItemStack fwStack =
                            player.getInventory().getItem(fw).copy();
                    net.minecraft.world.item.ItemStack slot0 =
                            player.getInventory().getItem(FIREWORK_SLOT).copy();
                    player.getInventory().setItem(FIREWORK_SLOT, fwStack);
                    player.getInventory().setItem(fw, slot0.isEmpty()
                            ? net.minecraft.world.item.ItemStack.EMPTY : slot0);
                }
                player.getInventory().setSelectedSlot(FIREWORK_SLOT);
                phase = Phase.JUMP; phaseTick = 0;
            }

            // ── JUMP: leap off the ground, then fire first rocket ──────────────────
            case JUMP -> {
                faceTarget(tpos, pos);
                if (player.onGround()) {
                    // Fall flying can only start while airborne, so the bot jumps first and
                    // retries startFallFlying on each airborne tick.
                    player.jumpFromGround();
                } else {
                    // Elytra deployed if fallFlying set
                    sp.startFallFlying();
                    if (player.isFallFlying()) {
                        // Fire first rocket to get meaningful speed
                        net.minecraft.world.item.ItemStack fw = player.getInventory().getItem(FIREWORK_SLOT);
                        // The first boost fires at once, and later boosts wait out the cooldown.
                        sp.gameMode.useItem(sp, world, fw,
                                net.minecraft.world.InteractionHand.MAIN_HAND);
                        rocketCooldown = ROCKET_COOLDOWN;
                        phase = Phase.GLIDE; phaseTick = 0;
                    }
                }
                if (phaseTick > 20) failed = true;  // couldn't start flying after 1 s
            }

            // ── GLIDE: fly toward target with periodic rocket boosts ───────────────
            case GLIDE -> {
                if (player.onGround()) {
                    // Landed
                    player.stopFallFlying();
                    // EQUIP re-checks the Elytra and fireworks, then JUMP takes off again.
                    phase = Phase.EQUIP; phaseTick = 0;   // re-equip and try again
                    return;
                }
                // Ensure elytra is still being flown
                if (!player.isFallFlying()) {
                    sp.startFallFlying();
                }

                faceTarget(tpos, pos);
                ap.setForward(1.0F);
                ap.setSprinting(true);
                player.setSprinting(true);

                // Melee when close
                if (pos.distanceTo(tpos) <= HIT_REACH && sp.getAttackStrengthScale(0.0F) >= 1.0F) {
                    // This may change the selected slot. Slot 0 is reselected before any rocket is
                    // used.
                    mobius.bcb.BotUtils.selectBestWeapon(player);
                    sp.attack(target);
                }

                // Fire a rocket when cooldown elapses
                if (rocketCooldown > 0) { rocketCooldown--; return; }
                // Move fireworks into slot 0 if that stack got used up
                int fw = findInInventory(net.minecraft.world.item.Items.FIREWORK_ROCKET);
                // With no fireworks left the bot keeps gliding unboosted. The cooldown stays at 0,
                // so the search repeats every tick.
                if (fw < 0) return;
                // The search checks slot 0 first, so a swap happens only when slot 0 has no
                // rockets.
                if (fw != FIREWORK_SLOT) {
                    net.minecraft.world.item.ItemStack fwStack =
                            player.getInventory().getItem(fw).copy();
                    net.minecraft.world.item.ItemStack slot0 =
                            player.getInventory().getItem(FIREWORK_SLOT).copy();
                    player.getInventory().setItem(FIREWORK_SLOT, fwStack);
                    player.getInventory().setItem(fw, slot0.isEmpty()
                            ? net.minecraft.world.item.ItemStack.EMPTY : slot0);
                }
                player.getInventory().setSelectedSlot(FIREWORK_SLOT);
                net.minecraft.world.item.ItemStack fwStack = player.getInventory().getItem(FIREWORK_SLOT);
                sp.gameMode.useItem(sp, world, fwStack, net.minecraft.world.InteractionHand.MAIN_HAND);
                rocketCooldown = ROCKET_COOLDOWN;
            }
        }
    }

    public void cancel() {
        carpet.helpers.EntityPlayerActionPack ap = ((carpet.fakes.ServerPlayerInterface) player).getActionPack();
        ap.setForward(0.0F);
        ap.setSprinting(false);
        player.setSprinting(false);
        // Fall flying is stopped only on the ground. An airborne bot keeps gliding after cancel.
        if (player.onGround()) player.stopFallFlying();
        mobius.bcb.BotUtils.restoreChestAfterFlight(player, savedChest, elytraInvSlot);
        // Cleared so a second cancel hands empty values to restoreChestAfterFlight.
        savedChest = net.minecraft.world.item.ItemStack.EMPTY;
        elytraInvSlot = -1;
        done = true;
    }

    private void faceTarget(net.minecraft.world.phys.Vec3 tpos, net.minecraft.world.phys.Vec3 pos) {
        double dx = tpos.x - pos.x;
        double dz = tpos.z - pos.z;
        double dy = tpos.y - pos.y;
        double dh = Math.sqrt(dx * dx + dz * dz);
        // Same yaw convention as elsewhere: 0 faces +Z, −90 faces +X. Pitch is taken from feet
        // height to feet height.
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    /**
     * Find the first matching item in the first 36 inventory slots (hotbar and main storage).
     * Higher indices are armour/off-hand and are not searched.
     */
    private int findInInventory(net.minecraft.world.item.Item item) {
        for (int i = 0; i < 36; i++)
            if (player.getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    public boolean isDone()   { return done; }
    public boolean isFailed() { return failed; }
}
