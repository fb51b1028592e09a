/*
 * Drives a Carpet fake player's reaction to hostile mobs, called once per tick through tick(),
 * which moves between idle, melee approach, creeper retreat, bow draw and flee. Each tick first
 * records damage from a hostile attacker as a timed forced threat, then checks whether to start or
 * stop fleeing, then keeps or re-picks the current target, and only when idle looks for a new one.
 * All branches share the state, target and saved hotbar slot fields, and endEngagement is the one
 * place that restores the slot and clears movement input. Movement goes through the action pack
 * while attacks, item use and some rotations act on the player directly.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mobius.bcb.BotUtils;
import mobius.bcb.parity.AutoJump;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Illusioner;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class MobDefenseProcess {
/** engage / disengage radii per mob tier */
private static final double[] T1 = {5, 10};
/**
 * Each pair is {engage, disengage}: a mob is picked up only within the first radius but kept as
 * target until it passes the second, so a T2 skeleton engaged at 8 blocks is dropped only beyond
 * 13.
 */
private static final double[] T2 = {8, 13};
private static final double[] T3 = {10, 15};
private static final double[] T4 = {16, 21};
/**
 * A forced threat may be picked or kept anywhere within this distance, ignoring its tier radii and
 * whether it targets the bot.
 */
private static final double FORCED_MAX_DIST = 50;
/**
 * Tick count a damaging attacker stays forced; each tick() lowers it by one and removes the entry
 * when it reaches zero.
 */
private static final int FORCED_DURATION = 200;   // 10s

/** melee constants */
private static final double ATTACK_RANGE = 3.0;
/**
 * Once a creeper stops swelling, the retreat state switches back to approach only at or beyond
 * this distance.
 */
private static final double CREEPER_SAFE_DIST = 7.0;

/** flee constants */
private static final float FLEE_HP_ENTER = 6.0f;   // 3 hearts
/**
 * Fleeing starts at or below FLEE_HP_ENTER and ends only at or above FLEE_HP_EXIT, so health
 * between 6 and 14 keeps whichever mode is current.
 */
private static final float FLEE_HP_EXIT = 14.0f;   // 7 hearts
private static final double FLEE_SAFE_DIST = 16.0;

/** bow constants */
private static final double BOW_MIN_DIST = 6.0;
/**
 * The bow is used only when the target is strictly between these distances.
 */
private static final double BOW_MAX_DIST = 40.0;

private final EntityPlayerMPFake player;

private enum State {IDLE, APPROACH, RETREAT_CR, FLEE, BOW_DRAW}

/**
 * IDLE is the only state in which isEngaged() returns false.
 */
private State state = State.IDLE;
private LivingEntity target = null;
/**
 * Hotbar slot held before the first engagement or flee; -1 means nothing is saved.
 */
private int savedHotbarSlot = -1;
private int engageTicks = 0;
private int bowDrawTicks = 0;
private int critWait = 0;  // ticks waited for a falling critical hit
private double apexY = Double.NEGATIVE_INFINITY;
private int bowSlot = -1;
/**
 * Health seen on the previous tick; a lower value now means the bot took damage this tick.
 */
private float _lastHp = -1f;
/**
 * Attacker UUID mapped to remaining forced ticks; these get a +1000 score in findThreat.
 */
private final Map<UUID, Integer> forcedThreats = new HashMap<>();
/** entities excluded from defensive targeting. */
private final Set<UUID> exempt = new HashSet<>();
/** default false: ranged mobs are approached and struck like any mob; true = engage them with a bow. */
public boolean allowBow = false;

private static final double PHANTOM_STRIKE_HEIGHT = 3.0;
private static final double PHANTOM_GIVE_GROUND = 6.0;

/**
 * Health is read here so the first tick() does not count the starting health as damage.
 */
public MobDefenseProcess(EntityPlayerMPFake player) {
    this.player = player;
    this._lastHp = player.getHealth();
}

public boolean isEngaged() {
    return state != State.IDLE;
}

/** Exempt an entity from being targeted. */
public void addExempt(UUID uuid) {
    exempt.add(uuid);
}

/** Remove an exemption. */
public void removeExempt(UUID uuid) {
    exempt.remove(uuid);
}

/** Clear all exemptions. */
public void clearExempt() {
    exempt.clear();
}

/**
 * Returns true when this tick fled or fought and false when the bot is idle or just disengaged.
 * Step order matters: flee handling runs before engagement so low health overrides combat, and a
 * new threat is sought only from IDLE.
 */
public boolean tick() {
    ServerLevel world = player.level();
    EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

    // 1. HP delta + forced threats
    float hp = player.getHealth();
    if (hp < _lastHp) {
        LivingEntity atk = player.getLastHurtByMob();
        if (atk != null && atk != player && !exempt.contains(atk.getUUID()) && isHostile(atk)) {
            // A repeat hit resets the entry to the full 200 ticks; the decrement below runs the
            // same tick, so a new entry holds 199 afterwards.
            forcedThreats.put(atk.getUUID(), FORCED_DURATION);
        }
    }
    _lastHp = hp;
    forcedThreats.entrySet().removeIf(e -> {
        int t = e.getValue() - 1;
        if (t <= 0) return true;
        e.setValue(t);
        return false;
    });

    // 2. Flee check
    if (state == State.FLEE) {
        // noThreatsWithin looks at any hostile candidate in the box, not only aggroed or in-range
        // ones, so a passive-but-hostile mob nearby keeps the bot fleeing.
        if (hp >= FLEE_HP_EXIT && noThreatsWithin(world, FLEE_SAFE_DIST)) {
            endEngagement();
            return false;
        }
        tickFlee(world, ap);
        return true;
    }
    if (hp <= FLEE_HP_ENTER && !noThreatsWithin(world, FLEE_SAFE_DIST)) {
        // From APPROACH or RETREAT_CR the slot was already saved when the engagement began.
        if (state == State.IDLE) saveHotbarSlot();
        // A drawn bow is let go here, since endEngagement only releases it in BOW_DRAW.
        if (state == State.BOW_DRAW) player.releaseUsingItem();
        state = State.FLEE;
        tickFlee(world, ap);
        return true;
    }

    // 3. Engagement
    if (state != State.IDLE) {
        // Re-pick if target gone, OR it no longer threatens us (out of range / phantom fled up).
        if (!targetStillThreatening(world)) {
            LivingEntity next = findThreat(world);
            if (next == null) {
                endEngagement();
                return false;
            }
            // A draw at the old target is let go, and melee resumes with a weapon in hand.
            if (state == State.BOW_DRAW) { player.releaseUsingItem(); selectBestMeleeWeapon(); }
            target = next;
            state = State.APPROACH;
            bowDrawTicks = 0;
        }
        tickEngagement(world, ap);
        return true;
    }

    // 4. New threat
    LivingEntity threat = findThreat(world);
    if (threat != null) {
        beginEngagement(threat);
        tickEngagement(world, ap);
        return true;
    }

    return false;
}

// ── Target scoring ───────────────────────────────────────────────────────

private LivingEntity findThreat(ServerLevel world) {
    Vec3 pos = player.position();
    // AABB.ofSize takes full widths centred on the bot, so this scans 50 blocks each way
    // horizontally and 25 up and down; a forced attacker more than 25 blocks above or below is not
    // found even though FORCED_MAX_DIST is 50.
    AABB scan = AABB.ofSize(pos, 100, 50, 100);
    LivingEntity best = null;
    double bestScore = -1;
    for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, scan, this::isValidThreatCandidate)) {
        double dist = Math.sqrt(pos.distanceToSqr(e.position()));
        boolean forced = forcedThreats.containsKey(e.getUUID());
        double[] tier = tierRadii(e);
        // Non-forced mobs must be inside the engage radius and aggroed on the bot; forced ones
        // only need to be within 50 blocks.
        if (!forced && dist > tier[0]) continue;
        if (forced && dist > FORCED_MAX_DIST) continue;
        if (!forced && !isAggroOnBot(e)) continue;

        // The tier arrays are shared constants returned by tierRadii, so identity comparison picks
        // the weight.
        double tierWeight = (tier == T4) ? 400 : (tier == T3) ? 300 : (tier == T2) ? 200 : 100;
        // Higher tier beats distance and a forced threat beats every tier: a swelling creeper at 8
        // blocks scores 300 - 8 = 292, while a forced zombie at 30 blocks scores 100 - 30 + 1000 =
        // 1070 and wins. Ties keep the first entity found.
        double score = tierWeight - dist + (forced ? 1000 : 0);
        if (score > bestScore) {
            bestScore = score;
            best = e;
        }
    }
    return best;
}

/** A mob counts as aggroed when it targets this bot or is a creeper that is swelling. */
private boolean isAggroOnBot(LivingEntity e) {
    if (e instanceof Mob me) {
        LivingEntity t = me.getTarget();
        if (t != null && t.getUUID().equals(player.getUUID())) return true;
        // A swelling creeper counts even if its target is someone else.
        if (me instanceof Creeper creeper && creeper.getSwellDir() > 0) return true;
        return false;
    }
    return false;
}

private boolean targetStillThreatening(ServerLevel world) {
    // A removed or dead target ends the engagement or triggers a re-pick in tick().
    if (target == null || target.isRemoved() || !target.isAlive()) return false;
    if (phantomOutOfPlay(target)) return false;
    double dist = Math.sqrt(player.position().distanceToSqr(target.position()));
    boolean forced = forcedThreats.containsKey(target.getUUID());
    // Forced status is rechecked every tick, so when the entry expires the normal disengage radius
    // applies again.
    if (forced) return dist <= FORCED_MAX_DIST;
    double[] tier = tierRadii(target);
    return dist <= tier[1];
}

private boolean noThreatsWithin(ServerLevel world, double radius) {
    Vec3 pos = player.position();
    // Box is 2r wide but only r tall, so for r = 16 it covers 16 blocks each way horizontally and
    // 8 vertically.
    AABB scan = AABB.ofSize(pos, radius * 2, radius, radius * 2);
    return world.getEntitiesOfClass(LivingEntity.class, scan, this::isValidThreatCandidate).isEmpty();
}

/** Living, not exempt, not an out-of-play phantom, and hostile. */
private boolean isValidThreatCandidate(LivingEntity e) {
    if (e == player || !e.isAlive() || e.isRemoved()) return false;
    if (exempt.contains(e.getUUID())) return false;
    if (phantomOutOfPlay(e)) return false;
    return isHostile(e);
}

/** A phantom more than 3 blocks above the bot is ignored. */
private boolean phantomOutOfPlay(LivingEntity e) {
    // Phantoms above this height are neither picked nor kept as targets, so a phantom that climbs
    // away ends or switches the engagement.
    return e instanceof Phantom && (e.position().y - player.position().y) > PHANTOM_STRIKE_HEIGHT;
}

private boolean isHostile(LivingEntity e) {
    // These specific rules come first and return directly, so a baby hoglin or piglin, a
    // non-creepy enderman or a size-1 slime is not hostile even though later checks would accept
    // it.
    if (e instanceof Hoglin h) return !h.isBaby();
    if (e instanceof Zoglin) return true;
    if (e instanceof EnderMan en) return en.isCreepy();
    if (e instanceof Slime s) return s.getSize() > 1;
    if (e instanceof Piglin p) return !p.isBaby();
    // After the rules above, since those mobs are Enemy too.
    if (e instanceof Enemy) return true;
    // Blaze, ghast and phantom are also accepted explicitly when the Enemy check above did not
    // already return.
    if (e instanceof Blaze || e instanceof Ghast || e instanceof Phantom) return true;
    return false;
}

private double[] tierRadii(LivingEntity e) {
    // Checks run in order, so Warden wins first and WitherSkeleton lands in T3 before the
    // AbstractSkeleton test for T2 is reached.
    if (e instanceof Warden) return T4;
    if (e instanceof Creeper) return T3;
    if (e instanceof Ravager || e instanceof Evoker || e instanceof WitherSkeleton
            || e instanceof Hoglin || e instanceof Zoglin || e instanceof Blaze
            || e instanceof Ghast || e instanceof PiglinBrute) return T3;
    if (e instanceof AbstractSkeleton || e instanceof Pillager
            || e instanceof Witch || e instanceof Vindicator || e instanceof Illusioner) return T2;
    // Any other hostile mob, such as a zombie or spider, gets the smallest radii.
    return T1;
}

/**
 * Only these types make the bow branch possible, and only when allowBow is true.
 */
private boolean isRangedTarget(LivingEntity e) {
    return e instanceof AbstractSkeleton || e instanceof Pillager
            || e instanceof Blaze || e instanceof Ghast
            || e instanceof Witch;
}

// ── Engagement ───────────────────────────────────────────────────────────

private void beginEngagement(LivingEntity threat) {
    target = threat;
    state = State.APPROACH;
    engageTicks = 0;
    bowDrawTicks = 0;
    // Slot is saved before switching weapons so endEngagement can put the player's original
    // selection back.
    saveHotbarSlot();
    selectBestMeleeWeapon();
}

private void saveHotbarSlot() {
    // The first saved slot is kept across flee and re-engagement until endEngagement clears it.
    if (savedHotbarSlot < 0) {
        savedHotbarSlot = player.getInventory().getSelectedSlot();
    }
}

private void lowerShield() {
    if (player.isUsingItem() && player.getUseItem().is(Items.SHIELD)) player.stopUsingItem();
}

private void endEngagement() {
    // Only a drawing bow is released here; other states may have no item in use.
    if (state == State.BOW_DRAW) {
        try {
            player.releaseUsingItem();
        } catch (Exception ignored) {
        }
    }
    // A shield raised against a creeper is lowered as well.
    lowerShield();
    // The range check keeps a non-hotbar index from being selected.
    if (savedHotbarSlot >= 0 && savedHotbarSlot < 9) {
        player.getInventory().setSelectedSlot(savedHotbarSlot);
    }
    savedHotbarSlot = -1;
    EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
    // Every movement input is zeroed so the bot does not keep walking or sprinting after combat
    // ends.
    ap.setForward(0f);
    ap.setStrafing(0f);
    ap.setSprinting(false);
    player.setSprinting(false);
    ap.setSneaking(false);
    player.setShiftKeyDown(false);
    state = State.IDLE;
    target = null;
    engageTicks = 0;
    bowDrawTicks = 0;
    bowSlot = -1;
}

/**
 * Branch order sets priority: an ongoing bow draw or a valid ranged shot, then phantom handling,
 * then creeper retreat, then approach or melee.
 */
private void tickEngagement(ServerLevel world, EntityPlayerActionPack ap) {
    engageTicks++;

    Vec3 botPos = player.position();
    Vec3 tgtPos = target.position();
    double dist = Math.sqrt(botPos.distanceToSqr(tgtPos));

    // Bow: committed once drawing; otherwise engage a ranged target from BOW_MIN to BOW_MAX.
    if (state == State.BOW_DRAW
            || (allowBow && isRangedTarget(target)
                    && dist > BOW_MIN_DIST && dist < BOW_MAX_DIST
                    && state != State.RETREAT_CR
                    && hasBowAndArrows()
                    && hasLineOfSight(world, target))) {
        tickBow(world, ap, botPos, tgtPos, dist);
        return;
    }

    lookAt(target);

    // Phantoms get their own critical-hit strike loop.
    if (target instanceof Phantom) {
        tickPhantom(world, ap, dist);
        return;
    }

    if (target instanceof Creeper creeper && creeper.getSwellDir() > 0) {
        // try to back up; if shield available and no space, shield instead
        if (!canBackUp(world) && player.getOffhandItem().is(Items.SHIELD)) {
            ap.setForward(0f);
            ap.setStrafing(0f);
            ap.setSprinting(false);
            player.setSprinting(false);
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            if (!player.isUsingItem()) {
                player.startUsingItem(InteractionHand.OFF_HAND);
            }
            state = State.RETREAT_CR;
            return;
        } else {
            lowerShield();
            ap.setForward(-1f);
            ap.setStrafing(0f);
            ap.setSprinting(true);
            player.setSprinting(true);
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            state = State.RETREAT_CR;
            return;
        }
    }

    // Non-creeper (or a creeper no longer swelling): a shield raised against it comes down.
    lowerShield();
    // A non-swelling creeper still closer than 7 blocks leaves the state as RETREAT_CR, which
    // keeps the bow branch off while melee continues below.
    if (state == State.RETREAT_CR && dist >= CREEPER_SAFE_DIST) {
        state = State.APPROACH;
    }

    if (dist > ATTACK_RANGE) {
        ap.setForward(1f);
        ap.setStrafing(0f);
        ap.setSprinting(true);
        player.setSprinting(true);
        ap.setSneaking(false);
        player.setShiftKeyDown(false);
        // AutoJump decides whether to jump while closing in, letting the bot climb steps on the
        // way.
        player.setJumping(AutoJump.wants(player, null));
        state = State.APPROACH;
        return;
    }

    // In range — attack
    ap.setForward(0f);
    ap.setStrafing(0f);
    ap.setSprinting(false);
    player.setSprinting(false);
    ap.setSneaking(false);
    player.setShiftKeyDown(false);

    // Waits for a full attack charge so each hit deals full damage.
    if (player.getAttackStrengthScale(0.5f) < 1.0f) return;
    // Never strike a target you have no line of sight to.
    if (!BotUtils.canSeeEntity(player, target)) return;
    player.attack(target);
    player.swing(InteractionHand.MAIN_HAND);
    // After hitting a creeper the bot sprints backward for this tick; the next tick's branches set
    // movement again.
    if (target instanceof Creeper) {
        ap.setForward(-1f);
        ap.setSprinting(true);
        player.setSprinting(true);
    }
}

/**
 * Phantom combat: hold still while it is far, back off while it closes in, and once it is within
 * reach strike with a falling critical hit after the attack cooldown (or after a 12-tick wait).
 */
private void tickPhantom(ServerLevel world, EntityPlayerActionPack ap, double dist) {
    ap.setStrafing(0f);
    ap.setSneaking(false);
    player.setShiftKeyDown(false);
    ap.setSprinting(false);
    player.setSprinting(false);

    // Distance bands, from far to near: beyond 6 stand still, 4.5 to 6 back off, within 4.5
    // strike.
    boolean cooled = player.getAttackStrengthScale(0.5f) >= 1.0f;
    float dropped = (float) player.fallDistance;
    // Sprinting is turned off just above, so that condition holds here; the checks match when a
    // falling hit can be a critical one.
    boolean falling = !player.onGround() && dropped > 0.0f && !player.isInWater()
            && !player.onClimbable() && !player.isSprinting();

    if (dist > PHANTOM_GIVE_GROUND) {   // too far: wait for it to come down
        ap.setForward(0f);
        player.setJumping(false);
        return;
    }
    if (dist > 4.5) {   // closing in: back up if there is room
        ap.setForward(canBackUp(world) ? -1f : 0f);
        player.setJumping(false);
        return;
    }
    ap.setForward(0f);
    if (!BotUtils.canSeeEntity(player, target)) {
        player.setJumping(false);   // wait for line of sight
        return;
    }
    if (!cooled) {
        // critWait restarts each time the cooldown is not full, so the 12-tick wait counts only
        // cooled ticks.
        critWait = 0;
        player.setJumping(false);
        return;
    }
    // wait for a fall (up to 12 ticks) so the strike lands as a critical hit
    if (!falling && ++critWait <= 12) {
        player.setJumping(player.onGround());   // hop from the ground to start the fall
        return;
    }
    // dropped was read at the top of this method; if fallDistance now reads zero or less while
    // falling, the earlier value is put back before attacking.
    if (falling && player.fallDistance <= 0.0) player.fallDistance = dropped;   // keep the fall for the crit
    player.attack(target);
    player.swing(InteractionHand.MAIN_HAND);
    critWait = 0;
    player.setJumping(false);
}

private boolean canBackUp(ServerLevel world) {
    // The facing direction is (-sin, cos) of yaw, so the cell behind is (sin, -cos) rounded to
    // whole blocks: yaw 0 faces +z and gives offset (0, -1), while yaw 45 rounds both parts to
    // give the diagonal cell (1, -1).
    double yaw = Math.toRadians(player.getYRot());
    int bx = (int) Math.round(Math.sin(yaw));
    int bz = (int) Math.round(-Math.cos(yaw));
    BlockPos back = player.blockPosition().offset(bx, 0, bz);
    // Needs room for feet and head and a floor one or two blocks down, so stepping back off a
    // one-block ledge still counts.
    return MovementHelper.isPassable(world, back) && MovementHelper.isPassable(world, back.above())
            && (MovementHelper.isSolid(world, back.below())
            || MovementHelper.isSolid(world, back.below(2)));
}

private boolean hasBowAndArrows() {
    boolean bow = false, arrow = false;
    // Slots 0 to 35 cover hotbar and main inventory; the loop stops as soon as both a bow and any
    // arrow-tagged item are seen.
    for (int i = 0; i < 36; i++) {
        ItemStack s = player.getInventory().getItem(i);
        if (!s.isEmpty()) {
            if (s.is(Items.BOW)) bow = true;
            if (s.is(ItemTags.ARROWS)) arrow = true;
            if (bow && arrow) return true;
        }
    }
    return false;
}

private int findOrMoveBow() {
    int bestIdx = -1;
    double bestScore = -1;
    for (int i = 0; i < 36; i++) {
        ItemStack s = player.getInventory().getItem(i);
        if (s.is(Items.BOW)) {
            double score = BotUtils.bowEnchantScore(s);
            // Strict comparison keeps the first bow on equal scores.
            if (score > bestScore) {
                bestScore = score;
                bestIdx = i;
            }
        }
    }
    if (bestIdx < 0) return -1;
    // A bow already in the hotbar is used where it is.
    if (bestIdx < 9) return bestIdx;
    // Move to slot 7
    ItemStack bow = player.getInventory().getItem(bestIdx).copy();
    ItemStack old = player.getInventory().getItem(7).copy();
    player.getInventory().setItem(7, bow);
    player.getInventory().setItem(bestIdx, old.isEmpty() ? ItemStack.EMPTY : old);
    return 7;
}

private void tickBow(ServerLevel world, EntityPlayerActionPack ap, Vec3 botPos, Vec3 tgtPos, double dist) {
    ap.setForward(0f);
    ap.setStrafing(0f);
    ap.setSprinting(false);
    player.setSprinting(false);
    ap.setSneaking(false);
    player.setShiftKeyDown(false);

    // Bow selection runs only on the first bow tick; later ticks reuse bowSlot.
    if (state != State.BOW_DRAW) {
        bowSlot = findOrMoveBow();
        if (bowSlot < 0) {
            state = State.APPROACH;
            return;
        }
        player.getInventory().setSelectedSlot(bowSlot);
        bowDrawTicks = 0;
        state = State.BOW_DRAW;
    }

    // Ballistic prediction
    Vec3 tvel = target.getDeltaMovement();
    double dxRaw = tgtPos.x - botPos.x;
    double dzRaw = tgtPos.z - botPos.z;
    double dhRaw = Math.sqrt(dxRaw * dxRaw + dzRaw * dzRaw);
    // Flight time is estimated as horizontal distance over 2.5 blocks per tick, so a target 20
    // blocks away gets 8 ticks and its velocity is projected 8 ticks ahead.
    double flightTicks = dhRaw / 2.5;
    double predX = tgtPos.x + tvel.x * flightTicks;
    double predY = tgtPos.y + tvel.y * flightTicks;
    double predZ = tgtPos.z + tvel.z * flightTicks;

    double dx = predX - botPos.x;
    double dz = predZ - botPos.z;
    double dh = Math.sqrt(dx * dx + dz * dz);
    // Aims 1 block above the predicted feet, measured from the bot's eye height.
    double aimDy = (predY + 1.0) - (botPos.y + player.getEyeHeight(player.getPose()));

    float g = 0.006f;
    float v = 1.0f;
    float vsq = v * v;
    float v4 = vsq * vsq;
    float dh2 = (float) (dh * dh);
    // This is the discriminant of the launch-angle formula with gravity g and speed v; negative
    // means no angle reaches the aim point with these values.
    float disc = v4 - g * (g * dh2 + 2 * (float) aimDy * vsq);

    // An unreachable arc or a blocked view abandons the shot and lets go of any draw, going back
    // to melee approach.
    if (disc < 0 || !hasLineOfSight(world, target)) {
        try {
            player.releaseUsingItem();
        } catch (Exception ignored) {
        }
        bowDrawTicks = 0;
        state = State.APPROACH;
        return;
    }

    // Takes the lower-arc root; rotation is set on the player directly rather than through the
    // action pack. Worked: dh = 20, aimDy = 0 gives disc = 1 - 0.006 * (0.006 * 400) = 0.9856,
    // sqrt about 0.9928, so atan(0.0072 / 0.12) is about 3.4 degrees and pitch is about -3.4, a
    // slight upward aim.
    float pitch = (float) -Math.toDegrees(Math.atan((vsq - Math.sqrt(disc)) / (g * dh)));
    player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
    player.setXRot(pitch);

    bowDrawTicks++;
    ItemStack bowStack = player.getInventory().getItem(bowSlot);
    // Draw starts on the first counted tick; aim is still updated every tick while drawing.
    if (bowDrawTicks == 1) {
        player.gameMode.useItem(player, world, bowStack, InteractionHand.MAIN_HAND);
    } else if (bowDrawTicks >= 20) {
        bowStack.getItem().releaseUsing(bowStack, player.level(), player, 71980);
        player.stopUsingItem();
        bowDrawTicks = 0;
        state = State.APPROACH;
        selectBestMeleeWeapon();
    }
}

// ── Flee ─────────────────────────────────────────────────────────────────

private void tickFlee(ServerLevel world, EntityPlayerActionPack ap) {
    // Flees from findThreat's top-scored mob, which is not always the closest; if none qualifies
    // the flee ends even at low health.
    LivingEntity nearest = findThreat(world);
    if (nearest == null) {
        endEngagement();
        return;
    }
    // The bot tries to eat while running; shouldSuppressEating returns false in FLEE for the same
    // reason.
    BotUtils.tryEatIfHungry(player, 18);
    Vec3 botPos = player.position();
    Vec3 tgtPos = nearest.position();
    double dx = botPos.x - tgtPos.x;
    double dz = botPos.z - tgtPos.z;
    // dx and dz point from the threat to the bot, so this yaw faces directly away from it.
    float fleeYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
    player.setYRot(fleeYaw);
    player.setXRot(0f);
    ap.setForward(1f);
    ap.setStrafing(0f);
    ap.setSprinting(true);
    player.setSprinting(true);
    ap.setSneaking(false);
    player.setShiftKeyDown(false);
    player.setJumping(AutoJump.wants(player, null));
}

// ── Utils ────────────────────────────────────────────────────────────────

/** True when no block collider lies between the bot's eyes and the target's torso. */
private boolean hasLineOfSight(ServerLevel world, LivingEntity tgt) {
    Vec3 from = player.getEyePosition();
    Vec3 to = tgt.position().add(0, tgt.getBbHeight() * 0.5, 0);
    // Only block collision shapes stop the ray; fluids are ignored.
    ClipContext ctx = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
    HitResult hit = world.clip(ctx);
    // MISS means the ray reached the target's mid-height without hitting a block.
    return hit.getType() == HitResult.Type.MISS;
}

/**
 * Uses the same yaw formula as the flee and bow code, with pitch from height difference over
 * horizontal distance, aiming at the target's mid-height.
 */
private void lookAt(Entity tgt) {
    Vec3 from = player.getEyePosition();
    Vec3 to = tgt.position().add(0, tgt.getBbHeight() * 0.5, 0);
    double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
    double dh = Math.sqrt(dx * dx + dz * dz);
    ((ServerPlayerInterface) player).getActionPack().look(
            (float) Math.toDegrees(Math.atan2(-dx, dz)),
            (float) -Math.toDegrees(Math.atan2(dy, dh))
    );
}

private boolean isBlockedAtFoot(ServerLevel world) {
    float yaw = player.getYRot();
    double rad = Math.toRadians(yaw);
    // Offset of the block directly ahead in facing direction, rounded to whole blocks.
    int dx = (int) Math.round(-Math.sin(rad));
    int dz = (int) Math.round(Math.cos(rad));
    if (dx == 0 && dz == 0) return false;
    BlockPos foot = player.blockPosition().offset(dx, 0, dz);
    return !MovementHelper.isPassable(world, foot);
}

private void selectBestMeleeWeapon() {
    Inventory inv = player.getInventory();
    int bestSlot = -1, bestPriority = -1;
    // Only hotbar slots 0 to 8 are considered; the first slot with the highest priority wins, and
    // an empty hotbar leaves the selection as it was.
    for (int i = 0; i < 9; i++) {
        ItemStack s = inv.getItem(i);
        if (!s.isEmpty()) {
            int p = BotUtils.weaponPriority(s);
            if (p > bestPriority) {
                bestPriority = p;
                bestSlot = i;
            }
        }
    }
    if (bestSlot >= 0) {
        inv.setSelectedSlot(bestSlot);
    }
}

/** True when a hostile mob is close by and the bot is not fleeing (suppresses auto-eat). */
public boolean shouldSuppressEating() {
    // Fleeing never suppresses eating, so tickFlee can eat while running.
    if (state == State.FLEE) {
        return false;
    }
    ServerLevel world = player.level();
    Vec3 pos = player.position();
    // Box reaches 8 blocks each way horizontally and 4 vertically; unlike target picking it
    // ignores aggro, tier radii and phantom height.
    AABB box = AABB.ofSize(pos, 16, 8, 16);
    return !world.getEntitiesOfClass(LivingEntity.class, box,
            e -> e != player && e.isAlive() && !e.isRemoved() && !exempt.contains(e.getUUID()) && isHostile(e)).isEmpty();
}
}
