package mobius.bcb.fairplay;

/**
 * Shared tunables for the bot's melee and recovery behaviour.
 */
public final class Fairplay {
    /**
     * Constants only. Distances are in blocks, speeds in blocks per tick and durations in server
     * ticks. At 20 ticks per second, COMBO_MEMORY_TICKS of 24 is 1.2 seconds. CHARGED is compared
     * against getAttackStrengthScale(0.5f), which runs from 0 to 1.
     */
    private Fairplay() {}

    /** Charge fraction above which a swing counts as charged. */
    public static final float CHARGED = 0.9f;
    /** Vanilla survival reach. */
    public static final double REACH = 3.0;
    /** Below this distance a recharging bot backs off instead of closing in. */
    public static final double OUTSPACE_MIN = 2.6;
    /** Closing speed (blocks/tick) that counts as moving in (leap) or, negated, backing off. */
    public static final double READ_CLOSING_SLOW = 0.03;
    /** Closing speed (blocks/tick) that counts as rushing in. */
    public static final double READ_CLOSING_FAST = 0.10;
    /** How many ticks a rushing read persists after the fast closing stops. */
    public static final int READ_RUSH_MEMORY_TICKS = 8;
    /** Ticks airborne after which a leap counts as committed. */
    public static final int READ_COMMITTED_AIR_TICKS = 3;
    /** Below this distance a charged hit goes for knockback; at or beyond it, a pin hit. */
    public static final double SHOVE_BELOW = 2.3;

    // --- W-tap ---
    /** Ticks sprint is dropped after our hit lands. */
    public static final int WTAP_RELEASE_TICKS = 2;

    // --- S-tap ---
    /** Ticks we back off after our hit lands. */
    public static final int STAP_TICKS = 3;

    // --- rhythm ---
    /** How long a landed hit keeps the combo live. */
    public static final int COMBO_MEMORY_TICKS = 24;
    /** Shortest measured interval between their hits that we predict from. */
    public static final int RHYTHM_MIN_TICKS = 8;

    // --- advanced combo plays ---
    /** Ticks before their predicted next hit at which we jump-reset. */
    public static final int JUMP_RESET_LEAD_TICKS = 2;
    /** Ticks after being hit during which a charged swing goes for knockback. */
    public static final int HIT_SELECT_TICKS = 4;

    /** Range within which an incoming hit is considered. */
    public static final double SHIELD_WATCH_RANGE = 6.0;
    /** Closing speed at which an incoming hit is considered likely. */
    public static final double SHIELD_CLOSING_SPEED = 0.09;
    /** Ticks before their predicted next hit from which it counts as incoming. */
    public static final int SHIELD_RHYTHM_LEAD_TICKS = 7;

    // --- strafe lane + shield ---
    /** Landed hits on one strafe side before we swap to the other. */
    public static final int STRAFE_HITS_PER_SIDE = 2;
    /** Spare ticks, beyond the shield's arm delay, needed before our next swing to raise it. */
    public static final int SHIELD_LOWER_LEAD_TICKS = 2;
}
