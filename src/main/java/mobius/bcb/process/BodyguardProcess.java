/*
 * Driven by tick. On each call the guard either yields to a running catch-up or pursuit, keeps or
 * picks a threat and defends against it, or follows the protectee. Three moves (walk, catch-up,
 * pursuit) are held in fields, with at most one of catch-up and pursuit running at a time, and
 * stopMoves cancels them all. moveCooldown stops a new catch-up or pursuit from starting right
 * after one ends. bowTicks tracks a bow draw in progress so the bow is released when the guard
 * stops shooting.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Follows a player and attacks whatever attacks them. The guard keeps within a few blocks of its
 * protectee (a CatchUpProcess closes a long gap, a PursuitProcess follows a gliding protectee),
 * goes for what hurt the protectee or is after them (or after the guard), strikes it at full
 * charge (or shoots it, with the bow allowed), and goes back to following. While the protectee is
 * not online, or in another dimension, the guard waits and mob defence runs as usual. It ends
 * only when stopped.
 */
public class BodyguardProcess {
    /** The guard stays within this of its protectee. */
    private static final double FOLLOW = 4.0;
    /** Mobs after the protectee are looked for within this of them. */
    private static final double GUARD_RANGE = 16.0;
    /** A threat this far from the protectee is let go. */
    private static final double LEASH = 24.0;
    /** Ticks a hit on the protectee (or the guard) is remembered. */
    private static final int HURT_MEMORY = 100;
    /**
     * Ticks after a catch-up or pursuit ends before another may start, so the guard walks for a
     * while rather than launching again at once.
     */
    private static final int MOVE_COOLDOWN = 100;

    public boolean allowBow, allowElytra;

    private EntityPlayerMPFake player;
    private final String protectee;
    private LivingEntity threat;
    private GotoProcess walk;
    private CatchUpProcess catchUp;
    private PursuitProcess pursuit;
    private int moveCooldown = 0;
    private int bowTicks = 0;
    /**
     * Set on each tick the protectee is absent or in another level, and read by isOfflineMode.
     */
    private boolean offline = false;
    private boolean done = false;

    public BodyguardProcess(EntityPlayerMPFake player, String protectee) {
        this.player = player;
        this.protectee = protectee;
    }

    public void tick() {
        if (done) return;
        if (moveCooldown > 0) moveCooldown--;
        // The protectee is looked up by name every tick rather than held, so a player who relogs
        // is found again.
        ServerPlayer ward = player.level().getServer().getPlayerList().getPlayerByName(protectee);
        // Comparing levels means a protectee in another dimension counts as offline too.
        offline = ward == null || ward.level() != player.level();
        if (offline) {
            stopMoves();
            threat = null;
            return;
        }
        // A running catch-up or pursuit takes the whole tick, so no threat is looked for while it
        // runs.
        if (tickMoves(ward)) return;

        // A threat is kept until it dies, is removed, or strays more than LEASH from the
        // protectee; only then is a new one chosen, so the guard does not switch targets every
        // tick.
        if (threat == null || !threat.isAlive() || threat.isRemoved() || threat.distanceTo(ward) > LEASH)
            threat = findThreat(ward);
        if (threat != null) {
            defend();
            return;
        }
        // No threat is left, so a half-drawn bow is released before following.
        if (bowTicks > 0) { player.stopUsingItem(); bowTicks = 0; }
        follow(ward);
    }

    /** What hurt the protectee lately, else the nearest mob after them or the guard, else what hurt the guard. */
    private LivingEntity findThreat(ServerPlayer ward) {
        LivingEntity hit = recentAttacker(ward);
        if (hit != null) return hit;
        LivingEntity best = null;
        double bestSq = Double.MAX_VALUE;
        // Only mobs whose target is the protectee or the guard count, and the one nearest the
        // protectee wins.
        for (Mob m : player.level().getEntitiesOfClass(Mob.class, ward.getBoundingBox().inflate(GUARD_RANGE),
                m -> m.isAlive() && (m.getTarget() == ward || m.getTarget() == player))) {
            double d = m.distanceToSqr(ward);
            if (d < bestSq) { bestSq = d; best = m; }
        }
        return best != null ? best : recentAttacker(player);
    }

    private LivingEntity recentAttacker(LivingEntity victim) {
        LivingEntity a = victim.getLastHurtByMob();
        // The guard itself and the protectee (matched by name) are never taken as threats, so the
        // protectee hitting the guard starts no fight.
        if (a == null || a == player || !a.isAlive() || a.getName().getString().equals(protectee)) return null;
        // E.g. hurt at tick 1000: at tick 1100 the gap is 100, which is within HURT_MEMORY, so the
        // attacker is still a threat; at tick 1101 it is forgotten.
        return victim.tickCount - victim.getLastHurtByMobTimestamp() <= HURT_MEMORY ? a : null;
    }

    private void defend() {
        double dist = player.distanceTo(threat);
        boolean see = BotUtils.canSeeEntity(player, threat);
        // Once a draw has started, shooting goes on whatever the distance or sight, so a draw is
        // never abandoned halfway. A new draw needs a distance between BOW_MIN and BOW_MAX, sight
        // of the threat, and a bow with arrows.
        if (allowBow && (bowTicks > 0 || (dist > HuntProcess.BOW_MIN && dist < HuntProcess.BOW_MAX
                && see && HuntProcess.hasBowAndArrows(player)))) {
            bowTicks = HuntProcess.shoot(player, threat, bowTicks);
            // When shoot returns 0 no draw is under way, so the best weapon is put back in hand.
            if (bowTicks == 0) BotUtils.selectBestWeapon(player);
            return;
        }
        if (dist > HuntProcess.DIRECT || !see) {
            // Out of reach or out of sight: walk to within one block of the threat.
            walkTo(threat.blockPosition(), 1);
            return;
        }
        stopWalking();
        BotUtils.selectBestWeapon(player);
        HuntProcess.closeAndStrike(player, threat);
    }

    private void follow(ServerPlayer ward) {
        double dist = player.distanceTo(ward);
        // Within FOLLOW, every move input is cleared so the guard stands still instead of
        // drifting.
        if (dist <= FOLLOW) {
            stopWalking();
            EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
            ap.setForward(0f);
            ap.setStrafing(0f);
            ap.setSprinting(false);
            player.setSprinting(false);
            player.setJumping(false);
            return;
        }
        // Only once the cooldown is over: a gliding protectee is chased by a pursuit when the
        // guard has an elytra and rockets, otherwise a long gap may start a divebomb catch-up.
        if (moveCooldown == 0) {
            if (allowElytra && ward.isFallFlying() && ElytraProcess.hasElytraAndFireworks(player)) {
                stopWalking();
                pursuit = new PursuitProcess(player, ward);
                return;
            }
            if (CatchUpProcess.shouldAttempt(player, ward, allowElytra, false)) {
                stopWalking();
                catchUp = new CatchUpProcess(player, ward, CatchUpProcess.Mode.DIVEBOMB);
                return;
            }
        }
        walkTo(ward.blockPosition(), 2);
    }

    /** Runs the catch-up or pursuit under way. True while one holds the tick. */
    private boolean tickMoves(ServerPlayer ward) {
        if (pursuit != null) {
            pursuit.tick();
            // The chase stops short of the protectee: the pursuit strikes what it reaches.
            if (pursuit.isDone() || pursuit.isFailed() || player.distanceTo(ward) < 2 * FOLLOW) {
                pursuit.cancel();
                pursuit = null;
                moveCooldown = MOVE_COOLDOWN;
            }
            return true;
        }
        if (catchUp != null) {
            catchUp.tick();
            if (catchUp.isDone() || catchUp.isFailed()) {
                // Only a failed catch-up is cancelled; a finished one is just dropped.
                if (catchUp.isFailed()) catchUp.cancel();
                catchUp = null;
                moveCooldown = MOVE_COOLDOWN;
            }
            return true;
        }
        return false;
    }

    /** A new path when the goal has moved off the old one, or the old walk has arrived; a failed
     *  walk waits for the goal to move. */
    private void walkTo(BlockPos goal, int tolerance) {
        // 9 is a squared distance, so the goal must move more than 3 blocks to force a new path. A
        // failed walk is neither replaced nor ticked while the goal stays within those 3 blocks.
        if (walk == null || walk.getGoal().distSqr(goal) > 9 || (walk.isDone() && !walk.isFailed())) {
            if (walk != null) walk.cancel();
            walk = new GotoProcess(player, goal, tolerance);
            walk.allowElytra = allowElytra;
        }
        if (!walk.isFailed()) walk.tick();
    }

    private void stopWalking() {
        if (walk != null) { walk.cancel(); walk = null; }
    }

    private void stopMoves() {
        stopWalking();
        if (catchUp != null) { catchUp.cancel(); catchUp = null; }
        if (pursuit != null) { pursuit.cancel(); pursuit = null; }
        if (bowTicks > 0) { player.stopUsingItem(); bowTicks = 0; }
    }

    public boolean isDone() { return done; }

    public void cancel() {
        stopMoves();
        done = true;
    }

    public void updatePlayer(EntityPlayerMPFake p) {
        // The moves hold the old entity: they start afresh.
        stopMoves();
        this.player = p;
    }

    public boolean isOfflineMode() { return offline; }
    public String getProtecteeName() { return protectee; }
    /**
     * Only the follow or threat walk is checked here; pursuit and catch-up are reported by their
     * own getters.
     */
    public boolean isElytraFlying() { return walk != null && walk.isElytraFlying(); }
    public boolean isPursuing() { return pursuit != null; }
    public boolean isCatchingUp() { return catchUp != null; }
}
