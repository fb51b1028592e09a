/*
 * Declares every boolean bot switch as one Rule, which holds a name, a group, a display label and
 * getter and setter lambdas over a BotController, plus an optional validator. ALL fixes the set
 * and its order, and of, byName and names filter it by group. apply never runs the validator, so a
 * caller that wants refusals enforced must call check first and apply only when it returns null.
 */
package mobius.bcb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * The behaviour switches, each declared once.
 */
public final class BotRules {

    /**
     * Splits the switches into two sets; label is the group's display text.
     */
    public enum Group {
        COMBAT("combat"),
        GAMEPLAY("gameplay");

        public final String label;
        Group(String label) { this.label = label; }
    }

    /** One switch's name, group, label, getter, setter and optional validator. */
    public record Rule(String name, Group group, String label,
                       Predicate<BotController> get,
                       BiConsumer<BotController, Boolean> set,
                       /** Returns a refusal message, or null when the change is allowed. */
                       BiFunction<BotController, Boolean, String> validate) {

        /**
         * Reads the current value through the stored getter.
         */
        public boolean get(BotController b) { return get.test(b); }

        /**
         * Writes through the stored setter without consulting validate.
         */
        public void apply(BotController b, boolean v) { set.accept(b, v); }

        /** Why setting this value is refused, or {@code null} when it may proceed. */
        public String check(BotController b, boolean v) {
            // A rule with no validator allows every value.
            return validate == null ? null : validate.apply(b, v);
        }
    }

    /**
     * Shorthand for a rule with no validator; bow is the only entry in ALL built without it.
     */
    private static Rule rule(String n, Group g, String l,
                             Predicate<BotController> get, BiConsumer<BotController, Boolean> set) {
        return new Rule(n, g, l, get, set, null);
    }

    /** Bow can only be turned on while mace, spear and elytra are all off. */
    private static String bowConflict(BotController b, Boolean on) {
        // Turning bow off is always allowed. Turning it on is refused if any of mace, spear or
        // elytra is on; for example, with mace on, a request to turn bow on gets the refusal text.
        // The mace, spear and elytra rules carry no validator of their own.
        if (!on) return null;
        var s = b.getSettings();
        return (s.allowMace || s.allowSpear || s.allowElytra)
                ? "allowbow requires allowmace, allowspear and allowelytra to be OFF" : null;
    }

    /**
     * Immutable, and its order is the order that of and names report. Names must be lowercase,
     * because byName lowercases its input before comparing.
     */
    public static final List<Rule> ALL = List.of(
        new Rule("allowbow",      Group.COMBAT, "Bow",
                 b -> b.getSettings().allowBow, (b, v) -> b.setAllowBow(v), BotRules::bowConflict),
        rule("allowmace",   Group.COMBAT, "Mace smash",
             b -> b.getSettings().allowMace,   (b, v) -> b.setAllowMace(v)),
        rule("allowspear",  Group.COMBAT, "Spear charge",
             b -> b.getSettings().allowSpear,  (b, v) -> b.setAllowSpear(v)),
        rule("allowelytra", Group.COMBAT, "Elytra",
             b -> b.getSettings().allowElytra, (b, v) -> b.setAllowElytra(v)),
        rule("allowtrident", Group.COMBAT, "Trident",
             b -> b.getSettings().allowTrident, (b, v) -> b.setAllowTrident(v)),
        rule("mobdefense",  Group.GAMEPLAY, "Mob defense",
             b -> b.getSettings().mobDefense,       (b, v) -> b.setMobDefense(v)),
        rule("breathing",   Group.GAMEPLAY, "Breathing",
             b -> b.getSettings().breathing,        (b, v) -> b.setBreathing(v)),
        rule("eating",      Group.GAMEPLAY, "Eating",
             b -> b.getSettings().eating,           (b, v) -> b.setEating(v)),
        rule("durability",  Group.GAMEPLAY, "Tool durability guard",
             b -> b.getSettings().durability,       (b, v) -> b.setDurability(v)),
        rule("draining",    Group.GAMEPLAY, "Draining with sponges",
             b -> b.getSettings().draining,         (b, v) -> b.setDraining(v)),
        rule("pickmineitems", Group.GAMEPLAY, "Pick up mined items",
             b -> b.getSettings().pickMineItems,         (b, v) -> b.setPickMineItems(v)),
        rule("workflowloop", Group.GAMEPLAY, "Workflow loop",
             b -> b.getSettings().workflowLoop,          (b, v) -> b.setWorkflowLoop(v)),
        rule("biomeseek", Group.GAMEPLAY, "Travel to a biome that has the block",
             b -> b.getSettings().biomeSeek,             (b, v) -> b.setBiomeSeek(v)),
        rule("easycontrols", Group.GAMEPLAY,
             "Right-click for its panel, sneak-right-click to stop",
             b -> b.getSettings().easyControls,          (b, v) -> b.setEasyControls(v)),
        rule("visualselect", Group.GAMEPLAY,
             "Pick blocks and mobs from a chest, not by typing",
             b -> b.getSettings().visualSelect,          (b, v) -> b.setVisualSelect(v)),
        rule("mend",      Group.GAMEPLAY, "Repair worn gear with bottles at 20 durability",
             b -> b.getSettings().mend,                  (b, v) -> b.setMend(v)),
        rule("chainloop", Group.GAMEPLAY, "Start a finished command chain again from the top",
             b -> b.getSettings().chainLoop,             (b, v) -> b.setChainLoop(v))
    );

    /**
     * Returns a fresh mutable list on each call, keeping the order of ALL.
     */
    public static List<Rule> of(Group g) {
        var out = new ArrayList<Rule>();
        for (var r : ALL) if (r.group() == g) out.add(r);
        return out;
    }

    /**
     * Case-insensitive on the input, and the group must match too: "AllowBow" finds the bow rule
     * under COMBAT but gives null under GAMEPLAY.
     */
    public static Rule byName(Group g, String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (var r : ALL) if (r.group() == g && r.name().equals(n)) return r;
        return null;
    }

    /** Every name in a group, comma-separated. */
    public static String names(Group g) {
        var sb = new StringBuilder();
        // The separator goes in only once the builder is non-empty. COMBAT yields "allowbow,
        // allowmace, allowspear, allowelytra, allowtrident", and a group with no rules yields an
        // empty string.
        for (var r : of(g)) sb.append(sb.isEmpty() ? "" : ", ").append(r.name());
        return sb.toString();
    }

    private BotRules() {}
}
