/*
 * Drives a Carpet fake player through an elytra-borne spear attack on another player, one step per
 * tick() call. The static shouldAttempt gate checks range, gear, altitude, headroom and sight
 * before a caller builds an instance. tick() then moves a phase field from EQUIP (inventory swaps,
 * done in one tick) through TAKEOFF (jump, glide, firework) to CHARGE (spear held in use,
 * steering, heading locked when close). Slot indices found in EQUIP (elytraSlot, spearSlot) are
 * shared with the later phases and with cleanup, which restores the chest item, reselects a weapon
 * and sets done. Callers poll isDone and isFailed; failed is set only during EQUIP and leaves done
 * false.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Elytra-assisted spear charge at a target player.
 *
 * Design:
 * - Equips an elytra, a spear and fireworks, then takes off (jump + glide + firework).
 * - Holds USE with the spear for the whole flight and locks the heading once
 *   the target is inside hit range.
 * - Ends once past the target, on landing, on lost line of sight or after a
 *   time limit, then restores the chest item.
 */
public class SpearChargeProcess {

    /**
     * Horizontal (x/z) distance window that shouldAttempt accepts: a target 30 blocks away
     * qualifies, one 20 or 45 blocks away does not.
     */
    private static final double MIN_RANGE = 25.0;
    private static final double MAX_RANGE = 40.0;
    /**
     * Compared against the straight 3D distance pos.distanceTo(tpos), not the horizontal one used
     * by the range window.
     */
    private static final double HIT_RANGE = 4.5;
    /** Distance past the target at which the charge ends. */
    private static final double PASS_RANGE = 6.0;
    /** Minimum ticks in the charge phase before a close-in strike may trigger. */
    private static final int CHARGE_DELAY = 12;
    private static final float FLAT_THRESH = 4.0f;
    /** Inventory slot reserved for fireworks. */
    private static final int FIREWORK_SLOT = 0;

    private final EntityPlayerMPFake player;
    private final Player target;

    private enum Phase { EQUIP, TAKEOFF, CHARGE, CLEANUP }

    /**
     * Each phase change resets phaseTick to 0, so the new phase first runs with phaseTick 1.
     */
    private Phase phase = Phase.EQUIP;
    private boolean done = false;
    private boolean failed = false;

    private int phaseTick = 0;
    /**
     * -1 until EQUIP finds a spear, then rewritten by every inventory swap, so that TAKEOFF
     * selects and CHARGE uses the slot that really holds it.
     */
    private int spearSlot = -1;
    /**
     * Makes the first use of the spear in CHARGE happen once; later ticks only re-issue it when
     * the bot has stopped using an item.
     */
    private boolean chargeStarted = false;
    private boolean closedIn = false;
    /**
     * NaN means the heading is still free; once set, CHARGE writes this yaw every tick instead of
     * re-aiming.
     */
    private float lockedYaw = Float.NaN;
    /** Tracks whether we've ever been outside hit range, so close-in only triggers on approach. */
    private boolean prevFar = false;
    /**
     * -2 when a usable elytra was already worn, -1 when none is set or after cleanup, otherwise
     * the inventory slot that took the old chest item; passed to BotUtils.restoreChestAfterFlight.
     */
    private int elytraSlot = -1;

    /** Saved chest item to restore after the charge. */
    private ItemStack savedChest = ItemStack.EMPTY;

    public SpearChargeProcess(EntityPlayerMPFake player, Player target) {
        this.player = player;
        this.target = target;
    }

    public void tick() {
        if (done || failed) return;
        // A dead or removed target ends the run through cleanup, so the chest item is still
        // restored.
        if (target.isRemoved() || !target.isAlive()) { cleanup(); return; }

        ServerLevel world = player.level();
        ServerPlayer sp = player;
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        Vec3 pos = player.position();
        Vec3 tpos = target.position();
        // Incremented before the switch, which is why a phase reset to 0 sees 1 on its next tick.
        phaseTick++;

        switch (phase) {
            // --- Equip ------------------------------------------------
            case EQUIP -> {
                // Save existing chest item for restoration after charge.
                if (savedChest.isEmpty()) {
                    // If a usable elytra is already worn, this copy is that elytra, and it is
                    // cleared again below so it is not restored as an old item.
                    savedChest = player.getItemBySlot(EquipmentSlot.CHEST).copy();
                }

                // Equip elytra.
                elytraSlot = findUsableElytra();
                if (elytraSlot == -1) { failed = true; return; }
                if (elytraSlot >= 0) {
                    ItemStack elytra = player.getInventory().getItem(elytraSlot).copy();
                    ItemStack old = savedChest;
                    // Swap: the old chest item goes into the slot the elytra came from, and that
                    // slot index is what cleanup later hands on.
                    player.getInventory().setItem(elytraSlot, old.isEmpty() ? ItemStack.EMPTY : old.copy());
                    player.setItemSlot(EquipmentSlot.CHEST, elytra);
                }
                if (elytraSlot == -2) { savedChest = ItemStack.EMPTY; } // already worn

                // Equip spear.
                spearSlot = findSpear();
                if (spearSlot < 0) { failed = true; return; }
                // Only moves the spear when it sits at index 9 or above, outside the hotbar, since
                // setSelectedSlot later needs a hotbar index.
                spearIntoHotbar();

                // Firework in slot 0.
                if (!player.getInventory().getItem(FIREWORK_SLOT).is(Items.FIREWORK_ROCKET)) {
                    int fw = findInInventory(Items.FIREWORK_ROCKET);
                    if (fw < 0) { failed = true; return; }
                    ItemStack fwStack = player.getInventory().getItem(fw).copy();
                    ItemStack slot0 = player.getInventory().getItem(FIREWORK_SLOT).copy();
                    player.getInventory().setItem(FIREWORK_SLOT, fwStack);
                    // Swap: the rocket stack fills slot 0 and whatever was there moves to the
                    // rocket's old slot.
                    player.getInventory().setItem(fw, slot0.isEmpty() ? ItemStack.EMPTY : slot0);
                    // The spear may have been the item swapped out of slot 0, and sent outside the
                    // hotbar.
                    if (spearSlot == FIREWORK_SLOT) spearSlot = fw;
                    spearIntoHotbar();
                }

                // Holds the rocket in the main hand so TAKEOFF can fire it.
                player.getInventory().setSelectedSlot(FIREWORK_SLOT);
                phase = Phase.TAKEOFF;
                phaseTick = 0;
            }

            // --- Takeoff ----------------------------------------------
            case TAKEOFF -> {
                // Pitch 0 and no forward input keep the bot level and in place while it faces the
                // target.
                faceTarget(tpos, pos, 0f);
                ap.setForward(0f);
                ap.setSprinting(false);
                // Timeline: tick 1 jump, tick 4 open the elytra if airborne, tick 5 or later fire
                // the rocket once gliding. If the bot is still on the ground at tick 10 or later,
                // phaseTick drops to 0, so the next tick jumps again.
                if (phaseTick == 1) {
                    player.jumpFromGround();
                } else if (phaseTick == 4 && !player.onGround()) {
                    sp.startFallFlying();
                } else if (phaseTick >= 5 && player.isFallFlying()) {
                    ItemStack fw = player.getInventory().getItem(FIREWORK_SLOT);
                    sp.gameMode.useItem(sp, world, fw, InteractionHand.MAIN_HAND);
                    player.releaseUsingItem();

                    // After the rocket fires, the held item switches to the spear for the whole
                    // charge.
                    player.getInventory().setSelectedSlot(spearSlot);
                    phase = Phase.CHARGE;
                    phaseTick = 0;
                } else if (phaseTick >= 10 && player.onGround()) {
                    phaseTick = 0;
                }
            }

            // --- Charge -----------------------------------------------
            case CHARGE -> {
                // Landing ends the charge at once.
                if (player.onGround()) { player.stopFallFlying(); cleanup(); return; }
                // Reopens the glide on any tick it has dropped while still airborne.
                if (!player.isFallFlying()) sp.startFallFlying();

                if (!chargeStarted) {
                    ItemStack spear = player.getInventory().getItem(spearSlot);
                    sp.gameMode.useItem(sp, world, spear, InteractionHand.MAIN_HAND);
                    chargeStarted = true;
                }

                if (!player.isUsingItem()) {
                    ItemStack spear = player.getInventory().getItem(spearSlot);
                    sp.gameMode.useItem(sp, world, spear, InteractionHand.MAIN_HAND);
                }

                // Uses the position read at the start of tick(), so this is the distance before
                // this tick's movement.
                double dist = pos.distanceTo(tpos);

                // LoS check every 5 ticks; abort when the view to the target is blocked.
                if (phaseTick % 5 == 0 && phaseTick > 0 &&
                    !hasLineOfSight(world, player.getEyePosition(), target.getEyePosition())) {
                    // Sight is tested only when phaseTick is a multiple of 5 (5, 10, 15, …), not
                    // every tick.
                    ap.start(EntityPlayerActionPack.ActionType.USE, null);
                    cleanup(); return;
                }

                // Track whether we've ever approached from outside HIT_RANGE.
                if (dist > HIT_RANGE) prevFar = true;

                // Close in once we've come from outside HIT_RANGE, are now inside it,
                // and the charge has lasted at least CHARGE_DELAY ticks.
                if (prevFar && dist <= HIT_RANGE && !closedIn && phaseTick >= CHARGE_DELAY) {
                    // The strike fires at most once, because closedIn stays true for the rest of
                    // the charge. Example: starting 30 blocks out, it fires on the first tick with
                    // phaseTick at least 12 and dist at most 4.5; a charge that starts inside 4.5
                    // must first move beyond it to set prevFar.
                    closedIn = true;
                    lockedYaw = player.getYRot();
                    applyChargeHit(world, tpos);
                }

                // Once striking, hold heading.
                if (!Float.isNaN(lockedYaw)) {
                    player.setYRot(lockedYaw);
                } else {
                    // NaN pitch makes faceTarget aim at the target's eye height less half a block.
                    faceTarget(tpos, pos, Float.NaN);
                }

                // End charge once past target.
                if (closedIn && dist > PASS_RANGE) {
                    // Ending needs dist above 6 after the strike, so it cannot end on the strike
                    // tick itself, where dist is at most 4.5.
                    ap.start(EntityPlayerActionPack.ActionType.USE, null);
                    player.stopFallFlying();
                    cleanup(); return;
                }

                // Ends the run after 200 charge ticks even if no strike happened.
                if (phaseTick > 200) {
                    cleanup();
                }
            }

            case CLEANUP -> {
            }
        }
    }

    /**
     * Shared exit for every ending in tick(): drops movement and glide, restores the chest item,
     * levels the pitch and reselects a weapon.
     */
    private void cleanup() {
        var ap = ((ServerPlayerInterface) player).getActionPack();
        ap.start(EntityPlayerActionPack.ActionType.USE, null);
        ap.setForward(0f);
        ap.setSprinting(false);
        player.setSprinting(false);
        player.stopFallFlying();

        // elytraSlot tells the helper where the old chest item was put, or -2 when the elytra was
        // already worn and savedChest is empty.
        BotUtils.restoreChestAfterFlight(player, savedChest, elytraSlot);
        savedChest = ItemStack.EMPTY;
        elytraSlot = -1;
        player.setXRot(0f);
        BotUtils.selectBestWeapon(player);
        // From here on tick() returns at once.
        done = true;
    }

    private void faceTarget(Vec3 tpos, Vec3 pos, float forcePitch) {
        double dx = tpos.x - pos.x;
        double dz = tpos.z - pos.z;
        // Yaw 0 faces +z. Example: dx 0, dz 10 gives 0°; dx 10, dz 0 gives atan2(-10, 0) = -90°.
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        if (Float.isNaN(forcePitch)) {
            double aimY = tpos.y + target.getEyeHeight(target.getPose()) - 0.5;
            double dy = aimY - player.getEyeY();
            double dh = Math.sqrt(dx * dx + dz * dz);
            // Negated because pitch is positive when looking down. Example: dy 3, dh 3 gives -45°,
            // looking up.
            player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
        } else {
            player.setXRot(forcePitch);
        }
    }

    /**
     * Returns -2 for a usable worn elytra, an index 0 to 35 for the first usable one carried, else
     * -1; the worn one wins.
     */
    private int findUsableElytra() {
        // Check equipped slot first.
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (chest.is(Items.ELYTRA) && isElytraUsable(chest)) return -2; // already worn
        // Check inventory — reject broken elytra.
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(Items.ELYTRA) && isElytraUsable(s)) return i;
        }
        return -1;
    }

    private boolean isElytraUsable(ItemStack s) {
        // Needs at least 10 durability left. Example: max 432 with 425 damage leaves 7, so it is
        // rejected.
        return !s.isDamageableItem() || (s.getMaxDamage() - s.getDamageValue()) >= 10;
    }

    /**
     * First slot from 0 to 35 holding an item tagged as a spear, or -1.
     */
    private int findSpear() {
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i).is(ItemTags.SPEARS)) return i;
        }
        return -1;
    }

    /**
     * Swaps the spear into hotbar slot 1, sending slot 1's item to the spear's old slot.
     */
    private void spearIntoHotbar() {
        if (spearSlot < 9) return;
        ItemStack spear = player.getInventory().getItem(spearSlot).copy();
        ItemStack inSlot = player.getInventory().getItem(1).copy();
        player.getInventory().setItem(spearSlot, inSlot);
        player.getInventory().setItem(1, spear);
        spearSlot = 1;
    }

    private int findInInventory(Item item) {
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i).is(item)) return i;
        }
        return -1;
    }

    /**
     * Cheap gate checked before building a process; the usability rule of isElytraUsable is
     * repeated inline because this method is static.
     */
    public static boolean shouldAttempt(EntityPlayerMPFake player, Player target,
                                         boolean allowElytra, boolean allowSpear) {
        if (!allowElytra || !allowSpear) return false;
        if (target == null || !target.isAlive()) return false;
        Vec3 pos = player.position();
        Vec3 tpos = target.position();
        // Horizontal distance only; height is checked separately through yDiff.
        double xzDist = Math.sqrt(Math.pow(pos.x - tpos.x, 2) + Math.pow(pos.z - tpos.z, 2));

        boolean hasSpear = false, hasElytra = false, hasRocket = false;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (chest.is(Items.ELYTRA) && (!chest.isDamageableItem() || (chest.getMaxDamage() - chest.getDamageValue()) >= 10)) {
            hasElytra = true;
        }
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(ItemTags.SPEARS)) hasSpear = true;
            if (s.is(Items.ELYTRA) && (!s.isDamageableItem() || (s.getMaxDamage() - s.getDamageValue()) >= 10)) hasElytra = true;
            if (s.is(Items.FIREWORK_ROCKET)) hasRocket = true;
        }
        // Range is tested after the inventory scan, but either failure returns false.
        if (xzDist < MIN_RANGE || xzDist > MAX_RANGE) return false;
        if (!hasSpear || !hasElytra || !hasRocket) return false;

        ServerLevel world = player.level();
        float yDiff = (float) Math.abs(pos.y - tpos.y);

        // Target must be roughly at fighter's altitude (within 5 blocks vertically).
        if (yDiff > 5) return false;

        // Require open air above the fighter for the takeoff.
        int blockedAt = 0;
        // Blocks 1 to 5 above the fighter must all be passable per MovementHelper; the first
        // blocked one stops the scan and rejects.
        for (int dy = 1; dy <= 5; dy++) {
            if (!MovementHelper.isPassable(world, player.blockPosition().above(dy))) { blockedAt = dy; break; }
        }
        if (blockedAt > 0) return false;

        if (!BotUtils.canSeeEntity(player, target)) return false;
        return true;
    }

    /** Keep the spear in use for the close-in strike. */
    private void applyChargeHit(ServerLevel world, Vec3 tpos) {
        ServerPlayer sp = player;
        // Re-issues the spear use only if the bot is not already using an item.
        if (!player.isUsingItem()) {
            ItemStack spear = player.getInventory().getItem(spearSlot);
            sp.gameMode.useItem(sp, world, spear, InteractionHand.MAIN_HAND);
        }
    }

    private double getSpearMultiplier() {
        // Looks up the registry path of the item in spearSlot; e.g. a diamond spear gives 1.00,
        // and any path not listed gives 0.50.
        String id = BuiltInRegistries.ITEM.getKey(player.getInventory().getItem(spearSlot).getItem()).getPath();
        return switch (id) {
            case "netherite_spear" -> 1.20;
            case "diamond_spear" -> 1.00;
            case "iron_spear" -> 0.80;
            case "golden_spear" -> 0.80;
            case "copper_spear" -> 0.70;
            case "stone_spear" -> 0.60;
            default -> 0.50;
        };
    }

    public boolean isDone() { return done; }

    public boolean isFailed() { return failed; }

    private boolean hasLineOfSight(ServerLevel world, Vec3 from, Vec3 to) {
        // Traces block collision shapes only, ignoring fluids, from the bot's eyes to the target's
        // eyes.
        BlockHitResult hit = world.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.MISS) return true;
        double hitDist = hit.getLocation().distanceToSqr(from);
        double tgtDist = to.distanceToSqr(from);
        // Tolerance is in squared units. Example: target 20 away (400), hit at 19.99 (about 399.6)
        // is at least 399.5, so sight counts as clear.
        return hitDist >= tgtDist - 0.5;
    }

}
