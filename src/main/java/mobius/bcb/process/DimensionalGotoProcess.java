/*
 * Each tick first checks whether the bot's level changed since the last tick and, if so, resets
 * the leg and records the nether portal the bot stands in. In the target level it runs a plain
 * GotoProcess to the goal. Elsewhere it picks the nearest registered portal of the right kind that
 * still exists here and is not marked unreachable, walks onto it with zero tolerance, and stands
 * in it. A portal that cannot be walked into, or that holds the bot past PORTAL_WAIT, is marked
 * unreachable for the rest of this process.
 */
package mobius.bcb.process;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import carpet.fakes.ServerPlayerInterface;
import carpet.patches.EntityPlayerMPFake;
import mobius.bcb.BotUtils;
import mobius.bcb.PortalRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Goes to a goal in another dimension: walks to the nearest known portal that leads the right
 * way, steps in, waits for its level to change, and repeats until it stands in the target
 * dimension; then walks to the goal there. Fails, saying why, when no portal is known or none
 * can be reached.
 */
public class DimensionalGotoProcess {
    public enum TargetDimension { NETHER, END, OVERWORLD }

    /** Ticks to wait standing in a portal before giving it up. */
    private static final int PORTAL_WAIT = 300;

    public boolean allowElytra, allowTrident, announceArrival;

    private EntityPlayerMPFake player;
    private final BlockPos goal;
    private final TargetDimension target;
    private final int tolerance;
    /**
     * Portal positions given up on during this process. The set is never cleared, so later choices
     * skip them.
     */
    private final Set<BlockPos> unreachable = new HashSet<>();

    private GotoProcess walk;
    private BlockPos portal;
    /**
     * The dimension the current leg was planned in. It is null before the first tick, so the first
     * tick resets state without registering a portal.
     */
    private ResourceKey<Level> walkingIn;
    private int waitTicks = 0;
    private boolean done = false, failed = false;

    public DimensionalGotoProcess(EntityPlayerMPFake player, BlockPos goal, TargetDimension dim, int tolerance) {
        this.player = player;
        this.goal = goal;
        this.target = dim;
        this.tolerance = tolerance;
    }

    public void setAllowElytra(boolean allow) {
        this.allowElytra = allow;
        // Passed on to a walk already running, so the change takes effect mid-leg.
        if (walk != null) walk.allowElytra = allow;
    }

    private ResourceKey<Level> targetKey() {
        return switch (target) {
            case NETHER -> Level.NETHER;
            case END -> Level.END;
            case OVERWORLD -> Level.OVERWORLD;
        };
    }

    /** The portal block that leads from {@code here} toward the target dimension. */
    private Block portalFrom(ResourceKey<Level> here) {
        // From the End, only the end portal leads out. Overworld to End needs the end portal, and
        // every other pair uses the nether portal, so nether to End goes through the overworld
        // first.
        if (here == Level.END) return Blocks.END_PORTAL;
        if (target == TargetDimension.END && here == Level.OVERWORLD) return Blocks.END_PORTAL;
        return Blocks.NETHER_PORTAL;
    }

    public void tick() {
        if (done || failed) return;
        ServerLevel world = player.level();
        ResourceKey<Level> here = world.dimension();
        if (walkingIn != here) {
            // A new level: start over from where the portal left us, and remember the portal we
            // came out of so the way back is known.
            if (walkingIn != null && world.getBlockState(player.blockPosition()).is(Blocks.NETHER_PORTAL))
                PortalRegistry.registerNetherPortal(player.blockPosition());
            if (walk != null) walk.cancel();
            walk = null;
            portal = null;
            waitTicks = 0;
            walkingIn = here;
        }
        // In the target level, the goal walk is built once and then ticked until it finishes.
        if (here == targetKey()) {
            if (walk == null) {
                walk = new GotoProcess(player, goal, tolerance);
                walk.announceArrival = announceArrival;
                walk.allowElytra = allowElytra;
                walk.allowTrident = allowTrident;
            }
            walk.tick();
            // A failed walk is done too, so failure is asked first.
            if (walk.isFailed()) fail("Could not reach " + goal.toShortString() + ".");
            else if (walk.isDone()) done = true;
            return;
        }
        Block kind = portalFrom(here);
        if (world.getBlockState(player.blockPosition()).is(kind)) {
            // In the portal: stand still until it takes us.
            ((ServerPlayerInterface) player).getActionPack().stopMovement();
            // E.g. with PORTAL_WAIT at 300, the 301st tick in the portal gives it up: that block
            // is marked unreachable and the walk is dropped.
            if (++waitTicks > PORTAL_WAIT) {
                unreachable.add(player.blockPosition());
                portal = null;
                walk = null;
                waitTicks = 0;
            }
            return;
        }
        if (portal == null) {
            BlockPos from = player.blockPosition();
            // Positions carry no dimension, so the block check below keeps only the portals that
            // exist in this level.
            Set<BlockPos> known = kind == Blocks.END_PORTAL ? PortalRegistry.endPortals() : PortalRegistry.netherPortals();
            portal = known.stream()
                .filter(p -> !unreachable.contains(p) && world.getBlockState(p).is(kind))
                .min(Comparator.comparingDouble(p -> p.distSqr(from))).orElse(null);
            if (portal == null) {
                // The "declare one" message is used when nothing is registered or nothing has yet
                // been given up on, meaning no known position is a portal here; otherwise every
                // candidate has already failed.
                fail(known.isEmpty() || unreachable.isEmpty()
                    ? "No known " + (kind == Blocks.END_PORTAL ? "end" : "nether") + " portal here. Declare one first."
                    : "None of the known portals can be reached.");
                return;
            }
            // With tolerance 0, the walk must end on the portal block itself.
            walk = new GotoProcess(player, portal, 0);
            walk.allowElytra = allowElytra;
            walk.allowTrident = allowTrident;
        }
        walk.tick();
        // A walk that ends beside the portal rather than in it also counts as a failure for that
        // portal.
        if (walk.isFailed() || (walk.isDone() && !world.getBlockState(player.blockPosition()).is(kind))) {
            unreachable.add(portal);
            portal = null;
            walk = null;
        }
    }

    private void fail(String why) {
        // Once failed is set, tick does nothing more. The current walk is cancelled and the reason
        // goes out through broadcastError.
        failed = true;
        if (walk != null) walk.cancel();
        walk = null;
        BotUtils.broadcastError(player, "§c[Möbius Automata] §7" + why);
    }

    public boolean isDone() { return done; }
    public boolean isFailed() { return failed; }

    public void cancel() {
        if (walk != null) walk.cancel();
        walk = null;
        // Cancelling is reported as failure, so callers see isFailed rather than isDone.
        failed = true;
    }

    public void updatePlayer(EntityPlayerMPFake p) {
        // The running walk is rebound to the new entity rather than restarted.
        this.player = p;
        if (walk != null) walk.updatePlayer(p);
    }

    public boolean isElytraFlying() { return walk != null && walk.isElytraFlying(); }
}
