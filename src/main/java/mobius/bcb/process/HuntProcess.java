/*
 * Chooses each tick what a fake player does against one target. First it lets a running special
 * move take the whole tick, then replaces a dead or lost target with the nearest live match, then
 * tries in order: a new special move, a mace smash, a bow shot, walking a path, and finally melee.
 * At most one of spear, pursuit and catch-up exists at a time, and `moveCooldown` spaces them
 * apart. `smashTicks` and `bowTicks` keep a smash or a draw going across ticks until it finishes.
 * The static helpers at the end take the bot and target as arguments and hold no state of their
 * own.
 */
package mobius.bcb.process;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotRegistry;
import mobius.bcb.BotUtils;
import mobius.bcb.fairplay.Fairplay;
import mobius.bcb.fairplay.Melee;
import mobius.bcb.fairplay.Shield;
import mobius.bcb.parity.AutoJump;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Hunts a mob type, or one named player. It goes after the nearest living match, reaches it with
 * a GotoProcess (which digs through what lies between), strikes at full charge with the best
 * weapon, and takes the next match when one dies. It ends when no match is left; a player hunt
 * ends when the player is gone.
 *
 * <p>As the combat rules allow: a long gap is closed with a CatchUpProcess, a gliding target is
 * chased with a PursuitProcess, a player in the open gets an elytra spear charge, a mace smash
 * falls on a target in reach, and a bow shoots a target at range. A player is fought with the
 * fair-play melee brain.
 */
public class HuntProcess {
    /** How far the nearest match is looked for. */
    private static final double RANGE = 128.0;
    /** Melee reach, between the two positions. */
    static final double REACH = Fairplay.REACH;
    /** Within this and in sight, the bot walks straight at the target instead of planning a path. */
    static final double DIRECT = 6.0;
    /**
     * The bow is considered only when the distance is strictly between 8 and 40 blocks.
     */
    static final double BOW_MIN = 8.0, BOW_MAX = 40.0;
    /** Ticks a bow is drawn before the arrow is loosed. */
    private static final int BOW_DRAW = 20;
    /** Ticks after a catch-up, pursuit or spear charge ends before another may start. */
    private static final int MOVE_COOLDOWN = 100;

    /**
     * Each flag gates one move. `allowElytra` and `allowTrident` are also passed to every
     * GotoProcess built here.
     */
    public boolean allowElytra, allowSpear, allowMace, allowBow, allowTrident;

    private EntityPlayerMPFake player;
    private final String targetName;
    private final boolean isPlayer;
    /**
     * Null for a player hunt. For mobs it is looked up in the default namespace from the given
     * name, so "zombie" is found as minecraft:zombie.
     */
    private final EntityType<?> type;
    /**
     * Rebuilt in `updatePlayer`, because it was built around the old entity.
     */
    private Melee melee;

    private LivingEntity target;
    /** Mobs no path reached; the hunt passes them over. */
    private final Set<UUID> unreachable = new HashSet<>();
    private GotoProcess walk;
    private CatchUpProcess catchUp;
    private PursuitProcess pursuit;
    private SpearChargeProcess spear;
    /**
     * Set to `MOVE_COOLDOWN` whenever a special move ends, and counted down once per tick.
     */
    private int moveCooldown = 0;
    /** Ticks into a mace smash; 0 when none is under way. */
    private int smashTicks = 0;
    /**
     * Ticks the bow has been drawn; 0 when no shot is under way.
     */
    private int bowTicks = 0;
    /**
     * Counts only targets that were dead or dying when dropped, never ones that despawned or
     * changed dimension.
     */
    private int kills = 0;
    private boolean done = false;

    public HuntProcess(EntityPlayerMPFake player, String target, boolean isPlayer) {
        this.player = player;
        this.targetName = target;
        this.isPlayer = isPlayer;
        this.type = isPlayer ? null : BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(target));
        this.melee = new Melee(player);
    }

    public void tick() {
        if (done) return;
        // Decremented before `tickMoves`, but it is only reset when a move ends, so it counts from
        // that moment.
        if (moveCooldown > 0) moveCooldown--;
        if (tickMoves()) return;

        // A target is replaced once it dies, is removed or leaves the bot's dimension.
        if (target == null || !target.isAlive() || target.isRemoved() || target.level() != player.level()) {
            if (target != null) {
                if (target.isDeadOrDying()) kills++;
                melee.reset();
            }
            target = findTarget();
            // A smash or draw in progress was aimed at the old target, so both are dropped.
            smashTicks = 0;
            if (bowTicks > 0) { player.stopUsingItem(); bowTicks = 0; }
            if (target == null) {
                // A hunted player in another dimension, or lying dead, is waited for; only a
                // player who has left ends the hunt.
                if (isPlayer && player.level().getServer().getPlayerList().getPlayerByName(targetName) != null) {
                    stopWalking();
                    ((ServerPlayerInterface) player).getActionPack().setForward(0f);
                    return;
                }
                finish();
                return;
            }
            // A fresh target resets the held item to the best weapon, undoing any bow or mace left
            // in hand.
            BotUtils.selectBestWeapon(player);
        }

        double dist = player.distanceTo(target);
        boolean see = BotUtils.canSeeEntity(player, target);
        // A move that starts here takes the tick, so mace, bow and melee wait until it is over.
        if (startMove(dist)) return;

        // Once started, a smash runs to its end even if the target moves out of the starting
        // conditions. It starts only within REACH + 1, on the ground, at full charge, with a mace
        // in slots 0–35.
        if (smashTicks > 0 || (allowMace && dist <= REACH + 1 && player.onGround()
                && charged() && findItem(Items.MACE) >= 0)) {
            tickSmash(dist);
            return;
        }
        if (allowBow && (bowTicks > 0 || (dist > BOW_MIN && dist < BOW_MAX && see && hasBowAndArrows(player)))) {
            bowTicks = shoot(player, target, bowTicks);
            // Once the arrow is loosed, the melee weapon goes back in hand.
            if (bowTicks == 0) BotUtils.selectBestWeapon(player);
            return;
        }
        if (dist > DIRECT || !see) {
            // A mob that no path reaches is given up for the next match; a player is waited for
            // until they move.
            if (!walkTo(target.blockPosition()) && !isPlayer) {
                unreachable.add(target.getUUID());
                // Dropping the target makes the next tick pick the nearest match not marked
                // unreachable.
                target = null;
            }
            return;
        }
        // Up close and in sight, any planned path is dropped so it cannot fight the direct
        // approach.
        if (walk != null) { walk.cancel(); walk = null; }
        BotUtils.selectBestWeapon(player);
        if (isPlayer) fight(dist, see);
        else closeAndStrike(player, target);
    }

    /** Runs the special move under way. True while one holds the tick. */
    private boolean tickMoves() {
        // Spear comes first, then pursuit, then catch-up; only the first one present runs.
        if (spear != null) {
            spear.tick();
            if (spear.isDone() || spear.isFailed()) {
                // A charge that ran its course has landed; the controller holds off its survival
                // handling for a moment.
                if (spear.isDone()) {
                    var entry = BotRegistry.entryFor(player);
                    if (entry != null) entry.getValue().notifySpearLanded();
                }
                spear = null;
                moveCooldown = MOVE_COOLDOWN;
            }
            return true;
        }
        if (pursuit != null) {
            pursuit.tick();
            // The chase ends once the target is back on its feet.
            if (pursuit.isDone() || pursuit.isFailed() || !target.isFallFlying()) {
                pursuit.cancel();
                pursuit = null;
                moveCooldown = MOVE_COOLDOWN;
            }
            return true;
        }
        if (catchUp != null) {
            catchUp.tick();
            if (catchUp.isDone() || catchUp.isFailed()) {
                // Only a failed catch-up is cancelled; one that finished is simply dropped.
                if (catchUp.isFailed()) catchUp.cancel();
                catchUp = null;
                moveCooldown = MOVE_COOLDOWN;
            }
            return true;
        }
        return false;
    }

    /** Starts a spear charge, a pursuit or a catch-up when the gap and the rules call for one. */
    private boolean startMove(double dist) {
        // No move starts during the cooldown or within `DIRECT`, where walking straight already
        // reaches.
        if (moveCooldown > 0 || dist <= DIRECT) return false;
        if (isPlayer && target instanceof Player p
                && SpearChargeProcess.shouldAttempt(player, p, allowElytra, allowSpear)) {
            stopWalking();
            spear = new SpearChargeProcess(player, p);
            return true;
        }
        if (allowElytra && target.isFallFlying() && ElytraProcess.hasElytraAndFireworks(player)) {
            stopWalking();
            pursuit = new PursuitProcess(player, target);
            return true;
        }
        if (CatchUpProcess.shouldAttempt(player, target, allowElytra, allowSpear)) {
            CatchUpProcess.Mode mode = CatchUpProcess.pickMode(player, target, allowElytra, allowSpear);
            // No usable mode means no move, and the tick falls through to mace, bow or walking.
            if (mode == null) return false;
            stopWalking();
            catchUp = new CatchUpProcess(player, target, mode);
            return true;
        }
        return false;
    }

    /** Jumps with the mace, and strikes on the way down. */
    private void tickSmash(double dist) {
        // Sprint is turned off on both the action pack and the entity, so neither one turns it
        // back on.
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        lookAt(player, target);
        ap.setSprinting(false);
        player.setSprinting(false);
        // The bot still walks in while more than 2 blocks away, and stands its ground once closer.
        ap.setForward(dist > 2.0 ? 1f : 0f);
        // The post-increment makes the first tick select the mace and jump, with `smashTicks` then
        // 1.
        if (smashTicks++ == 0) {
            BotUtils.selectItem(player, Items.MACE);
            player.jumpFromGround();
            return;
        }
        boolean falling = !player.onGround() && player.getDeltaMovement().y < 0;
        if (falling && dist <= REACH) {
            player.attack(target);
            player.swing(InteractionHand.MAIN_HAND);
            smashTicks = 0;
        } else if (player.onGround() || smashTicks > 30) {
            smashTicks = 0;
        }
    }

    /** A player up close: the fair-play melee brain picks the move, and the shield is raised
     *  against a hit on its way. */
    private void fight(double dist, boolean see) {
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        // The observation comes first so that `decide` judges from this tick's distance.
        melee.observe(target, dist);
        boolean inReach = dist <= REACH;
        // Footing is true when the block under the feet cannot be passed through.
        boolean footing = !MovementHelper.isPassable(world, player.blockPosition().below());
        Melee.Plan plan = melee.decide(target, dist, inReach, see, footing);
        lookAt(player, target);
        melee.apply(plan, ap, melee.strafe(), true,
                MovementHelper.isSolid(world, behind().below()) && MovementHelper.isPassable(world, behind()));
        // A swing needs a plan that calls for one, reach, sight, and a charge above
        // `Fairplay.CHARGED`.
        boolean swing = Melee.isSwing(plan) && inReach && see
                && player.getAttackStrengthScale(0.5f) > Fairplay.CHARGED;
        ItemStack offhand = player.getOffhandItem();
        if (offhand.is(Items.SHIELD)) {
            boolean hold = Shield.shouldHold(player, offhand, swing, melee.ticksToCharged(),
                    melee.incomingHitLikely(target, dist));
            // The shield is only lowered when the offhand is the item in use, so other item use is
            // left alone.
            if (hold && !player.isUsingItem()) player.startUsingItem(InteractionHand.OFF_HAND);
            else if (!hold && player.isUsingItem() && player.getUsedItemHand() == InteractionHand.OFF_HAND)
                player.stopUsingItem();
        }
        if (!swing) return;
        // A rise in `hurtTime`, or the target dying, is taken as proof that the hit landed.
        int hurtBefore = target.hurtTime;
        player.attack(target);
        player.swing(InteractionHand.MAIN_HAND);
        if (target.hurtTime > hurtBefore || !target.isAlive()) melee.noteOurHitLanded();
    }

    private BlockPos behind() {
        double yaw = Math.toRadians(player.getYRot());
        // Yaw is turned into the one-block step opposite the facing. At yaw 0 the bot faces +z, so
        // behind is z − 1; at yaw 45 both sine and cosine round to ±1, giving the diagonal (+1,
        // −1).
        return player.blockPosition().offset((int) Math.round(Math.sin(yaw)), 0, (int) Math.round(-Math.cos(yaw)));
    }

    /** Walks toward the goal; false when the walk there has failed and the goal has not moved. */
    private boolean walkTo(BlockPos goal) {
        // A new path only when the target has moved off the old goal, or the old walk has arrived.
        if (walk == null || walk.getGoal().distSqr(goal) > 9 || (walk.isDone() && !walk.isFailed())) {
            if (walk != null) walk.cancel();
            walk = new GotoProcess(player, goal, 1);
            walk.allowElytra = allowElytra;
            walk.allowTrident = allowTrident;
        }
        // Checked before ticking, so a failed walk is reported and not run again.
        if (walk.isFailed()) return false;
        walk.tick();
        return true;
    }

    private void stopWalking() {
        if (walk != null) { walk.cancel(); walk = null; }
    }

    private LivingEntity findTarget() {
        if (isPlayer) {
            ServerPlayer p = player.level().getServer().getPlayerList().getPlayerByName(targetName);
            // A player hunt never targets the bot itself, and only targets a live player in the
            // same dimension.
            return p != null && p != player && p.level() == player.level() && p.isAlive() ? p : null;
        }
        LivingEntity best = null;
        double bestSq = Double.MAX_VALUE;
        // The search box is a cube reaching 128 blocks each way, not a sphere. The nearest match
        // is chosen by squared distance.
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(RANGE), e -> e != player && e.isAlive() && e.getType() == type && !unreachable.contains(e.getUUID()))) {
            double d = e.distanceToSqr(player);
            if (d < bestSq) { bestSq = d; best = e; }
        }
        return best;
    }

    private void finish() {
        done = true;
        stopWalking();
        // A half-drawn bow or a raised shield is let go when the hunt ends.
        if (player.isUsingItem()) player.stopUsingItem();
        BotUtils.broadcast(player, "§c[Möbius Automata] §7Hunt over: " + (isPlayer
                ? targetName + " is gone." : "no " + targetName + " left nearby."));
    }

    private boolean charged() {
        // Full charge means exactly 1.0, which is stricter than the `Fairplay.CHARGED` test used
        // against players.
        return player.getAttackStrengthScale(0.5f) >= 1.0f;
    }

    private int findItem(net.minecraft.world.item.Item item) {
        // Returns the first matching slot in 0–35, or −1 when there is none; the offhand and armor
        // are not searched.
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    // ── Shared with the bodyguard ──

    /** Walks straight at the target and strikes it at full charge once in reach and in sight. */
    static void closeAndStrike(EntityPlayerMPFake p, LivingEntity t) {
        // Sneaking is cleared on both the action pack and the entity, so the approach runs at full
        // speed.
        EntityPlayerActionPack ap = ((ServerPlayerInterface) p).getActionPack();
        lookAt(p, t);
        ap.setStrafing(0f);
        ap.setSneaking(false);
        p.setShiftKeyDown(false);
        if (p.distanceTo(t) > REACH) {
            ap.setForward(1f);
            ap.setSprinting(true);
            p.setSprinting(true);
            // The jump is left to AutoJump while closing in, so steps on the way are climbed.
            p.setJumping(AutoJump.wants(p, null));
            return;
        }
        ap.setForward(0f);
        ap.setSprinting(false);
        p.setSprinting(false);
        p.setJumping(false);
        // In reach but short of full charge or out of sight, the bot holds still and waits.
        if (p.getAttackStrengthScale(0.5f) < 1.0f || !BotUtils.canSeeEntity(p, t)) return;
        p.attack(t);
        p.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * One tick of a bow shot at the target: the bow is drawn for 20 ticks, aimed a little above
     * the target to carry the drop, then loosed. Returns the ticks drawn so far, 0 once loosed or
     * when there is no bow.
     */
    static int shoot(EntityPlayerMPFake p, LivingEntity t, int drawn) {
        // The bot stands still while shooting.
        EntityPlayerActionPack ap = ((ServerPlayerInterface) p).getActionPack();
        ap.setForward(0f);
        ap.setStrafing(0f);
        ap.setSprinting(false);
        p.setSprinting(false);
        // Aims from the eye to the middle of the target's height.
        Vec3 to = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(p.getEyePosition());
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        // About one block of lift for every ten blocks of range.
        p.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        // The lift grows with the square of the level distance: 0.5 blocks at 10, 2 at 20, and 8
        // at 40.
        p.setXRot((float) -Math.toDegrees(Math.atan2(to.y + dh * dh * 0.005, dh)));
        if (drawn == 0) {
            // Returns 0 when there is no bow to select.
            if (BotUtils.selectItem(p, Items.BOW) < 0) return 0;
            ServerPlayer sp = p;
            sp.gameMode.useItem(sp, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
            // Returns 1 only if drawing actually began, which it may not without arrows; otherwise
            // 0.
            return p.isUsingItem() ? 1 : 0;
        }
        // Counting runs 1, 2 … 20, and the call made with 20 looses, so a full shot takes 21
        // calls.
        if (drawn < BOW_DRAW) return drawn + 1;
        p.releaseUsingItem();
        return 0;
    }

    static boolean hasBowAndArrows(EntityPlayerMPFake p) {
        boolean bow = false, arrow = false;
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            bow |= s.is(Items.BOW);
            // The arrows tag covers every arrow kind; both items must sit somewhere in slots 0–35.
            arrow |= s.is(ItemTags.ARROWS);
        }
        return bow && arrow;
    }

    static void lookAt(EntityPlayerMPFake p, Entity t) {
        Vec3 to = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(p.getEyePosition());
        // Yaw and pitch are worked out as in `shoot`, with no lift, and passed to the action pack
        // instead of set on the entity.
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        ((ServerPlayerInterface) p).getActionPack().look(
                (float) Math.toDegrees(Math.atan2(-to.x, to.z)), (float) -Math.toDegrees(Math.atan2(to.y, dh)));
    }

    public boolean isDone() { return done; }

    public void cancel() {
        done = true;
        stopWalking();
        if (catchUp != null) { catchUp.cancel(); catchUp = null; }
        if (pursuit != null) { pursuit.cancel(); pursuit = null; }
        // The spear charge is released without a call of its own, unlike catch-up and pursuit.
        spear = null;
        if (player.isUsingItem()) player.stopUsingItem();
    }

    public String describe() {
        if (isPlayer) return "hunting player " + targetName;
        return "hunting " + targetName + (kills > 0 ? " (" + kills + " killed)" : "");
    }

    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        // The walk keeps its path with the new entity.
        if (walk != null) walk.updatePlayer(p);
        // The moves and the melee brain hold the old entity: they start afresh.
        if (catchUp != null) { catchUp.cancel(); catchUp = null; }
        if (pursuit != null) { pursuit.cancel(); pursuit = null; }
        spear = null;
        melee = new Melee(p);
    }

    /**
     * These return null or false whenever nothing is targeted or the matching state is idle.
     */
    public UUID getHuntedUuid() { return target != null ? target.getUUID() : null; }
    public BlockPos getCurrentTarget() { return target != null ? target.blockPosition() : null; }
    /**
     * Reports only flight inside the GotoProcess, not pursuit or a spear charge.
     */
    public boolean isElytraFlying() { return walk != null && walk.isElytraFlying(); }
    public boolean isSpearCharging() { return spear != null; }
    public boolean isPursuing() { return pursuit != null; }
    public boolean isMaceSmashing() { return smashTicks > 0; }
    public boolean isCatchingUp() { return catchUp != null; }
}
