package mobius.bcb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Stateful runner for saved command chains: each bot walks through a list of
 * plain commands, one at a time, issuing the next only once the bot has gone
 * idle again after the current step. Completion is detected by the bot going
 * idle, not by a timer — so a long mine or a far walk just takes as long as it
 * takes.
 *
 * <p>Failures RETRY the same step a small number of times. When a step's retries
 * run out the whole chain STOPS, naming the step that failed — so a long chain
 * that has trouble gives up instead of grinding on blindly.
 */
public final class ChainRunner {

    private ChainRunner() {
    }

    /** Retries per step after the first attempt fails, before the chain gives up. */
    private static final int RETRIES = 3;

    /** Ticks to wait after issuing a step before watching for it to finish. */
    private static final int SETTLE_TICKS = 10;

    /** Active chains, keyed by bot name. */
    private static final Map<String, Run> RUNNING = new LinkedHashMap<>();

    private static final class Run {
        String bot;
        String chainName;        // the chain's library name, shown in messages
        List<String> steps;      // commands without the "bot <name>" prefix
        CommandSourceStack source;
        int at;
        int attempt; // 0 = fresh on this step; >0 = retrying it
        int settle;
        boolean issued;
        boolean loop;            // restart from step 1 when the last step finishes
    }

    /**
     * Start a chain on a bot. Each step is a bot command without the
     * {@code bot <name>} prefix (e.g. from {@link ChainStore#parse}); the bot's
     * name is put in front when the step is issued.
     * {@code loop} makes it run round and round until {@link #stop}.
     */
    public static void start(CommandSourceStack source, String bot, String chainName,
                             List<String> steps, boolean loop) {
        Run r = new Run();
        r.bot = bot;
        r.chainName = chainName;
        // Copied so later edits to the caller's list, such as a saved chain being changed, do not
        // alter a chain already running.
        r.steps = new ArrayList<>(steps);
        r.source = source;
        r.loop = loop;
        // Replaces any chain already running on this bot, so starting again restarts from step 1.
        RUNNING.put(bot, r);
    }

    /** Stop (dequeue) a running chain. Safe to call when none is running. */
    public static void stop(String bot) {
        RUNNING.remove(bot);
    }

    public static boolean isRunning(String bot) {
        return RUNNING.containsKey(bot);
    }

    /** Short description of a chain's progress, or null when none is running. */
    public static String describe(String bot) {
        Run r = RUNNING.get(bot);
        if (r == null) return null;
        // at is zero-based, so step 1 of 5 is shown as "step 1/5".
        return "chain " + r.chainName + " step " + (r.at + 1) + "/" + r.steps.size()
                + (r.attempt > 0 ? " (retry " + r.attempt + "/" + RETRIES + ")" : "");
    }

    /** Advance every active chain by one server tick. */
    public static void tickAll(MinecraftServer server) {
        if (RUNNING.isEmpty()) return;
        // Iterates over a snapshot of the keys because tickOne removes finished or failed chains
        // from RUNNING during the pass.
        for (String bot : new ArrayList<>(RUNNING.keySet())) {
            Run r = RUNNING.get(bot);
            if (r == null) continue;
            BotController ctrl = BotRegistry.get(bot);
            // A bot that is no longer registered has its chain dropped without any message.
            if (ctrl == null) { RUNNING.remove(bot); continue; }
            tickOne(server, bot, r, ctrl);
        }
    }

    private static void tickOne(MinecraftServer server, String bot, Run r, BotController ctrl) {
        if (!r.issued) {
            // steps must be non-empty. at is always a valid index here because it is reset to 0 or
            // the chain is removed once it reaches steps.size().
            String step = r.steps.get(r.at);
            say(r, "\u00a77[" + (r.at + 1) + "/" + r.steps.size() + "] \u00a7f" + step);
            server.getCommands().performPrefixedCommand(r.source, "bot " + bot + " " + step);
            r.issued = true;
            r.settle = 0;
            return;
        }

        // With SETTLE_TICKS = 10, the first idle check comes 11 ticks after the step is issued.
        // Without it, a bot still idle before the command took effect would look finished.
        if (r.settle < SETTLE_TICKS) { r.settle++; return; }
        // Give the command a few ticks to start the bot, then wait for it to
        // go idle again — i.e. finish or give up on the goal.
        if (ctrl.getState() != BotController.State.IDLE) return;

        String failure = ctrl.getLastFailure();
        if (failure != null) {
            // attempt counts 1..3 as retries, so a step gets four tries in total before the chain
            // stops.
            if (++r.attempt <= RETRIES) {
                say(r, "\u00a77  retry " + r.attempt + "/" + RETRIES + " \u2014 " + failure);
                r.issued = false; // re-issue the same step
                return;
            }
            say(r, "\u00a7cStopped at step " + (r.at + 1) + " of " + r.steps.size()
                    + " \u2014 " + failure);
            RUNNING.remove(bot);
            return;
        }

        // Success resets the retry count, so each step gets its own RETRIES.
        r.attempt = 0;
        r.issued = false;
        // When more steps remain, the next tick issues the next step.
        if (++r.at < r.steps.size()) return;

        // A looping chain only ends through stop, a step running out of retries, or the bot going
        // away.
        if (r.loop) {
            r.at = 0;
            say(r, "\u00a77chain " + r.chainName + " again from the top");
        } else {
            say(r, "\u00a7aChain " + r.chainName + " finished.");
            RUNNING.remove(bot);
        }
    }

    private static void say(Run r, String msg) {
        r.source.sendSuccess(() -> Component.literal(
                "\u00a7c[M\u00f6bius Automata] " + msg), false);
    }
}
