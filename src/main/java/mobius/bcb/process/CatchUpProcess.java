package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Two catch-up modes for closing an intercept gap:
 *
 * <b>DIVEBOMB</b> (elytra): ascend vertically on firework rockets, then dive
 * on the target and switch back to a melee weapon on landing.
 *
 * <b>LUNGE</b> (Lunge spear): sprint toward the target, jump, stab with the
 * spear when the attack charge is full, and stab again to relaunch when
 * stalled at distance.
 *
 * Chest protection is only removed on elytra, so a lunge-only catch-up
 * keeps the chestplate on throughout.
 */
public class CatchUpProcess {

    public enum Mode { DIVEBOMB, LUNGE }

    private static final double DIVEBOMB_HEIGHT = 50.0;

    private static final int FIREWORK_SLOT = 0;
    private static final double ARRIVE_DIST = 5.0;

    private final EntityPlayerMPFake player;
    private final LivingEntity target;
    private final Mode mode;

    private enum Phase {
        // Elytra phases
        EQUIP, ASCEND, DIVE,
        // Lunge phases
        LUNGE_EQUIP, LUNGE_JAB, LUNGE_CHASE
    }

    private Phase phase;
    private boolean done = false;
    private boolean failed = false;
    /**
     * Incremented at the top of tick() before the phase logic, so the first tick spent in a new
     * phase sees 1, not 0.
     */
    private int phaseTick = 0;

    private double launchY = 0;

    // Saved chest state for restoration after elytra flight
    private ItemStack savedChest = ItemStack.EMPTY;
    private int stashSlot = -1;

    // Lunge state
    private int spearSlot = -1;   // slot index of the lunge spear in inventory (0-35)
    private int lungeCount = 0;   // total successful lunge stabs
    private boolean stabbed = false; // already stabbed this lunge?
    private static final int MAX_LUNGES = 5; // max lunge stabs before no more relaunches

    public CatchUpProcess(EntityPlayerMPFake player, LivingEntity target, Mode mode) {
        this.player = player;
        this.target = target;
        this.mode = mode;
        this.phase = (mode == Mode.DIVEBOMB) ? Phase.EQUIP : Phase.LUNGE_EQUIP;
    }

    public void tick() {
        if (done || failed) return;
        // While gliding, a lost or reached target waits for the dive's landing, which cleans up
        // on the ground; taking the elytra off in mid-air would drop the bot.
        boolean gliding = player.isFallFlying();
        if ((!target.isAlive() || target.isRemoved()) && !gliding) { cleanup(); done = true; return; }
        if (target.isFallFlying()) { done = true; return; }

        ServerLevel world = player.level();
        ServerPlayer sp = player;
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        Vec3 pos = player.position();
        Vec3 tpos = target.position();
        phaseTick++;

        double dist = pos.distanceTo(tpos);
        // Checked before any phase runs, so reaching the target ends the process in any phase
        // (while gliding, once landed).
        if (dist <= ARRIVE_DIST && !gliding) { cleanup(); done = true; return; }

        switch (phase) {
            case EQUIP -> {
                boolean elytraOnChest = player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA);
                if (!elytraOnChest) {
                    // Save chest armor once (first entry into EQUIP). On retries it's
                    // already on this object, so we must not re-read it — that would
                    // save the elytra as "chest" and leave the armor orphaned in inventory.
                    if (savedChest.isEmpty()) {
                        savedChest = player.getItemBySlot(EquipmentSlot.CHEST).copy();
                    }
                    int slot = findInv(Items.ELYTRA);
                    if (slot < 0) { failed = true; return; }
                    ItemStack e = player.getInventory().getItem(slot).copy();
                    // The elytra's old slot takes what the chest slot holds (the saved chest piece
                    // on first entry), and stashSlot records where the saved piece went so
                    // cleanup() can put it back. With no chest armor the slot is emptied and
                    // stashSlot stays -1. On a retry the piece is already stashed and stays so.
                    player.getInventory().setItem(slot, player.getItemBySlot(EquipmentSlot.CHEST).copy());
                    if (stashSlot < 0) stashSlot = savedChest.isEmpty() ? -1 : slot;
                    player.setItemSlot(EquipmentSlot.CHEST, e);
                }
                if (!player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) {
                    failed = true; return;
                }
                // Ensure the bot is holding firework rockets in the hotbar (0).
                // Swap any rockets up to slot 0, preserving whatever was there.
                if (!player.getInventory().getItem(FIREWORK_SLOT).is(Items.FIREWORK_ROCKET)) {
                    int fw = findInv(Items.FIREWORK_ROCKET);
                    if (fw < 0) { failed = true; return; }
                    ItemStack fs = player.getInventory().getItem(fw).copy();
                    ItemStack s0 = player.getInventory().getItem(FIREWORK_SLOT).copy();
                    player.getInventory().setItem(FIREWORK_SLOT, fs);
                    // A plain swap: whatever sat in slot 0 moves to where the rockets were.
                    player.getInventory().setItem(fw, s0.isEmpty() ? ItemStack.EMPTY : s0);
                }
                player.getInventory().setSelectedSlot(FIREWORK_SLOT);
                // The climb height is measured from where the bot stood when the elytra was
                // equipped.
                launchY = pos.y;
                phase = Phase.ASCEND;
                phaseTick = 0;
            }
            case ASCEND -> {
                // Re-equip if chest was externally stolen mid-flight
                if (!player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) {
                    // Going back to EQUIP is safe for the saved armor, because savedChest is
                    // already filled and will not be read again.
                    phase = Phase.EQUIP;
                    phaseTick = 0;
                    return;
                }
                // Keeps the current heading and points almost straight up for a vertical climb.
                player.setYRot(player.getYRot());
                player.setXRot(-89f);
                ap.setForward(0f);
                if (phaseTick == 1) {
                    // Jump off the ground
                    if (player.onGround()) {
                        player.jumpFromGround();
                    }
                } else if (phaseTick == 4 && !player.onGround()) {
                    // Deploy the elytra once we've actually left the ground
                    sp.startFallFlying();
                } else if (player.isFallFlying()) {
                    // Fire a rocket every 25 ticks (~1.25s) for boost
                    if (phaseTick % 25 == 5) {
                        ItemStack fw = player.getInventory().getItem(FIREWORK_SLOT);
                        if (fw.is(Items.FIREWORK_ROCKET)) {
                            sp.gameMode.useItem(sp, world, fw, InteractionHand.MAIN_HAND);
                        } else {
                            // Out of rockets in the hotbar slot — refill from inventory.
                            int fws = findInv(Items.FIREWORK_ROCKET);
                            if (fws < 0) { failed = true; return; }
                            ItemStack nf = player.getInventory().getItem(fws).copy();
                            ItemStack s0 = player.getInventory().getItem(FIREWORK_SLOT).copy();
                            player.getInventory().setItem(FIREWORK_SLOT, nf);
                            player.getInventory().setItem(fws, s0.isEmpty() ? ItemStack.EMPTY : s0);
                        }
                    }
                    if (pos.y >= launchY + DIVEBOMB_HEIGHT) {
                        phase = Phase.DIVE;
                        phaseTick = 0;
                    }
                } else if (phaseTick >= 10 && player.onGround()) {
                    // Haven't launched yet but still on ground — jump again.
                    phaseTick = 0;
                }
                if (phaseTick > 200) { failed = true; }
            }
            case DIVE -> {
                double dx = tpos.x - pos.x;
                double dz = tpos.z - pos.z;
                double dy = tpos.y - pos.y;
                double dh = Math.sqrt(dx * dx + dz * dz);
                // Minecraft yaw is 0 facing +Z, growing toward -X, and negative pitch looks up.
                // For a target 30 below and 40 away horizontally, pitch = -atan2(-30, 40), about
                // 36.9 degrees nose down.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, dh));
                // Flare to land when close to the real ground under us
                // (heightmap), not the target's Y.
                int groundY = world.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(pos.x), Mth.floor(pos.z));
                // Braking only applies while descending, so a glide that is still rising near the
                // ground keeps sprinting.
                boolean nearGround = (pos.y - groundY) <= 10.0
                    && player.getDeltaMovement().y < 0;
                if (nearGround) pitch = -40f; // rotate up to brake
                player.setYRot(yaw);
                player.setXRot(pitch);
                ap.setForward(nearGround ? 0f : 1f);
                ap.setSprinting(!nearGround);
                player.setSprinting(!nearGround);
                if (!player.isFallFlying()) {
                    sp.startFallFlying();
                }
                double arriveDh = Math.sqrt(dx * dx + dz * dz);
                if (arriveDh <= 15.0) {
                    ap.setForward(0f);
                    ap.setSprinting(false);
                    player.setSprinting(false);

                    // True altitude above the actual surface at our horizontal position
                    int surfaceY = world.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        Mth.floor(pos.x), Mth.floor(pos.z));
                    double aboveGround = pos.y - surfaceY;

                    if (aboveGround <= 10.0) {
                        // Close enough — brake for landing (slight nose-up)
                        player.setXRot(-40f);
                    } else {
                        // Still too high — pitch down and keep gliding to shed altitude
                        float glideYaw = player.getYRot() + 6f;
                        player.setXRot(55f);
                        player.setYRot(glideYaw);
                    }

                    if (player.onGround()) {
                        cleanup();
                        done = true;
                    }
                    // Timeout: finish anyway if the landing doesn't register
                    // within 600 ticks (30s).
                    if (phaseTick > 600) {
                        cleanup();
                        done = true;
                    }
                    return;
                }
                // Failure does not run cleanup() here. cancel() restores the chest piece.
                if (phaseTick > 400) { failed = true; }
            }
            case LUNGE_EQUIP -> {
                spearSlot = findLungeSpear();
                if (spearSlot < 0) { failed = true; return; }
                // Indices 0-8 are the hotbar. A spear in the main inventory is swapped with hotbar
                // slot 1, so it can be selected.
                if (spearSlot >= 9) {
                    // Move the spear into hotbar slot 1
                    ItemStack spear = player.getInventory().getItem(spearSlot).copy();
                    ItemStack s1 = player.getInventory().getItem(1).copy();
                    player.getInventory().setItem(spearSlot, s1);
                    player.getInventory().setItem(1, spear);
                    spearSlot = 1;
                }
                player.getInventory().setSelectedSlot(spearSlot);
                // Short hop launch before lunging
                if (player.onGround()) {
                    player.jumpFromGround();
                    // Stay in this phase for one more tick to let the jump register
                    return;
                }
                phase = Phase.LUNGE_JAB;
                phaseTick = 0;
            }
            case LUNGE_JAB -> {
                // A vanilla player cannot sprint at food level 6 or below, so the sprint-based
                // lunge is given up instead of crawling.
                if (player.getFoodData().getFoodLevel() <= 6) { failed = true; return; }
                double dx = tpos.x - pos.x;
                double dz = tpos.z - pos.z;
                double dy = tpos.y - pos.y;
                double dh = Math.sqrt(dx * dx + dz * dz);
                player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                // Pitch toward target
                player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
                ap.setForward(1f);
                ap.setSprinting(true);
                player.setSprinting(true);

                // First tick: verify landing is safe before committing.
                if (phaseTick == 1) {
                    if (!isLungeLandingSafe(world, pos, tpos)) { failed = true; return; }
                    // Ensure spear is selected at lunge launch
                    player.getInventory().setSelectedSlot(spearSlot);
                    stabbed = false;
                }

                // Stab once, as soon as the attack charge is full.
                if (!stabbed && stabLunge(sp)) {
                    stabbed = true;
                    lungeCount++;
                }

                // After 6 ticks, switch back to the best weapon and chase.
                if (phaseTick >= 6) {
                    // The spear is only held for the jab, and melee continues with whatever
                    // BotUtils ranks best.
                    BotUtils.selectBestWeapon(player);
                    phase = Phase.LUNGE_CHASE;
                    phaseTick = 0;
                }
            }
            case LUNGE_CHASE -> {
                // Sprint toward the target, relaunching with a lunge stab when stalled.
                double dx = tpos.x - pos.x;
                double dz = tpos.z - pos.z;
                double dy = tpos.y - pos.y;
                double dh = Math.sqrt(dx * dx + dz * dz);
                player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
                ap.setForward(1f);
                ap.setSprinting(true);
                player.setSprinting(true);

                // Jump over a one-block obstacle directly ahead (block at feet, air above).
                if (player.onGround()) {
                    // Rounding the facing vector picks the nearest of eight neighbour columns. At
                    // yaw 90, fx = -1 and fz = 0. At yaw 45, sin and cos are both about 0.71, so
                    // both round to a step and the check is diagonal.
                    double rad = Math.toRadians(player.getYRot());
                    int fx = (int) Math.round(-Math.sin(rad));
                    int fz = (int) Math.round(Math.cos(rad));
                    BlockPos foot = player.blockPosition();
                    BlockState ahead = world.getBlockState(foot.offset(fx, 0, fz));
                    BlockState aheadUp = world.getBlockState(foot.offset(fx, 1, fz));
                    if (!ahead.isAir() && aheadUp.isAir()) {
                        player.jumpFromGround();
                    }
                }

                double speed = player.getDeltaMovement().horizontalDistance();

                // Relaunch when stalled at distance
                if (dist > 12 && speed < 0.3 && phaseTick % 10 == 0 && lungeCount < MAX_LUNGES) {
                    spearSlot = findLungeSpear();
                    if (spearSlot >= 0) {
                        if (spearSlot >= 9) {
                            ItemStack spear = player.getInventory().getItem(spearSlot).copy();
                            ItemStack s1 = player.getInventory().getItem(1).copy();
                            player.getInventory().setItem(spearSlot, s1);
                            player.getInventory().setItem(1, spear);
                            spearSlot = 1;
                        }
                        player.getInventory().setSelectedSlot(spearSlot);
                        if (player.onGround()) player.jumpFromGround();
                        if (stabLunge(sp)) lungeCount++;
                        BotUtils.selectBestWeapon(player);
                    }
                }
                // Running out of time in the chase ends as done, not failed.
                if (dist <= ARRIVE_DIST || phaseTick > 200) {
                    done = true;
                }
            }
        }
    }

    /** Send a spear stab action when the attack charge is full. Returns true if the stab was sent. */
    private boolean stabLunge(ServerPlayer sp) {
        // A scale of 1.0 means the attack cooldown has fully recharged. The argument is only the
        // partial-tick offset.
        if (player.getAttackStrengthScale(0.5f) < 1.0f) return false;
        // The stab goes through the server's own player-action handler, so it gets the same
        // handling as a client-sent stab.
        sp.connection.handlePlayerAction(new ServerboundPlayerActionPacket(
            ServerboundPlayerActionPacket.Action.STAB, player.blockPosition(),
            player.getDirection()));
        // Marks the player as active, as a real client action would.
        sp.resetLastActionTime();
        return true;
    }

    private void cleanup() {
        BotUtils.restoreChestAfterFlight(player, savedChest, stashSlot);
        savedChest = ItemStack.EMPTY;
        stashSlot = -1;
        // Gliding is stopped only once on the ground. During a cancel in mid-air it is left to end
        // normally.
        if (player.onGround()) player.stopFallFlying();
        BotUtils.selectBestWeapon(player);
    }

    /**
     * Predict where the lunge will land and check ground safety.
     * Returns true if landing is safe (solid ground within 10 blocks drop,
     * no lava around the landing point).
     */
    private boolean isLungeLandingSafe(ServerLevel world, Vec3 pos, Vec3 tpos) {
        double dx = tpos.x - pos.x;
        double dz = tpos.z - pos.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 1.0) return true; // already overlapping

        // Simulate where we'll land (~15 blocks max lunge, capped at target distance)
        double t = Math.min(15.0 / dist, 1.0);
        int lx = Mth.floor(pos.x + dx * t);
        int lz = Mth.floor(pos.z + dz * t);
        int ly = Mth.floor(pos.y);

        // Find solid ground up to 30 blocks below
        int groundY = ly - 31;
        // The scan starts at the bot's own Y and goes down at most 30 blocks. Liquid blocks are
        // passed over, so water never counts as ground. With no ground found the drop counts as 31.
        for (int y = ly; y >= ly - 30; y--) {
            BlockState bs = world.getBlockState(new BlockPos(lx, y, lz));
            if (!bs.isAir() && !(bs.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)) {
                groundY = y;
                break;
            }
        }

        int drop = ly - groundY;
        if (drop > 10) return false;

        // Check for lava in the 3x3 around the landing point
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                // The lava check is on the layer just above the block found as ground, where the
                // bot lands (lava is passed over by the ground scan), over a 3x3 area.
                BlockPos check = new BlockPos(lx + ox, groundY + 1, lz + oz);
                var fs = world.getFluidState(check);
                if (fs.is(Fluids.LAVA) || fs.is(Fluids.FLOWING_LAVA)) return false;
            }
        }
        return true;
    }

    /**
     * Covers hotbar and main inventory (0-35) but not armor or offhand. Returns the lowest index,
     * so hotbar matches win.
     */
    private int findInv(net.minecraft.world.item.Item item) {
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i).is(item)) return i;
        }
        return -1;
    }

    private int findLungeSpear() {
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(ItemTags.SPEARS)) {
                ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
                if (enc != null) {
                    for (var e : enc.entrySet()) {
                        String path = e.getKey().unwrapKey()
                            .map(k -> k.identifier().getPath()).orElse("");
                        // Matches on the enchantment's path only, whatever its namespace.
                        if (path.equals("lunge") && e.getIntValue() >= 1) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    public static boolean shouldAttempt(EntityPlayerMPFake player, LivingEntity target,
                                        boolean allowElytra, boolean allowSpear) {
        if (!allowSpear && !allowElytra) return false;

        // Check if we have a lunge spear
        boolean hasLungeSpear = false;
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(ItemTags.SPEARS)) {
                ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
                if (enc != null) {
                    for (var e : enc.entrySet()) {
                        String path = e.getKey().unwrapKey()
                            .map(k -> k.identifier().getPath()).orElse("");
                        if (path.equals("lunge") && e.getIntValue() >= 1) {
                            hasLungeSpear = true;
                            break;
                        }
                    }
                    if (hasLungeSpear) break;
                }
            }
        }

        // Divebomb needs open sky above both the bot and the target.
        ServerLevel level = player.level();
        boolean hasSkyAbove = hasClearSky(level, player.blockPosition(), 25)
            && hasClearSky(level, target.blockPosition(), 25);

        boolean canDivebomb = allowElytra && hasSkyAbove && ElytraProcess.hasElytraAndFireworks(player);
        boolean canLunge = allowSpear && hasLungeSpear;
        if (!canDivebomb && !canLunge) return false;

        Vec3 pos = player.position();
        Vec3 tpos = target.position();
        double dist = pos.distanceTo(tpos);
        double dy = tpos.y - pos.y;
        boolean los = hasLineOfSight(player, player.getEyePosition(), target.getEyePosition());

        // Too close for any catch-up
        if (dist < 8.0) return false;
        if (dist > 512) return false;
        // Divebomb is chosen for long range, a height gap over 5, or a blocked view. Otherwise
        // only a lunge with clear sight qualifies.
        boolean divebombWarranted = (dist > 50 || Math.abs(dy) > 5 || !los);
        if (canDivebomb && divebombWarranted) return true;
        // Lunge needs line of sight to the target
        return canLunge && los;
    }

    public static Mode pickMode(EntityPlayerMPFake player, LivingEntity target,
                                boolean allowElytra, boolean allowSpear) {
        boolean canDivebomb = allowElytra && ElytraProcess.hasElytraAndFireworks(player);
        boolean canLunge = allowSpear && hasLungeSpearInInv(player);
        // Null means neither mode is possible. Unlike shouldAttempt, this does not check for open
        // sky.
        if (!canDivebomb && !canLunge) return null;
        if (!canDivebomb) return Mode.LUNGE;
        if (!canLunge) return Mode.DIVEBOMB;

        // Both available — pick based on target
        double dy = target.position().y - player.position().y;
        // A target more than 5 blocks higher is taken as out of lunge reach.
        if (dy > 5) return Mode.DIVEBOMB; // target is above us, lunge won't reach
        double dist = player.position().distanceTo(target.position());
        // Close: lunge. Far: divebomb.
        return (dist <= 80) ? Mode.LUNGE : Mode.DIVEBOMB;
    }

    private static boolean hasLungeSpearInInv(EntityPlayerMPFake player) {
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(ItemTags.SPEARS)) {
                ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
                if (enc != null) {
                    for (var e : enc.entrySet()) {
                        String path = e.getKey().unwrapKey()
                            .map(k -> k.identifier().getPath()).orElse("");
                        if (path.equals("lunge") && e.getIntValue() >= 1) return true;
                    }
                }
            }
        }
        return false;
    }

    public void cancel() { cleanup(); done = true; }

    public boolean isDone() { return done; }

    public boolean isFailed() { return failed; }

    private static boolean hasClearSky(ServerLevel world, BlockPos pos, int height) {
        for (int i = 1; i <= height; i++) {
            BlockPos up = pos.above(i);
            BlockState bs = world.getBlockState(up);
            // Blocks with a destroy speed of 0 (broken instantly) and liquids do not count as a
            // roof.
            if (!bs.isAir() && bs.getDestroySpeed(world, up) != 0
                && !(bs.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasLineOfSight(EntityPlayerMPFake player, Vec3 from, Vec3 to) {
        ServerLevel world = player.level();
        HitResult hit = world.clip(new ClipContext(
            from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.MISS) return true;
        double hitDist = hit.getLocation().distanceToSqr(from);
        double tgtDist = to.distanceToSqr(from);
        // Both values are squared distances, so the 0.5 margin shrinks with range. For a target 20
        // blocks away (400), a hit at 19.99 blocks (about 399.6) still counts as clear.
        return hitDist >= tgtDist - 0.5;
    }
}
