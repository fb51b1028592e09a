package mobius.bcb.fairplay;

import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * The melee brain. Tracks both sides' hit rhythm, reads the opponent through {@link Opponent},
 * picks a {@link Plan} each tick and turns it into movement.
 */
public final class Melee {
    private final EntityPlayerMPFake player;

    /**
     * Sentinel for "long ago". Counters stop incrementing at it, so they never overflow.
     */
    private static final int UNSEEN = 9999;

    private int lastHurtTime = 0;
    private int sinceHurt = UNSEEN;     // ticks since we last took a hit

    // Our hurtTime rising means their swing landed, so the ticks between rises are their rhythm.
    private int theirInterval = 0;       // last measured gap between their landed hits
    private boolean justHurt = false;    // their hit landed this tick

    // Ticks since our own last landed hit.
    private int sinceOurHit = UNSEEN;
    /** We were in the air when their last hit landed; cleared on landing. */
    private boolean liftedByTheirHit = false;
    // W-tap drops sprint briefly after our hit; S-tap backs off for a few ticks.
    private int wTapTicks = 0;    // >0 while sprint is released after a hit
    private int sTapTicks = 0;    // >0 while backing off after a hit

    // Strafe lane: swapped when we're hit, and after a couple of landed hits on one side.
    private float strafeDir = 1f;
    private int hitsThisSide = 0;

    /** A jump-reset is in flight: set when we jump, cleared on landing. */
    private boolean jumpResetInFlight = false;

    public Melee(EntityPlayerMPFake player) { this.player = player; }

    public enum Plan { KNOCKBACK_HIT, PIN_HIT, CRIT_HIT, HOLD_FOR_LANDING, JUMP_RESET, CLOSE, BACK_OFF, CHASE_DOWN, FLANK }
    // KNOCKBACK_HIT = sprint in and hit;
    // PIN_HIT = stand and hit without sprinting;
    // CRIT_HIT = falling hit for the crit;
    // HOLD_FOR_LANDING = target is airborne during a live combo — wait for its landing;
    // JUMP_RESET = jump ahead of their incoming hit;
    // CLOSE = approach to strike range;
    // BACK_OFF = retreat while our swing recharges;
    // CHASE_DOWN = sprint after a retreating opponent;
    // FLANK = wide strafe around a raised shield.

    /**
     * Read the fight and choose a plan. {@code footing} = solid ground right there —
     * a jump-reset needs footing to leave from.
     */
    public Plan decide(LivingEntity target, double distance, boolean inReach, boolean canSee,
                       boolean footing) {
        // Charge is sampled at half a partial tick. Most branches below only swing when this is
        // true.
        boolean charged = player.getAttackStrengthScale(0.5f) > Fairplay.CHARGED;

        // Jump-reset ahead of their hit while our own swing is still recharging.
        if (!charged && player.onGround() && footing
                && (theirHitDueNow() || incomingHitLikely(target, distance))) return Plan.JUMP_RESET;
        if (!canSee) return Plan.CLOSE;
        // Right after our hit, step out of their reach while recharging.
        if (!charged && shouldStepBack(distance)) return Plan.BACK_OFF;

        // This is the read from the latest observe call, so calling observe earlier in the same
        // tick keeps it current.
        switch (opponent.read()) {
            case LEAPING_IN:
                if (charged && inReach) return Plan.KNOCKBACK_HIT;
                if (player.onGround() && footing) return Plan.JUMP_RESET;
                return Plan.BACK_OFF;
            case RUSHING_IN:
                if (charged && inReach) return Plan.KNOCKBACK_HIT;
                return Plan.BACK_OFF;
            case BACKING_OFF:
                if (charged && inReach) return critIsSmart(target) ? Plan.CRIT_HIT : Plan.PIN_HIT;
                return Plan.CHASE_DOWN;
            case SHIELDING:
                return Plan.FLANK;
            case TRADING:
            case HOLDING:
                if (!charged) return spacing(distance);
                if (!inReach) return Plan.CLOSE;
                if (opponent.airborne()) return Plan.KNOCKBACK_HIT;
                // Within 4 ticks of taking a hit, a charged swing always goes for knockback.
                if (sinceHurt <= Fairplay.HIT_SELECT_TICKS) return Plan.KNOCKBACK_HIT;
                if (critIsSmart(target)) return Plan.CRIT_HIT;
                // Example: at 2.0 blocks this is a sprint knockback hit; at 2.5 it is a pin hit.
                return distance < Fairplay.SHOVE_BELOW ? Plan.KNOCKBACK_HIT : Plan.PIN_HIT;
            default:
                if (!inReach) return Plan.CLOSE;
                if (!charged) return spacing(distance);
                if (sinceHurt <= Fairplay.HIT_SELECT_TICKS) return Plan.KNOCKBACK_HIT;
                if (target != null && !target.onGround() && comboLive()) return Plan.HOLD_FOR_LANDING;
                if (critIsSmart(target)) return Plan.CRIT_HIT;
                return distance < Fairplay.SHOVE_BELOW ? Plan.KNOCKBACK_HIT : Plan.PIN_HIT;
        }
    }

    /**
     * Whether to spend a charged swing on a crit: only when a crit is available, and then
     * when we were lifted by their hit, are mid jump-reset, or have no live combo to keep.
     */
    private boolean critIsSmart(LivingEntity target) {
        if (!critAvailable(target)) return false;
        if (liftedByTheirHit) return true;
        if (jumpResetInFlight) return true;
        return !comboLive();   // no live combo => nothing to chain; land the crit
    }

    /** Execute the plan as forward / sprint / strafe inputs. */
    public void apply(Plan plan, EntityPlayerActionPack ap, float strafe,
                      boolean mayAdvance, boolean mayRetreat) {
        switch (plan) {
            case KNOCKBACK_HIT -> {
                ap.setForward(mayAdvance ? 1.0f : 0.0f);
                setSprint(ap, true);
                ap.setStrafing(strafe);
            }
            case PIN_HIT -> {
                ap.setForward(0.0f);
                setSprint(ap, false);
                ap.setStrafing(strafe);
            }
            case CRIT_HIT -> {
                // Stay put and unsprinted so the swing can crit, keeping the strafe.
                ap.setForward(0.0f);
                setSprint(ap, false);
                ap.setStrafing(strafe);
            }
            case HOLD_FOR_LANDING -> {
                ap.setForward(0.0f);
                setSprint(ap, false);
                ap.setStrafing(strafe);
            }
            case JUMP_RESET -> {
                ap.setForward(mayAdvance ? 1.0f : 0.0f);
                setSprint(ap, false);
                ap.setStrafing(mayAdvance ? strafe : 0.0f);
                // Only jumps when grounded. observe clears jumpResetInFlight on the next grounded
                // tick.
                if (player.onGround()) {
                    player.jumpFromGround();
                    jumpResetInFlight = true;
                }
            }
            case CLOSE -> {
                // The caller's `mayAdvance` / `mayRetreat` gate movement that isn't safe.
                boolean wTapping = wTapTicks > 0;
                // S-tap only applies if retreat is allowed. Otherwise the plan falls back to the
                // normal advance.
                boolean sTapping = sTapTicks > 0 && mayRetreat;
                ap.setForward(sTapping ? -1f : (mayAdvance ? 1.0f : 0.0f));
                setSprint(ap, mayAdvance && !wTapping && !sTapping);
                ap.setStrafing(strafe);
            }
            case BACK_OFF -> {
                ap.setForward(mayRetreat ? -1f : 0.0f);
                setSprint(ap, false);
                ap.setStrafing(strafe);
            }
            case CHASE_DOWN -> {
                ap.setForward(mayAdvance ? 1.0f : 0.0f);
                setSprint(ap, mayAdvance);
                ap.setStrafing(strafe);
            }
            case FLANK -> {
                ap.setForward(mayAdvance ? 1.0f : 0.0f);
                setSprint(ap, false);
                ap.setStrafing(strafe * 2f);   // double the strafe to circle around the shield
            }
        }
    }

    /** While recharging: back off when too close, otherwise close in. */
    private Plan spacing(double distance) {
        if (distance < Fairplay.OUTSPACE_MIN) return Plan.BACK_OFF;
        return Plan.CLOSE;
    }

    /**
     * Sets the entity flag as well as the action pack, so isSprinting, which critAvailable reads,
     * reflects the change immediately.
     */
    private void setSprint(EntityPlayerActionPack ap, boolean sprint) {
        ap.setSprinting(sprint);
        player.setSprinting(sprint);
    }

    private boolean shouldStepBack(double distance) {
        // True for the first four observe ticks after our hit (sinceOurHit 0 to 3) while inside
        // OUTSPACE_MIN.
        return sinceOurHit <= 3 && distance < Fairplay.OUTSPACE_MIN;
    }

    /**
     * Predict their next swing from the measured hit rhythm: true in the last couple of
     * ticks before their interval runs out.
     */
    private boolean theirHitDueNow() {
        // Needs a measured interval of at least 8. Example: interval 12 makes this true while
        // sinceHurt is 10, 11 or 12.
        return theirInterval >= Fairplay.RHYTHM_MIN_TICKS
                && sinceHurt >= theirInterval - Fairplay.JUMP_RESET_LEAD_TICKS && sinceHurt <= theirInterval;
    }

    /**
     * Whether their next swing is likely to reach us: they are within range and closing fast,
     * airborne and closing, or near the end of their measured hit rhythm.
     */
    public boolean incomingHitLikely(LivingEntity target, double distance) {
        if (target == null || distance > Fairplay.SHIELD_WATCH_RANGE) return false;
        double rx = player.position().x - target.position().x;
        double rz = player.position().z - target.position().z;
        double len = Math.sqrt(rx * rx + rz * rz);
        // Target velocity projected onto the line toward us. It is treated as 0 when we stand
        // almost directly above or below them.
        double closing = len < 1.0e-4 ? 0.0
                : (target.getDeltaMovement().x * rx + target.getDeltaMovement().z * rz) / len;
        if (closing > Fairplay.SHIELD_CLOSING_SPEED) return true;
        if (!target.onGround() && closing > 0.0) return true;
        // The window ends when their interval runs out, as in theirHitDueNow.
        // Example: interval 12 makes it true while sinceHurt is 5 to 12.
        return theirInterval >= Fairplay.RHYTHM_MIN_TICKS
                && sinceHurt >= theirInterval - Fairplay.SHIELD_RHYTHM_LEAD_TICKS && sinceHurt <= theirInterval;
    }

    /** Whether a plan throws a swing. */
    public static boolean isSwing(Plan plan) {
        return plan == Plan.KNOCKBACK_HIT || plan == Plan.PIN_HIT || plan == Plan.CRIT_HIT;
    }

    // -- event API: the brain feeds us the fight --

    /** Call every tick with the current target. Drives our rhythm + strafe bookkeeping
     *  and the {@link Opponent} model. */
    public void observe(LivingEntity target, double distance) {
        opponent.observe(player, target, distance);

        int hurt = player.hurtTime;
        // hurtTime counts down after a hit, so a rise from last tick means a fresh hit landed.
        justHurt = hurt > lastHurtTime;
        if (justHurt) {
            // Measured before resetting, so this is the gap between their last two hits.
            if (sinceHurt < 60) theirInterval = sinceHurt;
            sinceHurt = 0;
            if (!player.onGround()) liftedByTheirHit = true;   // airborne when they landed it
            strafeDir = -strafeDir;   // swing to the other lane
            hitsThisSide = 0;
        } else if (sinceHurt < UNSEEN) {
            sinceHurt++;
        }
        lastHurtTime = hurt;
        // Runs after the hurt check, so a hit taken while grounded never leaves liftedByTheirHit
        // set.
        if (player.onGround()) { liftedByTheirHit = false; jumpResetInFlight = false; }   // grounded again
        if (sinceOurHit < UNSEEN) sinceOurHit++;
        if (wTapTicks > 0) wTapTicks--;
        if (sTapTicks > 0) sTapTicks--;
    }

    /** Strafe lane we're currently circling on (±1). */
    public float strafe() { return strafeDir; }

    public void noteOurHitLanded() {
        // Every STRAFE_HITS_PER_SIDE landed hits, that is every 2, the lane flips.
        if (++hitsThisSide >= Fairplay.STRAFE_HITS_PER_SIDE) { strafeDir = -strafeDir; hitsThisSide = 0; }   // swap lanes
        sinceOurHit = 0;
        wTapTicks = Fairplay.WTAP_RELEASE_TICKS;          // W-tap: release sprint
        sTapTicks = Fairplay.STAP_TICKS;                  // S-tap: back off briefly
    }

    public Opponent opponent() { return opponent; }

    /** A recent landed hit keeps the combo live. */
    public boolean comboLive() {
        return sinceOurHit <= Fairplay.COMBO_MEMORY_TICKS;
    }

    /** Whether a swing now would be a vanilla critical hit. */
    public boolean critAvailable(LivingEntity target) {
        // fallDistance above 0 with no ground contact means we are descending. Sprinting also
        // rules out a crit here.
        return player.fallDistance > 0.0 && !player.onGround()
                && !player.onClimbable() && !player.isInWater()
                && !player.hasEffect(MobEffects.BLINDNESS)
                && !player.isPassenger()
                && !player.isSprinting();
    }

    /** Ticks until our swing is back to charged ({@link Fairplay#CHARGED}). */
    public int ticksToCharged() {
        ServerPlayer sp = player;
        float charge = sp.getAttackStrengthScale(0.5f);
        float perTick = sp.getCurrentItemAttackStrengthDelay();
        if (perTick <= 0) return 0;
        // Full charge takes perTick ticks. Example: charge 0.5 with 12.5 gives ceil(0.4 × 12.5) =
        // 5 ticks.
        return (int) Math.ceil(Math.max(0f, Fairplay.CHARGED - charge) * perTick);
    }

    public void reset() {
        // strafeDir keeps its value across reset.
        lastHurtTime = 0; sinceHurt = UNSEEN; theirInterval = 0; justHurt = false;
        opponent.reset(); sinceOurHit = UNSEEN; liftedByTheirHit = false; jumpResetInFlight = false;
        wTapTicks = 0; sTapTicks = 0;
        hitsThisSide = 0;
    }

    /** The enemy read that selects the plan in {@link #decide}. */
    private final Opponent opponent = new Opponent();
}
