package mobius.bcb.pathfinding;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Node-budgeted A* pathfinder.
 * tick() runs the search with a per-call node budget and finishes it.
 * When isDone() is true, call getPath() for the result.
 */
public class AStarPathfinder {
    // Nodes explored per tick() call.
    private static final int NODES_PER_TICK = 5000;
    private static final int NODE_BUDGET = 200000;

    private final ServerLevel world;
    private final Inventory inv;
    private final BlockPos start;
    private final BlockPos goal;
    private final int tolerance;

    /** When true, ignore the goal's Y in the tolerance check. Used for column-anchored surface goals. */
    private final boolean xzOnly;

    // Goal used for the heuristic.
    private final BlockPos effectiveGoal;

    /** Ultimate destination; when set, used instead of the effective goal for water checks and move generation. */
    public BlockPos finalGoal = null;

    /** When true, mine-down moves that would break soul sand or soul soil are skipped. */
    public boolean noSoulPits = false;

    private final PriorityQueue<PathNode> open;
    private final Map<BlockPos, PathNode> closed;
    private final Map<BlockPos, Double> bestG;

    private boolean done = false;
    private List<PathNode> result = null;
    private int explored = 0;

    // Positions that pathing must not break.
    private Set<BlockPos> forbiddenBreak = java.util.Collections.emptySet();
    /** When true, no move that breaks a block is planned. */
    private boolean noDig = false;
    /**
     * When true, a partial path ends at the nearest non-digging node instead of the
     * nearest node overall, if it is no more than 0.5 further from the goal.
     */
    private boolean preferWalkableEnd = false;

    private Set<BlockPos> penalizedNodes = Collections.emptySet();

    public AStarPathfinder(ServerLevel world, Inventory inv, BlockPos start, BlockPos goal, int tolerance) {
        this(world, inv, start, goal, tolerance, false);
    }

    public void setForbiddenBreak(Set<BlockPos> forbidden) { this.forbiddenBreak = forbidden; }
    public void setNoDig(boolean v) { this.noDig = v; }
    public void setPreferWalkableEnd(boolean v) { this.preferWalkableEnd = v; }

    /**
     * Nodes that cost PENALTY_COST extra to step onto. Soft, not a ban: the
     * search may still use them when no cheaper route exists.
     */
    public void setPenalizedNodes(Set<BlockPos> penalized) { this.penalizedNodes = penalized; }

    /** Extra g charged for stepping onto a penalized cell. */
    private static final double PENALTY_COST = 50.0;

    public AStarPathfinder(ServerLevel world, Inventory inv, BlockPos start, BlockPos goal, int tolerance, boolean xzOnly) {
        this.world = world;
        this.inv = inv;
        // Start and goal pass through feetCell. The closed set, bestG and isGoal all compare
        // against these converted cells, not the arguments.
        this.start = MovementHelper.feetCell(world, start);
        this.goal = MovementHelper.feetCell(world, goal);
        this.tolerance = tolerance;
        this.xzOnly = xzOnly;
        this.effectiveGoal = this.goal;
        statSearches++;

        // Ordered by f only, so nodes with equal f come out in no fixed order.
        this.open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        this.closed = new HashMap<>();
        this.bestG = new HashMap<>();

        PathNode startNode = new PathNode(this.start, 0.0,
            MovementHelper.heuristic(this.start, effectiveGoal), null, PathNode.MoveType.START);
        open.add(startNode);
        // Seeding the start at 0 means a route back to it is queued only if it costs less than 0.
        bestG.put(this.start, 0.0);
    }

    // Cumulative search statistics.
    public static long statSearches = 0L;
    public static long statNodes = 0L;
    public static long statSlices = 0L;
    public static long statNanos = 0L;
    public static long statMaxNanos = 0L;
    public static void statReset() { statSearches = statNodes = statSlices = statNanos = statMaxNanos = 0L; }

    /** Close a tick() slice's bookkeeping: node and nanosecond cost, worst slice. */
    private static void endSlice(long start, int nodes) {
        final long spent = System.nanoTime() - start;
        statNodes += nodes;
        statNanos += spent;
        if (spent > statMaxNanos) statMaxNanos = spent;
    }

    /** How close to the goal counts as close enough for a useful partial path. */
    private static final int PARTIAL_RADIUS = 16;
    private PathNode bestNode = null; // explored node nearest goal (by heuristic)
    /** Nearest explored node to the goal among nodes reached without digging. */
    private PathNode bestWalkNode = null;
    private double bestH = Double.MAX_VALUE;
    private double bestWalkH = Double.MAX_VALUE;

    /** True for a node inside a water column whose surface lies below the goal. */
    private boolean strandedInWater(BlockPos p) {
        final BlockPos g = finalGoal != null ? finalGoal : effectiveGoal;
        if (g == null) return false;
        if (!MovementHelper.isWaterAt(world, p)) return false;
        // Water must also lie below, so a single water layer on top of ground does not count.
        if (!MovementHelper.isWaterAt(world, p.below())) return false;
        int surf = p.getY();
        int guard = 0;
        while (MovementHelper.isWaterAt(world, new BlockPos(p.getX(), surf + 1, p.getZ())) && ++guard < 48) surf++;
        // Example: a node at y 60 in a column whose surface is y 62, with the goal at y 64, is
        // stranded.
        return g.getY() > surf;
    }

    /** Runs up to NODES_PER_TICK nodes, then finishes with a goal path, a partial path or an empty one. */
    public void tick() {
        // Every call ends with done set to true, so any later call returns here at once.
        if (done) return;
        final long sliceStart = System.nanoTime();
        int sliceNodes = 0;
        statSlices++;
        int budget = NODES_PER_TICK;

        // With the post-decrement, exactly NODES_PER_TICK polls are made unless the open queue
        // empties first.
        while (!open.isEmpty() && budget-- > 0) {
            sliceNodes++;
            PathNode current = open.poll();
            explored++;

            // A position can be queued several times as cheaper g values turn up. Only its first
            // polled entry is expanded, and later entries are dropped.
            if (closed.containsKey(current.pos)) continue;
            closed.put(current.pos, current);

            // Track best partial path as we explore, skipping nodes stranded in water.
            final double h = MovementHelper.heuristic(current.pos, effectiveGoal);
            // Stranded nodes are still expanded. They are only barred from ending a partial path.
            final boolean sunk = strandedInWater(current.pos);
            if (!sunk && h < bestH) { bestH = h; bestNode = current; }
            if (!sunk && !digs(current.moveType) && h < bestWalkH) { bestWalkH = h; bestWalkNode = current; }

            // Goal check: reached goal or close enough. A MINE_DOWN node does not count.
            if (isGoal(current.pos) && current.moveType != PathNode.MoveType.MINE_DOWN) {
                result = reconstruct(current);
                done = true;
                endSlice(sliceStart, sliceNodes);
                return;
            }

            // Moves are generated toward finalGoal when one is set, while the heuristic keeps
            // using effectiveGoal.
            List<Movements.Candidate> candidates = Movements.generateMoves(world, current.pos, inv, effectiveGoal, forbiddenBreak, finalGoal != null ? finalGoal : effectiveGoal);
            for (Movements.Candidate c : candidates) {
                if (closed.containsKey(c.pos())) continue;
                if (noSoulPits && cutsSoul(world, c)) continue;
                if (noDig && digs(c.type())) continue;
                // Soft penalty: penalized cells are not banned, just costly.
                final double penalty = penalizedNodes.contains(c.pos()) ? PENALTY_COST : 0.0;
                // Example: a move of cost 1 onto a penalized cell adds 51 to g.
                double newG = current.g + c.cost() + penalty;
                Double ex = bestG.get(c.pos());
                // A route of equal cost is not queued again, so the first one found is kept.
                if (ex != null && ex <= newG) continue;
                bestG.put(c.pos(), newG);

                PathNode nb = new PathNode(c.pos(), newG,
                    MovementHelper.heuristic(c.pos(), effectiveGoal), current, c.type());
                nb.breakTarget = c.breakTarget();
                open.add(nb);
            }
        }

        // Budget exhausted or open empty without hitting the goal.
        // Promote the best partial we found so callers can still make progress.
        if (bestNode != null) {
            PathNode best = bestNode;
            final PathNode walkable = bestWalkNode;
            // Example: with bestH at 3.0, a walkable end at 3.4 is chosen, but one at 3.6 is not.
            if (preferWalkableEnd && walkable != null && bestWalkH - bestH <= 0.5) best = walkable;
            // A partial end farther than PARTIAL_RADIUS by heuristic yields the empty path.
            if (MovementHelper.heuristic(best.pos, effectiveGoal) < PARTIAL_RADIUS) {
                result = reconstruct(best);
            }
        }
        // Once done, result is never null.
        if (result == null) result = java.util.Collections.emptyList();
        done = true;
        endSlice(sliceStart, sliceNodes);
    }

    private static boolean digs(PathNode.MoveType t) {
        return t == PathNode.MoveType.MINE_DOWN || t == PathNode.MoveType.BREAK_WALK || t == PathNode.MoveType.BREAK_JUMP;
    }

    /** Whether a mine-down move would break soul sand or soul soil. */
    private static boolean cutsSoul(ServerLevel world, Movements.Candidate c) {
        if (c.type() != PathNode.MoveType.MINE_DOWN) return false;
        // The candidate's break target is checked when it names one. Otherwise its destination
        // cell is checked.
        final BlockPos cut = c.breakTarget() != null ? c.breakTarget() : c.pos();
        final BlockState st = world.getBlockState(cut);
        return st.is(Blocks.SOUL_SAND) || st.is(Blocks.SOUL_SOIL);
    }

    public boolean isDone() { return done; }

    public List<PathNode> getPath() {
        return result != null ? result : java.util.Collections.emptyList();
    }

    private boolean isGoal(BlockPos pos) {
        if (xzOnly) {
            // Column goal: any Y, within at least 4 blocks horizontally.
            return Math.abs(pos.getX() - goal.getX()) <= Math.max(tolerance, 4)
                && Math.abs(pos.getZ() - goal.getZ()) <= Math.max(tolerance, 4);
        }
        // Zero means an exact cell match. Otherwise the goal is a cube reaching tolerance blocks
        // on each axis.
        if (tolerance == 0) {
            return pos.equals(goal);
        }
        return Math.abs(pos.getX() - goal.getX()) <= tolerance
            && Math.abs(pos.getZ() - goal.getZ()) <= tolerance
            && Math.abs(pos.getY() - goal.getY()) <= tolerance;
    }

    private List<PathNode> reconstruct(PathNode end) {
        LinkedList<PathNode> path = new LinkedList<>();
        PathNode n = end;
        while (n != null) {
            // addFirst gives start-to-end order, so the path begins with the START node.
            path.addFirst(n);
            n = n.parent;
        }
        return path;
    }
}
