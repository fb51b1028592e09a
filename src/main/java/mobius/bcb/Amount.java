package mobius.bcb;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a quantity string of the form
 *   [all [-]] {N | N stack(s) | Nstack(s)}...
 * where
 *   - tokens are separated by whitespace
 *   - N is a non-negative integer
 *   - "stack" / "stacks" after N, or the suffix on N, counts N stacks; otherwise N is a loose item count
 *   - "all" means everything; "all - ..." means everything except the given amount
 */
public final class Amount {
    private final boolean all;
    private final int loose;
    private final int stacks;

    private Amount(boolean all, int loose, int stacks) {
        this.all = all;
        this.loose = loose;
        this.stacks = stacks;
    }

    /** @return null on malformed input, never partially parsed. */
    public static Amount parse(String text) {
        // A null text throws here, and whitespace-only input trims to "" and splits into [""],
        // which the next check rejects.
        String s = text.trim().toLowerCase(Locale.ROOT);
        String[] tok = s.split("[\\s]+");
        if (tok.length == 0 || tok[0].isEmpty()) return null;

        int idx = 0;
        boolean all = false;
        if (tok[0].equals("all")) {
            all = true;
            idx = 1;
            // '-' may be its own token or the leading char of the next token
            if (idx < tok.length && tok[idx].equals("-")) {
                idx++;
            } else if (idx < tok.length && tok[idx].startsWith("-")) {
                // For "all -5", this strips the dash and leaves "5" in place, so the loop parses
                // it. "all --5" keeps "-5", which the loop rejects.
                tok[idx] = tok[idx].substring(1);
            } else if (idx < tok.length) {
                // "all" followed by something other than '-' is malformed
                return null;
            }
            // Both "all" and "all -" with nothing after mean everything, with nothing excluded.
            if (idx >= tok.length) {
                return new Amount(true, 0, 0);
            }
        }

        int loose = 0, stacks = 0;
        Integer pend = null;
        for (int i = idx; i < tok.length; i++) {
            String t = tok[i];
            if (t.isEmpty()) continue;
            // The unit consumes the number just before it: "3 stacks" gives 3 stacks. A unit with
            // no number before it, or a second unit in a row, makes the input malformed.
            if (t.equals("stack") || t.equals("stacks")) {
                if (pend == null) return null;
                stacks += pend;
                pend = null;
            } else {
                Matcher m = Pattern.compile("^(\\d+)stacks?$").matcher(t);
                if (m.matches()) {
                    // "64stack" => 64 stacks
                    if (pend != null) { loose += pend; pend = null; }
                    // Digits beyond int range make the input malformed, here and below.
                    try { stacks += Integer.parseInt(m.group(1)); } catch (NumberFormatException e) { return null; }
                } else if (t.matches("\\d+")) {
                    // bare integer: flush pending loose count, store new
                    if (pend != null) loose += pend;
                    try { pend = Integer.parseInt(t); } catch (NumberFormatException e) { return null; }
                } else {
                    return null;
                }
            }
        }
        if (pend != null) loose += pend;

        // Without "all", a zero total such as "0" or "0 stacks" is rejected.
        if (!all && loose == 0 && stacks == 0) return null;
        return new Amount(all, loose, stacks);
    }

    /** Resolve to a concrete item count. For `all -`, returns (available - excluded); negatives clamped to 0. */
    public int resolve(int maxStack, int available) {
        // A maxStack of zero or less counts as 1 per stack. For "2 stacks 5" with maxStack 64,
        // this is 133. For "all - 1 stack" with 40 available, it gives 0.
        int total = loose + stacks * Math.max(1, maxStack);
        if (all) {
            return Math.max(0, available - total);
        }
        return total;
    }

    public boolean isAll() { return all; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (all) sb.append("all");
        if (stacks > 0) { if (sb.length() > 0) sb.append(" - "); sb.append(stacks).append(" stacks"); }
        if (loose > 0) {
            // This gives forms such as "all - 2 stacks and 5", "all - 5" and "2 stacks and 5".
            if (sb.length() > 0) sb.append(stacks > 0 ? " and " : " - ");
            sb.append(loose);
        }
        return sb.length() == 0 ? "0" : sb.toString();
    }
}
