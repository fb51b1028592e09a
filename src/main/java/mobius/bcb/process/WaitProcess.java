package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobius.bcb.BotUtils;

/**
 * A timed pause: does nothing for a while, then completes. Just a countdown
 * decremented once per game tick.
 */
public class WaitProcess {
    private final EntityPlayerMPFake player;
    private final int total;
    private int left;
    private boolean done;

    public WaitProcess(EntityPlayerMPFake player, int ticks) {
        this.player = player;
        this.total = ticks;
        this.left = ticks;
    }

    public boolean isDone() {
        return done;
    }

    /** A wait has nothing to fail at. */
    public String failure() {
        return null;
    }

    /** Human description, e.g. "waiting 5m 42s of 10m 0s". */
    public String describe() {
        return "waiting " + clock(left) + " of " + clock(total);
    }

    public void cancel() {
        done = true;
    }

    /** Advance one game tick. */
    public void tick() {
        if (done) {
            return;
        }
        // Pre-decrement, so a wait of N ticks completes on the Nth tick() call, and a wait of 0 or
        // fewer ticks completes on the first call.
        if (--left > 0) {
            return;
        }
        done = true;
        BotUtils.broadcastError(player, "§c[Möbius Automata] §7Done waiting.");
    }

    /** "58s", "9m 44s" — minute-aware so a ten-minute wait reads cleanly. */
    public static String clock(int ticks) {
        // 20 ticks per second, with negatives shown as 0. For example, 11684 ticks is 584 s, which
        // reads "9m 44s".
        int secs = Math.max(0, ticks) / 20;
        return secs >= 60
                ? (secs / 60) + "m " + (secs % 60) + "s"
                : secs + "s";
    }

    /**
     * Parses a duration into ticks: {@code 600} (seconds), {@code 10m},
     * {@code 90s}, {@code 1m30s}. Anything else → -1.
     */
    public static int parse(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (t.isEmpty()) return -1;
        // Bare integer: seconds.
        if (t.matches("\\d+")) return Integer.parseInt(t) * 20;

        Matcher m = Pattern
                .compile("^(?:(\\d+)m)?(?:(\\d+)s)?$").matcher(t);
        // Both parts are optional, so the pattern also matches nothing at all; requiring one group
        // rejects that.
        if (!m.matches() || (m.group(1) == null && m.group(2) == null)) return -1;
        int mins = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
        int secs = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        // Seconds above 59 are accepted as given: "1m30s" is 90 s, which is 1800 ticks.
        return (mins * 60 + secs) * 20;
    }
}
