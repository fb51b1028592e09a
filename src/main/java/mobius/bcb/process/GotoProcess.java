/*
 * Drives a fake player toward a block goal, one server tick per call to tick(), until isDone() or
 * isFailed() turns true. In creative mode it flies straight at the goal. Otherwise each tick may
 * hand control to an elytra flight for long horizontal trips, to a swim helper, or to walking:
 * AStarPathfinder plans in slices across ticks toward waypoints at most STEP blocks ahead, and
 * PathExecutor then runs the path. While a plan is computing or a retry delay runs, the bot may
 * keep walking straight ahead. Failed segments and nearby hazards add to penalizedNodes for later
 * plans, and blocks that executors place collect in placedBlocks when each executor is dropped.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mobius.bcb.BotUtils;
import mobius.bcb.ChainRunner;
import mobius.bcb.execution.PathExecutor;
import mobius.bcb.pathfinding.AStarPathfinder;
import mobius.bcb.pathfinding.MovementHelper;
import mobius.bcb.pathfinding.PathNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GotoProcess {

    /**
     * Waypoint spacing in blocks: nextWaypoint returns the goal itself once it is within this
     * straight-line distance.
     */
    private static final int STEP = 16;
    /**
     * Minimum horizontal distance to the goal center before an elytra flight is started, both on
     * the first tick and in onElytraEnabled.
     */
    private static final int ELYTRA_DIST = 300;

    /**
     * Not final because updatePlayer swaps in a new entity for the same bot.
     */
    private EntityPlayerMPFake player;
    private final BlockPos goal;
    /**
     * Per-axis block distance accepted as arrival when arriveWithin is 0; the pathfinder only
     * receives it while the current target lies within 3 blocks of the goal on every axis.
     */
    private final int tolerance;

    /**
     * When positive, arrival means a horizontal radius around the goal center plus at most one
     * block of height difference, and a finished path is retried while it keeps getting closer.
     */
    public double arriveWithin = 0;

    public boolean announceArrival = false;
    public boolean allowElytra = false;
    public boolean allowTrident = false;
    /**
     * These planning options are copied into each new pathfinder, so a change only affects plans
     * started afterwards.
     */
    public Set<BlockPos> forbiddenBreak = java.util.Collections.emptySet();
    public boolean noDig = false;
    public boolean preferWalkableEnd = false;

    /**
     * Grows from failed executor segments and from hazards; nothing here clears it, and the same
     * set is handed to every pathfinder.
     */
    public final Set<BlockPos> penalizedNodes = new HashSet<>();

    private boolean done = false;
    private boolean failed = false;

    private BlockPos currentTarget = null;
    private AStarPathfinder pathfinder = null;
    private PathExecutor executor = null;
    /**
     * Blocks placed by executors that have since been dropped; getPlacedBlocks adds the live
     * executor's blocks on top.
     */
    private final Set<BlockPos> placedBlocks = new HashSet<>();

    private ElytraProcess elytraProcess = null;

    /**
     * Consecutive planning or execution failures; any successful plan or reached waypoint resets
     * it to 0.
     */
    private int replanAttempts = 0;
    /** After this many plans in a row without a path, the goal counts as unreachable. */
    private static final int MAX_REPLANS = 10;
    /**
     * Ticks left before the next plan may start: 5 per failed attempt, capped at 40, so attempt 3
     * waits 15 ticks and attempt 8 or later waits 40.
     */
    private int replanTimer = 0;

    private boolean firstTick = true;

    /**
     * Smallest goal distance seen when a path to the goal finished; closingIn counts finishes that
     * failed to beat it by more than 0.5 blocks.
     */
    private double closest = Double.MAX_VALUE;
    private int closingIn = 0;

    /**
     * Created lazily on the first non-creative tick that gets past planning delays.
     */
    private SwimProcess swim = null;

    /**
     * 0 means idle and ready to aim; positive values count ticks since the trident was raised;
     * after release it is set to -RIPTIDE_COOLDOWN and counts back up to 0 before the next throw.
     */
    private int _riptideTick = 0;
    private boolean _riptideActive = false;
    private static final int RIPTIDE_CHARGE   = 10;
    private static final int RIPTIDE_COOLDOWN = 25;

    public GotoProcess(EntityPlayerMPFake player, BlockPos goal, int tolerance) {
        this.player = player; this.goal = goal; this.tolerance = tolerance;
    }

    private boolean isCreative() {
        return player.gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /**
     * Creative movement skips pathfinding: face the goal, push forward and set vertical velocity
     * directly. Example: delta (3, 2, 4) gives dh 5, yaw about -36.9 degrees and pitch about -21.8
     * degrees (looking up), no sprint since dh is at most 6, and wantY 0.45.
     */
    private void tickCreativeFly(ServerLevel world, EntityPlayerActionPack ap) {

        Abilities ab = player.getAbilities();
        // Flight is forced on every tick so the bot keeps flying even after landing.
        ab.mayfly = true; ab.flying = true;
        player.setJumping(false);
        player.setShiftKeyDown(false);
        ap.setSneaking(false);
        ap.setStrafing(0f);

        Vec3 cur = player.position();
        Vec3 goalC = new Vec3(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5);
        Vec3 delta = goalC.subtract(cur);
        double dh = Math.sqrt(delta.x * delta.x + delta.z * delta.z);

        // Straight-line arrival radius: tolerance 0 gives 1.0 block, tolerance 2 gives 2.5 blocks.
        if (delta.length() <= Math.max(1.0, tolerance + 0.5)) {
            ap.setForward(0f);
            ap.setSprinting(false); player.setSprinting(false);

            Vec3 v0 = player.getDeltaMovement();
            // Keeps 20% of horizontal speed and zeroes vertical speed so the bot doesn't coast
            // past the goal once marked done.
            player.setDeltaMovement(v0.x * 0.2, 0, v0.z * 0.2);
            done = true;
            return;
        }
        // Yaw 0 faces +Z in this convention, hence atan2(-dx, dz); negative pitch looks up.
        float yaw   = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, dh));
        ap.look(yaw, pitch);

        boolean sprint = dh > 6.0;
        ap.setForward(dh > 0.6 ? 1f : 0f);
        ap.setSprinting(sprint); player.setSprinting(sprint);

        double wantY = 0.0;
        if (delta.y > 0.4)       wantY =  0.45;
        else if (delta.y < -0.4) wantY = -0.45;

        // A wall just ahead overrides any descent and lifts the bot over it.
        if (blockedAhead(world, yaw)) wantY = 0.5;

        Vec3 v = player.getDeltaMovement();
        player.setDeltaMovement(v.x, wantY, v.z);
    }

    /**
     * Moves the bot's bounding box 0.8 blocks along the horizontal facing and reports any
     * collision there.
     */
    private boolean blockedAhead(ServerLevel world, float yaw) {
        double rad = Math.toRadians(yaw);
        net.minecraft.world.phys.Vec3 fwd = new net.minecraft.world.phys.Vec3(-Math.sin(rad), 0, Math.cos(rad)).scale(0.8);
        return !world.noCollision(player, player.getBoundingBox().move(fwd));
    }

    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        if (isCreative()) { tickCreativeFly(world, ap); return; }

        BlockPos fp = player.blockPosition();
        // Goal more than one block below the feet: jumping is cleared while in water so the bot
        // doesn't hold itself up.
        boolean goalBelow = goal.getY() < fp.getY() - 1;
        if (player.isInWater() && goalBelow) player.setJumping(false);
        ap.setSneaking(false);

        // Riptide runs alongside the rest of the tick rather than replacing it; leaving water or
        // disabling it resets the charge state.
        if (allowTrident && player.isInWater()) {
            tickRiptide(world);
        } else {
            _riptideTick = 0; _riptideActive = false;
        }

        // Decided once: an immediate arrival check, whether to fly by elytra, and the first
        // waypoint.
        if (firstTick) {
            firstTick = false;
            if (alreadyAtGoal()) { done = true; return; }
            Vec3 p = player.position();
            double xzD = Math.sqrt(Math.pow(goal.getX()+0.5-p.x,2)+Math.pow(goal.getZ()+0.5-p.z,2));
            if (allowElytra && xzD >= ELYTRA_DIST && ElytraProcess.hasElytraAndFireworks(player)) {
                elytraProcess = new ElytraProcess(player, goal);
            }
            currentTarget = nextWaypoint();
        }

        // A failed flight falls through to walking with a fresh plan, an active one owns the whole
        // tick, and a finished one drops any old path and picks a new waypoint from the landing
        // spot.
        if (elytraProcess != null) {

            elytraProcess.setGoal(goal);
            elytraProcess.tick();
            if (elytraProcess.isFailed()) {
                elytraProcess = null;
                pathfinder = null;
            } else if (!elytraProcess.isDone()) {
                return;
            } else {

                elytraProcess = null;
                dropExecutor();
                pathfinder = null;
                currentTarget = nextWaypoint();
            }
        }

        // During a retry delay the bot either keeps walking on a straight course or stands still,
        // and does nothing else that tick.
        if (replanTimer > 0) {
            replanTimer--;
            if (worthWalkingWhileThinking()) {
                holdCourse(world, ap);
            } else {
                ap.setForward(0f); ap.setSprinting(false); player.setSprinting(false);
            }
            return;
        }

        // Hazards are scanned before planning so cells they penalize are in place for a plan
        // started this tick.
        tickHazardPenalization(world);

        if (swim == null) swim = new SwimProcess(player);
        if (swim.engaged(world)) {

            // True from the swim helper means it moved the bot itself, so any current path is
            // stale and is dropped.
            if (swim.tick(world, ap, goal)) {
                dropExecutor();
                pathfinder = null;
                return;
            }
        } else {
            swim.reset();
        }

        if (executor == null) {
            if (pathfinder == null) {
                // Ten failures in a row end the process as failed; cancel also marks it done.
                if (replanAttempts >= MAX_REPLANS) { cancel(); failed = true; return; }
                pathfinder = new AStarPathfinder(world, player.getInventory(), player.blockPosition(),
                        currentTarget, isActualGoal(currentTarget) ? tolerance : 0, false);
                pathfinder.finalGoal = goal;

                // Soul-pit avoidance is switched on only while a chain is running for this bot's
                // name.
                pathfinder.noSoulPits = ChainRunner.isRunning(player.getName().getString());
                pathfinder.setForbiddenBreak(forbiddenBreak);
                pathfinder.setNoDig(noDig);
                pathfinder.setPreferWalkableEnd(preferWalkableEnd);
                pathfinder.setPenalizedNodes(penalizedNodes);
            }
            // One slice of search per tick; the bot holds course or waits until the search reports
            // done.
            pathfinder.tick();
            planningTicks++;
            if (!pathfinder.isDone()) {
                if (worthWalkingWhileThinking()) {
                    holdCourse(world, ap);
                } else {
                    ap.setForward(0f); ap.setSprinting(false); player.setSprinting(false);
                }
                return;
            }
            planningTicks = 0;
            // The finished pathfinder is discarded so the next plan always starts from the bot's
            // current position.
            List<PathNode> path = pathfinder.getPath();
            pathfinder = null;
            if (!path.isEmpty()) {
                executor = new PathExecutor(player, path);
                executor.skipToNearest();
                replanAttempts = 0;
            } else if (player.isInWater() && goal.getY() >= player.blockPosition().getY() - 1) {
                List<PathNode> exit = buildWaterExit(world);
                if (exit != null) { executor = new PathExecutor(player, exit); replanAttempts = 0; }
                else { replanAttempts++; replanTimer = Math.min(5 * replanAttempts, 40); }
            } else {
                replanAttempts++;
                replanTimer = Math.min(5 * replanAttempts, 40);
            }
            return;
        }

        executor.tick();

        if (executor.isFinished()) {
            // A waypoint near the goal only borrows its tolerance; arrival needs the goal itself.
            if (goal.equals(currentTarget)) {
                if (arriveWithin > 0 && !alreadyAtGoal() && closingIn < 5) {
                    double d = goalDistance();
                    if (d < closest - 0.5) { closest = d; closingIn = 0; }
                    else                   { closingIn++; }
                    dropExecutor(); pathfinder = null; replanAttempts = 0;
                    currentTarget = goal;
                    return;
                }
                if (announceArrival) {
                    BotUtils.broadcast(player,
                        (arriveWithin > 0 && !alreadyAtGoal())
                            ? "§c[Möbius Automata] §7Stopped " + String.format(Locale.ROOT,"%.1f", goalDistance()) + " blocks short of " + goal.toShortString() + " - cannot get closer."
                            : "§c[Möbius Automata] §7Arrived at " + goal.toShortString());
                }
                dropExecutor(); done = true;
            } else {

                // An intermediate waypoint was reached, so the next one is measured from the bot's
                // current position.
                dropExecutor(); pathfinder = null; replanAttempts = 0;
                currentTarget = nextWaypoint();
            }
        } else if (executor.isFailed()) {

            // The segment the executor got stuck on is penalized so the next plan steers around
            // it, and the retry delay grows.
            List<BlockPos> stuck = executor.getFailedSegment();
            if (stuck != null) penalizedNodes.addAll(stuck);
            dropExecutor(); pathfinder = null;
            replanAttempts++;
            replanTimer = Math.min(5 * replanAttempts, 40);
        } else if (tickProgressGate()) {

            // A stalled executor is dropped and replanned without counting as a failed attempt.
            dropExecutor(); pathfinder = null;

        }
    }

    private net.minecraft.world.phys.Vec3 gateAnchor = null;
    private int gateTicks = 0;
    private int gatePlacedSnap = 0, gateBrokenSnap = 0;
    private static final int GATE_WINDOW = 100;
    /**
     * Moving more than 3 blocks horizontally or 5 vertically from the anchor counts as progress.
     */
    private static final double GATE_HORIZ = 3.0, GATE_VERT = 5.0;

    // Returns true once the bot has neither moved nor placed/broken anything for GATE_WINDOW ticks.
    private boolean tickProgressGate() {
        Vec3 pos = player.position();
        // Counting blocks already moved into placedBlocks keeps the total steady when an executor
        // is swapped out.
        int placed = placedBlocks.size() + executor.getPlacedBlocks().size();
        int broken = executor.getBlocksBroken();
        boolean eating = player.isUsingItem()
                && player.getUseItem().get(DataComponents.FOOD) != null;
        // A null anchor counts as progress so the first call only records a starting point; eating
        // and mid-break also count so those waits never trip the gate.
        boolean progress = gateAnchor == null
                || Math.hypot(pos.x - gateAnchor.x, pos.z - gateAnchor.z) > GATE_HORIZ
                || Math.abs(pos.y - gateAnchor.y) > GATE_VERT
                || placed != gatePlacedSnap
                || broken != gateBrokenSnap
                || executor.isBreaking()
                || eating;
        if (progress) {
            gateAnchor = pos; gateTicks = 0;
            gatePlacedSnap = placed; gateBrokenSnap = broken;
            return false;
        }
        // After a trip the anchor is reset, so another stall needs a full new window of 100 ticks.
        if (++gateTicks >= GATE_WINDOW) {
            gateAnchor = pos; gateTicks = 0;
            return true;
        }
        return false;
    }

    // Looks for a supported ledge at the water surface to climb out on; otherwise towers up from the surface.
    private List<PathNode> buildWaterExit(ServerLevel world) {

        BlockPos feet = player.blockPosition();
        BlockPos surf = feet;
        int guard = 0;
        while (MovementHelper.isWaterAt(world, surf.above()) && ++guard < 48) surf = surf.above();
        if (!MovementHelper.isWaterAt(world, surf)) return null;
        int sy = surf.getY();
        // Searches square rings of radius 1 to 10 around the surface column; the Chebyshev check
        // keeps only each ring's edge, so nearer exits are found first.
        for (int r = 1; r <= 10; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos c = new BlockPos(surf.getX() + dx, sy, surf.getZ() + dz);
                    // A ledge cell is surface water with two free blocks above it for the bot's
                    // body.
                    if (!MovementHelper.isWaterAt(world, c)) continue;
                    if (!MovementHelper.isPassable(world, c.above())) continue;
                    if (!MovementHelper.isPassable(world, c.above(2))) continue;
                    boolean support = MovementHelper.isSolid(world, c.below())
                        || MovementHelper.isSolid(world, c.north()) || MovementHelper.isSolid(world, c.south())
                        || MovementHelper.isSolid(world, c.east())  || MovementHelper.isSolid(world, c.west());
                    if (!support) continue;
                    // The exit is a two-node path: swim into a water neighbour of the ledge, then
                    // climb onto the block above it.
                    for (BlockPos adj : new BlockPos[]{ c.north(), c.south(), c.east(), c.west() }) {
                        if (MovementHelper.isWaterAt(world, adj)) {
                            List<PathNode> p = new ArrayList<>();
                            p.add(new PathNode(adj, 0, 0, null, PathNode.MoveType.SWIM));
                            p.add(new PathNode(c.above(), 0, 0, null, PathNode.MoveType.WATER_LEDGE));
                            return p;
                        }
                    }
                }
            }
        }

        // No ledge within 10 blocks: build upward from the top water block instead.
        List<PathNode> p = new ArrayList<>();
        p.add(new PathNode(surf.above(), 0, 0, null, PathNode.MoveType.WATER_TOWER));
        return p;
    }

    /**
     * The executor's placed blocks are merged before the reference is lost, so getPlacedBlocks
     * keeps them.
     */
    private void dropExecutor() {
        if (executor != null) {
            placedBlocks.addAll(executor.getPlacedBlocks());
            executor = null;
        }
    }

    public Set<BlockPos> getPlacedBlocks() {
        // Returns the internal set itself, with the live executor's blocks merged in first.
        if (executor != null) placedBlocks.addAll(executor.getPlacedBlocks());
        return placedBlocks;
    }

    /**
     * Returns a point STEP blocks along the straight line to the goal center. Example: bot at (0,
     * 64, 0), goal (32, 64, 0): distance about 32.5, t about 0.492, waypoint (16, 64, 0).
     */
    private BlockPos nextWaypoint() {
        Vec3 pos = player.position();
        double dx = goal.getX() + 0.5 - pos.x;
        double dy = goal.getY()       - pos.y;
        double dz = goal.getZ() + 0.5 - pos.z;
        double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);
        if (dist <= STEP) return goal;
        double t = STEP / dist;
        int wx = (int) Math.round(pos.x + dx * t);
        int wy = (int) Math.round(pos.y + dy * t);
        int wz = (int) Math.round(pos.z + dz * t);
        // Keeps the waypoint's height inside the world's build range.
        wy = Math.max(world().getMinY(), Math.min(world().getMinY() + world().getHeight() - 1, wy));
        return new BlockPos(wx, wy, wz);
    }

    /**
     * Any target within 3 blocks of the goal on each axis gets the goal's tolerance when planned.
     */
    private boolean isActualGoal(BlockPos pos) {
        if (pos == null) return false;
        return pos.equals(goal) || (Math.abs(pos.getX()-goal.getX())<=3 && Math.abs(pos.getY()-goal.getY())<=3 && Math.abs(pos.getZ()-goal.getZ())<=3);
    }

    /**
     * Straight-line distance from the bot's feet to the goal's horizontal center at the goal's
     * block height.
     */
    private double goalDistance() {
        Vec3 p = player.position();
        double dx = goal.getX()+0.5 - p.x, dy = goal.getY() - p.y, dz = goal.getZ()+0.5 - p.z;
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    private boolean alreadyAtGoal() {
        if (arriveWithin > 0) {
            Vec3 p = player.position();
            double dx = goal.getX()+0.5 - p.x, dz = goal.getZ()+0.5 - p.z;
            return Math.sqrt(dx*dx + dz*dz) <= arriveWithin && Math.abs(p.y - goal.getY()) <= 1;
        }
        BlockPos pos = player.blockPosition();
        // Tolerance 0 needs the exact block; otherwise a box of 2 * tolerance + 1 blocks per side
        // around the goal.
        if (tolerance == 0) return pos.equals(goal);
        return Math.abs(pos.getX()-goal.getX())<=tolerance
            && Math.abs(pos.getY()-goal.getY())<=tolerance
            && Math.abs(pos.getZ()-goal.getZ())<=tolerance;
    }

    private ServerLevel world() { return player.level(); }

    /**
     * Aims at a point one block above the goal center from the eyes, ignoring fluids; a blocked
     * line cancels the throw. On the first charged tick the trident is raised, and once
     * RIPTIDE_CHARGE ticks have passed it is released.
     */
    private void tickRiptide(ServerLevel world) {
        int slot = findRiptideTrident();
        if (slot < 0) { _riptideTick = 0; return; }

        if (_riptideTick == 0) {
            net.minecraft.world.phys.Vec3 from = player.getEyePosition();
            net.minecraft.world.phys.Vec3 to   = Vec3.atCenterOf(goal).add(0, 1, 0);
            HitResult hit = world.clip(new net.minecraft.world.level.ClipContext(
                from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                player));
            if (hit.getType() != HitResult.Type.MISS) { _riptideTick = 0; return; }
        }

        _riptideTick++;

        if (_riptideTick == 1) {
            // A hotbar trident is selected directly; one in the main inventory is swapped into
            // hotbar slot 8 first.
            player.getInventory().setSelectedSlot(slot < 9 ? slot : 8);
            if (slot >= 9) {
                ItemStack tri = player.getInventory().getItem(slot).copy();
                ItemStack old = player.getInventory().getItem(8).copy();
                player.getInventory().setItem(8, tri);
                player.getInventory().setItem(slot, old.isEmpty() ? ItemStack.EMPTY : old);
                player.getInventory().setSelectedSlot(8);
            }
            ServerPlayer sp = player;
            sp.gameMode.useItem(sp, world, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            _riptideActive = true;
        }

        else if (_riptideTick >= RIPTIDE_CHARGE && _riptideActive) {
            ItemStack stack = player.getMainHandItem();
            // Release with a small remaining use time so the trident counts as fully charged.
            stack.getItem().releaseUsing(stack, world, player, 71990);
            player.releaseUsingItem();
            _riptideActive = false;
            // Cooldown of 25 ticks counted up through negative values before the next aim check.
            _riptideTick = -RIPTIDE_COOLDOWN;
        }
    }

    /**
     * Scans the 36 main inventory slots and returns the first trident whose enchantments include a
     * registry path of riptide at level above 0, or -1.
     */
    private int findRiptideTrident() {
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty() && s.getItem() instanceof net.minecraft.world.item.TridentItem) {
                ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
                if (enc != null) {
                    for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> e : enc.entrySet()) {
                        String enchName = e.getKey().unwrapKey().map(k -> k.identifier().getPath()).orElse("");
                        if (enchName.equals("riptide") && e.getIntValue() > 0) return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Marks the process done, stops any elytra flight, clears movement input and levels the bot's
     * view; errors from the action pack are swallowed.
     */
    public void cancel() {
        done = true;
        if (elytraProcess != null) { elytraProcess.cancel(); elytraProcess = null; }
        try {
            ServerPlayerInterface spi = (ServerPlayerInterface) player;
            spi.getActionPack().setForward(0f);
            spi.getActionPack().setSprinting(false);
            spi.getActionPack().look(player.getYRot(), 0f);
        } catch (Exception ignored) {}
    }

    /**
     * Counts ticks spent on the current plan; reset to 0 as soon as a plan completes.
     */
    private int planningTicks = 0;
    public boolean isPlanning() { return pathfinder != null && executor == null; }
    public int planningTicks() { return planningTicks; }

    /**
     * Ahead is water with water under it, and the goal sits above the top water block of that
     * column, so walking in gains no height toward it.
     */
    private boolean pointlessWater(ServerLevel world, BlockPos ahead) {
        if (goal == null) return false;
        if (!MovementHelper.isWaterAt(world, ahead)) return false;
        if (!MovementHelper.isWaterAt(world, ahead.below())) return false;
        int surf = ahead.getY(), guard = 0;
        while (MovementHelper.isWaterAt(world, new BlockPos(ahead.getX(), surf + 1, ahead.getZ())) && ++guard < 48) surf++;
        return goal.getY() > surf;
    }

    /**
     * Walking on during planning only when the goal is more than 8 blocks away horizontally,
     * farther horizontally than vertically, and the three blocks from two to four above the feet
     * are passable.
     */
    private boolean worthWalkingWhileThinking() {
        Vec3 p = player.position();
        double dx = goal.getX() + 0.5 - p.x, dz = goal.getZ() + 0.5 - p.z;
        double flat = Math.sqrt(dx * dx + dz * dz);

        if (flat <= 8.0 || flat <= Math.abs(goal.getY() - p.y)) return false;
        ServerLevel w = player.level();
        BlockPos feet = player.blockPosition();
        for (int dy = 2; dy <= 4; dy++) {
            if (!MovementHelper.isPassable(w, feet.above(dy))) return false;
        }
        return true;
    }

    /**
     * Walks straight toward the current target, or the goal if there is none, looking slightly
     * down. It sprints only if there is floor within four blocks below the block ahead, no lava
     * there or just below it, and no pointless water; otherwise it stops.
     */
    private void holdCourse(ServerLevel world, EntityPlayerActionPack ap) {
        BlockPos feet = player.blockPosition();
        BlockPos tgt = currentTarget != null ? currentTarget : goal;
        double dx = tgt.getX() + 0.5 - player.getX();
        double dz = tgt.getZ() + 0.5 - player.getZ();
        // Within one block horizontally the bot stops rather than circling the target.
        if (dx * dx + dz * dz < 1.0) { ap.setForward(0f); return; }
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        ap.look(yaw, 10f);
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.fromYRot(yaw);
        BlockPos ahead = feet.relative(facing);
        boolean floorAhead = false;
        for (int d = 1; d <= 4 && !floorAhead; d++)
            if (!MovementHelper.isPassable(world, ahead.below(d))) floorAhead = true;
        boolean lavaAhead = world.getFluidState(ahead).is(FluidTags.LAVA)
            || world.getFluidState(ahead.below()).is(FluidTags.LAVA);
        if (floorAhead && !lavaAhead && !pointlessWater(world, ahead)) {
            ap.setForward(1f); ap.setStrafing(0f); ap.setSprinting(true); player.setSprinting(true);
            // In water it jumps to stay afloat unless its column counts as swimmable.
            player.setJumping(player.isInWater() && !MovementHelper.isSwimmableColumn(world, player.blockPosition()));
        } else {
            ap.setForward(0f); ap.setSprinting(false); player.setSprinting(false);
        }
    }

    public boolean isDone()     { return done; }
    public boolean isFailed()   { return failed; }
    public boolean isPillaring() { return executor != null && executor.isPillaring(); }
    public boolean isBreakingBlock() { return executor != null && executor.isBreaking(); }
    public boolean isBridging()  { return executor != null && executor.isBridging(); }
    public boolean isBreaking()  { return executor != null && executor.isBreaking(); }
    public String  describe()   { return "walking to " + goal.toShortString(); }
    public BlockPos getGoal()   { return goal; }
    public BlockPos getCurrentTarget() { return currentTarget; }
    public int      getTolerance() { return tolerance; }
    /**
     * True only while a flight exists and has not yet reported done.
     */
    public boolean  isElytraFlying() { return elytraProcess != null && !elytraProcess.isDone(); }
    public List<BlockPos> getFailedSegment() { return null; }

    /**
     * Looks 16 blocks out horizontally, 2 down and 4 up for lingering clouds, dragon fireballs and
     * thrown potions, and penalizes an 11 by 11 area, 5 blocks tall, around each one.
     */
    private void tickHazardPenalization(ServerLevel world) {
        Vec3 pos = player.position();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
            pos.x - 16, pos.y - 2, pos.z - 16, pos.x + 16, pos.y + 4, pos.z + 16);
        List<net.minecraft.world.entity.Entity> hazards = world.getEntities(player, box, entity -> entity instanceof AreaEffectCloud
            || entity instanceof DragonFireball
            || net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath().equals("splash_potion")
            || net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath().equals("potion"));
        if (hazards.isEmpty()) return;
        boolean nearBot = false;
        for (net.minecraft.world.entity.Entity e : hazards) {
            BlockPos hp = e.blockPosition();
            boolean fresh = false;
            for (int dx = -5; dx <= 5; dx++)
                for (int dz = -5; dz <= 5; dz++)
                    for (int dy = -1; dy <= 3; dy++)
                        fresh |= penalizedNodes.add(hp.offset(dx, dy, dz));
            // A hazard within 6 blocks drops the current path so the next plan avoids it. Once
            // its cells are penalized, plans made since already avoid it.
            if (fresh && e.position().distanceToSqr(pos) <= 36) nearBot = true;
        }

        // Only a running path is dropped; a plan still in progress keeps going with the updated
        // set.
        if (nearBot && executor != null) {
            dropExecutor(); pathfinder = null; replanAttempts = 0;
        }
    }

    /**
     * Replaces the bot entity and passes it on to the running executor.
     */
    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        if (executor != null) executor.updatePlayer(p);
    }

    /**
     * Lets elytra start mid-trip under the same distance and item checks as the first tick;
     * nothing happens if a flight exists or the process is done.
     */
    public void onElytraEnabled() {
        if (elytraProcess != null || done) return;
        Vec3 p = player.position();
        double xzD = Math.sqrt(Math.pow(goal.getX()+0.5-p.x,2)+Math.pow(goal.getZ()+0.5-p.z,2));
        if (xzD >= ELYTRA_DIST && ElytraProcess.hasElytraAndFireworks(player))
            elytraProcess = new ElytraProcess(player, goal);
    }

    /**
     * Forces a fresh plan toward the same current target without counting a failure.
     */
    public void cancelCurrentPath() {
        dropExecutor(); pathfinder = null; replanAttempts = 0;
    }
}
