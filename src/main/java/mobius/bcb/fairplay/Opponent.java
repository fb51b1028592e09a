package mobius.bcb.fairplay;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * An estimate of what the enemy is doing — their motion, range, and stance — built from
 * their position changes and visible state.
 *
 * <p>The output is a single discrete {@link Read}: are they coming in, backing off, trading,
 * holding, mid-leap, or blocking?
 *
 * <p>Each tick {@link #observe} updates the reads; the brain reads {@link #read()} to choose.
 */
public final class Opponent {

    /**
     * What the opponent is doing, in the bot's frame. Exclusive, checked so the most specific
     * state wins: a leap in progress beats blocking, which beats a rush, which beats the rest.
     */
    public enum Read {
        /** Airborne and closing, within range. */
        LEAPING_IN,
        /** Closing fast, or did so within the last few ticks. */
        RUSHING_IN,
        /** Close and neither rushing nor leaving. */
        TRADING,
        /** Moving away. */
        BACKING_OFF,
        /** Holding a block. */
        SHIELDING,
        /** Neither really approaching nor leaving, out of close range. */
        HOLDING,
    }

    private Read read = Read.HOLDING;
    private double distance = 99;
    private double closing = 0;        // blocks/tick toward us (+), away (−)
    private boolean airborne = false;
    private boolean sprinting = false;
    private boolean blocking = false;
    private int airTicks = 0;          // consecutive ticks they've been airborne
    private int rushMemory = 0;        // ticks left that a recent fast close still counts as a rush

    private Vec3 prevPos = null;       // their position last tick

    /**
     * Update every tick with the current target. Their closing speed comes from how their
     * position changed since last tick, projected onto the direction toward us.
     */
    public void observe(EntityPlayerMPFake self, LivingEntity target, double distance) {
        // A null target only resets the read. prevPos and the other fields keep their last values.
        if (target == null) { read = Read.HOLDING; return; }
        this.distance = distance;

        Vec3 here = target.position();
        Vec3 toUs = self.position().subtract(here);
        double flat = Math.sqrt(toUs.x * toUs.x + toUs.z * toUs.z);

        // Their horizontal movement this tick, projected toward us (+ = toward us).
        if (prevPos != null && !(flat < 1.0e-4)) {
            double mx = here.x - prevPos.x, mz = here.z - prevPos.z;
            // Example: we are 3 blocks toward +X of them and they move 0.2 along +X, so step is
            // 0.2.
            double step = (mx * toUs.x + mz * toUs.z) / flat;
            // Discard implausible jumps (a teleport / respawn, not real motion).
            closing = Math.abs(step) > 1.5 ? 0.0 : step;
        } else {
            closing = 0.0;
        }
        prevPos = here;

        airborne = !target.onGround();
        sprinting = target.isSprinting();
        blocking = target.isBlocking();
        // Counts consecutive airborne observes and resets to 0 on the first grounded one.
        airTicks = airborne ? airTicks + 1 : 0;

        // Remember a fast close for a few ticks.
        if (closing > Fairplay.READ_CLOSING_FAST) rushMemory = Fairplay.READ_RUSH_MEMORY_TICKS;
        else if (rushMemory > 0) rushMemory--;

        read = classify();
    }

    private Read classify() {
        // 1) Airborne and closing within range: a leap.
        if (airborne && closing > Fairplay.READ_CLOSING_SLOW && distance <= 6.0) {
            return Read.LEAPING_IN;
        }
        // 2) Holding a block.
        if (blocking) return Read.SHIELDING;
        // 3) Rushing now, or recently.
        if (rushMemory > 0 || closing > Fairplay.READ_CLOSING_FAST) {
            return Read.RUSHING_IN;
        }
        // 4) Clearly opening the distance.
        if (closing < -Fairplay.READ_CLOSING_SLOW) {
            return Read.BACKING_OFF;
        }
        // 5) Close.
        if (distance <= 3.5) {
            return Read.TRADING;
        }
        return Read.HOLDING;
    }

    // -- read accessors --

    public Read read() { return read; }
    /** Blocks/tick they're closing toward us (+) — or away (−). */
    public double closing() { return closing; }
    public double distance() { return distance; }
    public boolean airborne() { return airborne; }
    public boolean blocking() { return blocking; }

    /** A leap that has been airborne for at least {@link Fairplay#READ_COMMITTED_AIR_TICKS} ticks. */
    public boolean committedLeap() { return read == Read.LEAPING_IN && airTicks >= Fairplay.READ_COMMITTED_AIR_TICKS; }

    /** Clear all reads — call when starting a fresh fight or re-targeting. */
    public void reset() {
        read = Read.HOLDING;
        distance = 99; closing = 0;
        blocking = false; sprinting = false; airborne = false; airTicks = 0; rushMemory = 0;
        prevPos = null;
    }
}
