/*
 * A phase machine stepped by tick. EQUIP puts the elytra in the chest slot and rockets in slot 0,
 * and TAKEOFF jumps and opens the glide. CRUISE steers toward the goal at CRUISE blocks above its
 * height, and LAND pitches down once within LAND_DIST. Yaw and horizontal distance are recomputed
 * from the current position on every tick, so setGoal takes effect at once. Landing and failing
 * both go through restore. fail holds off while the bot is still gliding, so it may run on several
 * ticks before failed is set.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;
import mobius.bcb.BotUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Flies a long way on an elytra: puts it on (keeping the chest piece to put back), takes off,
 * climbs to a cruising height with rockets, glides toward the goal boosting when slow, and glides
 * down near it. The caller walks on from the landing spot, or walks instead when this fails.
 */
public class ElytraProcess {
    private static final int FIREWORK_SLOT = 0;
    /** Height above the goal the flight keeps. */
    private static final double CRUISE = 30.0;
    /** Horizontal distance from the goal where the descent starts. */
    private static final double LAND_DIST = 40.0;
    /** Below this horizontal speed a rocket is fired. */
    private static final double MIN_SPEED = 0.8;
    /**
     * Minimum ticks between rockets, counted against this process's own tick counter.
     */
    private static final int ROCKET_GAP = 20;
    /**
     * 3600 ticks, three minutes at 20 ticks a second; past that, the flight fails.
     */
    private static final int MAX_TICKS = 20 * 180;

    private enum Phase { EQUIP, TAKEOFF, CRUISE, LAND }

    private final EntityPlayerMPFake player;
    private BlockPos goal;
    private Phase phase = Phase.EQUIP;
    /**
     * lastRocket starts at -ROCKET_GAP so that the first rocket is never held back by the gap.
     */
    private int phaseTick = 0, ticks = 0, lastRocket = -ROCKET_GAP;
    private boolean done = false, failed = false;
    private ItemStack savedChest = ItemStack.EMPTY;
    /**
     * -1 means no swap has been made yet, and -2 means the elytra was already worn; any other
     * value is the inventory slot that now holds the old chest piece.
     */
    private int elytraSlot = -1;

    public ElytraProcess(EntityPlayerMPFake player, BlockPos goal) {
        this.player = player;
        this.goal = goal;
    }

    private static boolean usable(ItemStack s) {
        // An elytra with fewer than 10 durability left counts as unusable. E.g. max 432 with
        // damage 425 leaves 7.
        return s.is(Items.ELYTRA) && (!s.isDamageableItem() || s.getMaxDamage() - s.getDamageValue() >= 10);
    }

    /** A usable elytra (worn or in slots 0-35) and a firework rocket. */
    public static boolean hasElytraAndFireworks(EntityPlayerMPFake player) {
        boolean elytra = usable(player.getItemBySlot(EquipmentSlot.CHEST)), rocket = false;
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            elytra |= usable(s);
            rocket |= s.is(Items.FIREWORK_ROCKET);
        }
        return elytra && rocket;
    }

    public void setGoal(BlockPos goal) { this.goal = goal; }

    public void tick() {
        if (done || failed) return;
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        phaseTick++;
        // Counted before the phase work, so a flight that never lands fails after MAX_TICKS,
        // though fail may still wait out the glide.
        if (++ticks > MAX_TICKS) { fail(); return; }
        Vec3 pos = player.position();
        double dx = goal.getX() + 0.5 - pos.x, dz = goal.getZ() + 0.5 - pos.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        // Minecraft yaw in degrees. E.g. a goal due south (dx 0, dz > 0) gives 0, and due west (dx
        // < 0, dz 0) gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Forward input is cleared every tick, because the flight is steered only by rotation and
        // rockets.
        ap.setForward(0f);
        switch (phase) {
            case EQUIP -> {
                if (!equip()) { fail(); return; }
                next(Phase.TAKEOFF);
            }
            case TAKEOFF -> {
                player.setYRot(yaw);
                player.setXRot(-60f);
                if (player.onGround()) {
                    // The bot keeps jumping for up to 40 ticks on the ground; after that, the
                    // takeoff fails.
                    if (phaseTick > 40) { fail(); return; }
                    player.jumpFromGround();
                } else if (!player.isFallFlying()) {
                    player.startFallFlying();
                } else {
                    rocket();
                    next(Phase.CRUISE);
                }
            }
            case CRUISE, LAND -> {
                if (!player.isFallFlying()) {
                    // On the ground (or the glide broke off): landed once near, else failed.
                    if (phase == Phase.LAND || dh < LAND_DIST) { land(); } else { fail(); }
                    return;
                }
                if (phase == Phase.CRUISE && dh < LAND_DIST) next(Phase.LAND);
                player.setYRot(yaw);
                if (phase == Phase.LAND) {
                    // A steady glide down toward the goal, steeper when close.
                    player.setXRot(dh < 10 ? 45f : 20f);
                } else {
                    double below = goal.getY() + CRUISE - pos.y;
                    // The bot climbs at -30 pitch when more than 5 below cruise height, dives at
                    // 10 when more than 5 above, and flies level otherwise. E.g. a goal at y 64
                    // gives a level band from 89 to 99.
                    player.setXRot(below > 5 ? -30f : below < -5 ? 10f : 0f);
                    Vec3 v = player.getDeltaMovement();
                    // Rockets fire while climbing or when horizontal speed falls below MIN_SPEED,
                    // always spaced at least ROCKET_GAP apart.
                    if (below > 5 || Math.sqrt(v.x * v.x + v.z * v.z) < MIN_SPEED) rocket();
                }
            }
        }
    }

    private void next(Phase p) { phase = p; phaseTick = 0; }

    private int find(net.minecraft.world.item.Item item) {
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    /** Elytra on, the chest piece kept where the elytra was; rockets in hand. */
    private boolean equip() {
        if (usable(player.getItemBySlot(EquipmentSlot.CHEST))) {
            elytraSlot = -2;
        } else {
            for (int i = 0; i < 36 && elytraSlot < 0; i++) if (usable(player.getInventory().getItem(i))) elytraSlot = i;
            if (elytraSlot < 0) return false;
            // The old chest piece goes into the elytra's former slot, where restore expects to
            // find it; copies keep the worn stack and the slot stack separate.
            savedChest = player.getItemBySlot(EquipmentSlot.CHEST).copy();
            ItemStack elytra = player.getInventory().getItem(elytraSlot).copy();
            player.getInventory().setItem(elytraSlot, savedChest.copy());
            player.setItemSlot(EquipmentSlot.CHEST, elytra);
        }
        int fw = find(Items.FIREWORK_ROCKET);
        if (fw < 0) return false;
        ItemStack s0 = player.getInventory().getItem(FIREWORK_SLOT);
        // Swaps the first rocket stack into slot 0, and whatever was in slot 0 moves to the
        // rocket's old slot.
        player.getInventory().setItem(FIREWORK_SLOT, player.getInventory().getItem(fw));
        player.getInventory().setItem(fw, s0);
        player.getInventory().setSelectedSlot(FIREWORK_SLOT);
        return true;
    }

    private void rocket() {
        if (ticks - lastRocket < ROCKET_GAP) return;
        ItemStack fw = player.getInventory().getItem(FIREWORK_SLOT);
        // If slot 0 is empty of rockets or has been changed, another rocket stack is swapped in.
        if (!fw.is(Items.FIREWORK_ROCKET)) {
            int i = find(Items.FIREWORK_ROCKET);
            if (i < 0) return; // out of rockets: glide on
            player.getInventory().setItem(FIREWORK_SLOT, player.getInventory().getItem(i));
            player.getInventory().setItem(i, fw);
            fw = player.getInventory().getItem(FIREWORK_SLOT);
        }
        player.getInventory().setSelectedSlot(FIREWORK_SLOT);
        lastRocket = ticks;
        ServerPlayer sp = player;
        // Uses the rocket through the game mode, as a player's right click would.
        sp.gameMode.useItem(sp, player.level(), fw, InteractionHand.MAIN_HAND);
    }

    private void land() {
        restore();
        done = true;
    }

    private void fail() {
        // While the bot is still gliding, fail only pitches it down and returns. Later ticks call
        // fail again until the bot is down.
        if (player.isFallFlying() && !player.onGround()) {
            // Still airborne: keep gliding down before giving the walk back.
            player.setXRot(30f);
            return;
        }
        restore();
        failed = true;
    }

    private void restore() {
        BotUtils.restoreChestAfterFlight(player, savedChest, elytraSlot);
        savedChest = ItemStack.EMPTY;
        elytraSlot = -1;
    }

    public boolean isDone() { return done; }
    public boolean isFailed() { return failed; }

    public void cancel() {
        // Restores only if neither land nor fail has already done so; cancel always ends as
        // failed.
        if (!done && !failed) restore();
        failed = true;
    }
}
