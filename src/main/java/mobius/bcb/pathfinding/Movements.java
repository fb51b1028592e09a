package mobius.bcb.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Movement generation: walk, break-walk, jump, fall, climb, pillar, bridge, swim,
 * water ledge / water tower and mine-down candidates.
 */
public final class Movements {
    /** A candidate move; {@code breakTarget} is the block a mine-down shaft breaks first, or null. */
    public record Candidate(BlockPos pos, double cost, PathNode.MoveType type, BlockPos breakTarget) {
        public Candidate(BlockPos pos, double cost, PathNode.MoveType type) {
            this(pos, cost, type, null);
        }
    }

    /**
     * The first four entries are orthogonal and the last four diagonal.
     */
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    private Movements() {}

    /** Cost surcharge for pointed dripstone, fire hazards and nearby lava at the foot/head squares. */
    private static double firePenalty(ServerLevel world, BlockPos foot, BlockPos head, Inventory inv) {
        double penalty = 0.0;
        // Pointed dripstone is penalised even with fire resistance.
        if (MovementHelper.isPointedDripstone(world, foot)) penalty += 5000.0;
        if (MovementHelper.isPointedDripstone(world, foot.below())) penalty += 5000.0;
        // Fire resistance skips the fire and lava checks, but the dripstone surcharge above is
        // already counted.
        if (inv.player != null && MovementHelper.hasFireResistance(inv.player)) return penalty;
        if (MovementHelper.isFireHazard(world, foot)) penalty += 5000.0;
        if (MovementHelper.isFireHazard(world, head)) penalty += 5000.0;
        if (MovementHelper.isFireHazard(world, foot.below())) penalty += 5000.0;
        if (MovementHelper.isLavaAdjacent(world, foot)) penalty += 2000.0;
        return penalty;
    }

    /** Legal neighbors of {@code pos} (player feet position) for pathing toward {@code goal}. */
    public static List<Candidate> generateMoves(ServerLevel world, BlockPos pos, Inventory inv, BlockPos goal) {
        // This overload forbids no breaks.
        return generateMoves(world, pos, inv, goal, Collections.emptySet());
    }

    /** {@code forbiddenBreak}: blocks that must not be suggested for breaking. */
    public static List<Candidate> generateMoves(ServerLevel world, BlockPos pos, Inventory inv,
                                                BlockPos goal, Set<BlockPos> forbiddenBreak) {
        // The water-column filter uses the walking goal here.
        return generateMoves(world, pos, inv, goal, forbiddenBreak, goal);
    }

    /**
     * {@code finalGoal} is the goal used by the water-column filter; {@code goal} is the current
     * walking goal. The filter falls back to {@code goal} when {@code finalGoal} is null.
     */
    public static List<Candidate> generateMoves(ServerLevel world, BlockPos pos, Inventory inv,
                                                BlockPos goal, Set<BlockPos> forbiddenBreak, BlockPos finalGoal) {
        List<Candidate> result = new ArrayList<>();

        for (int[] dir : DIRS) {
            int dx = dir[0];
            int dz = dir[1];
            boolean diagonal = dx != 0 && dz != 0;
            // 1.41 approximates the square root of two for diagonal steps.
            double base = diagonal ? MovementHelper.COST_DIAGONAL : MovementHelper.COST_WALK;

            BlockPos ahead = pos.offset(dx, 0, dz);
            BlockPos aheadUp = ahead.above();
            BlockPos jumpLand = pos.offset(dx, 1, dz);
            BlockPos above = pos.above();
            BlockPos aboveAbove = pos.above(2);

            // Diagonal moves need both orthogonal corner columns clear (no corner-cutting).
            boolean diagonalClear = !diagonal
                    || MovementHelper.isPassable(world, pos.offset(dx, 0, 0)) && MovementHelper.isPassable(world, pos.offset(dx, 0, 0).above())
                    && MovementHelper.isPassable(world, pos.offset(0, 0, dz)) && MovementHelper.isPassable(world, pos.offset(0, 0, dz).above());

            // Walk (straight or diagonal); otherwise break through a blocked square ahead.
            if (diagonalClear && (MovementHelper.isSolid(world, ahead.below()) || isWater(world, pos.below())) && !isPowderSnow(world, ahead.below())
                    && MovementHelper.isPassable(world, ahead) && MovementHelper.isPassable(world, aheadUp)) {
                // Walking is also allowed while standing over water.
                result.add(new Candidate(ahead, base + firePenalty(world, ahead, aheadUp, inv), PathNode.MoveType.WALK));
            } else if (!diagonal && MovementHelper.isSolid(world, ahead.below())
                    && ahead.below().getY() == pos.getY() - 1) {
                // Only a breakable square outside forbiddenBreak counts as blocked. If either
                // square is blocked but can't be broken, no break-walk is offered.
                boolean footBlocked = !MovementHelper.isPassable(world, ahead) && MovementHelper.canBreak(world, ahead)
                        && !forbiddenBreak.contains(ahead);
                boolean headBlocked = !MovementHelper.isPassable(world, aheadUp)
                        && MovementHelper.canBreak(world, aheadUp) && !forbiddenBreak.contains(aheadUp);
                boolean footClear = MovementHelper.isPassable(world, ahead);
                boolean headClear = MovementHelper.isPassable(world, aheadUp);
                double fireCost = firePenalty(world, ahead, aheadUp, inv);
                if (footBlocked && headClear) {
                    result.add(new Candidate(ahead, base + MovementHelper.breakCost(world, ahead, inv) + fireCost,
                            PathNode.MoveType.BREAK_WALK));
                } else if (footClear && headBlocked) {
                    result.add(new Candidate(ahead, base + MovementHelper.breakCost(world, aheadUp, inv) + fireCost,
                            PathNode.MoveType.BREAK_WALK));
                } else if (footBlocked && headBlocked) {
                    // Both squares' break costs are summed.
                    result.add(new Candidate(ahead, base + MovementHelper.breakCost(world, ahead, inv)
                            + MovementHelper.breakCost(world, aheadUp, inv) + fireCost, PathNode.MoveType.BREAK_WALK));
                }
            }

            // Jump up one block, breaking the landing block or the block above it if needed.
            boolean jumpHeadroom = MovementHelper.isPassable(world, above)
                    && MovementHelper.isPassable(world, aboveAbove);
            // A diagonal jump needs the raised corner columns clear as well.
            boolean jumpDiagClear = !diagonal
                    || MovementHelper.isPassable(world, pos.offset(dx, 1, 0)) && MovementHelper.isPassable(world, pos.offset(dx, 2, 0))
                    && MovementHelper.isPassable(world, pos.offset(0, 1, dz)) && MovementHelper.isPassable(world, pos.offset(0, 2, dz));
            // Submerged bots can't jump; shallow water (feet in water on solid ground, no water
            // above) is jumpable.
            boolean standingInShallow = isWater(world, pos)
                    && MovementHelper.isSolid(world, pos.below()) && !isWater(world, above);
            if (jumpHeadroom && jumpDiagClear && (!isWater(world, pos) || standingInShallow)) {
                BlockPos landSupport = jumpLand.below();
                // The bot can't launch from a water surface, only from shallow water that has a
                // solid floor.
                if (!isWater(world, pos.below()) && MovementHelper.isSolid(world, landSupport)
                        && !MovementHelper.isTallObstacle(world, landSupport) && !isPowderSnow(world, landSupport)) {
                    double wet = standingInShallow ? 2.0 : 0.0; // extra cost when launching from shallow water
                    if (MovementHelper.isPassable(world, jumpLand) && MovementHelper.isPassable(world, jumpLand.above())) {
                        // For example, a diagonal jump from shallow water costs 1.41 + 2 + 2 =
                        // 5.41 before the fire surcharge.
                        result.add(new Candidate(jumpLand, base + MovementHelper.COST_JUMP + wet + firePenalty(world, jumpLand, jumpLand.above(), inv), PathNode.MoveType.JUMP));
                    } else if (MovementHelper.canBreak(world, jumpLand) && MovementHelper.isPassable(world, jumpLand.above())) {
                        result.add(new Candidate(jumpLand, base + MovementHelper.COST_JUMP + wet + MovementHelper.breakCost(world, jumpLand, inv),
                                PathNode.MoveType.BREAK_JUMP));
                    } else if (MovementHelper.isPassable(world, jumpLand) && MovementHelper.canBreak(world, jumpLand.above())) {
                        result.add(new Candidate(jumpLand, base + MovementHelper.COST_JUMP + wet + MovementHelper.breakCost(world, jumpLand.above(), inv),
                                PathNode.MoveType.BREAK_JUMP));
                    }
                }
            }

            // Fall: drop off the edge ahead onto ground or into water.
            if (diagonalClear && MovementHelper.isPassable(world, ahead) && MovementHelper.isPassable(world, aheadUp)
                    && !isWater(world, ahead) && !isPowderSnow(world, ahead)) {
                boolean hasClutch = hasClutchItem(inv);
                // Scan at most 256 blocks down.
                int maxDrop = 256;
                // Only the solid-floor reach depends on clutch items; water is searched the full
                // 256 blocks either way. A solid floor found beyond maxSolidDrop still ends the
                // scan, with no candidate.
                int maxSolidDrop = hasClutch ? 256 : 3; // without clutch items: ≤3-block solid drops
                int drop = 1;
                // A drop of d puts the landing d-1 blocks below the bot. A floor directly under
                // ahead has its land square at the bot's own height, so it is skipped, and the
                // next step stops at the covered floor. Walking onto flat ground never becomes a
                // FALL.
                while (drop <= maxDrop) {
                    BlockPos floor = ahead.below(drop);
                    BlockPos land = floor.above();
                    boolean waterLanding = isWater(world, floor);
                    if (waterLanding) {
                        // Only water with room above is a destination.
                        if (floor.getY() < pos.getY() && MovementHelper.isPassable(world, floor.above())) {
                            // The candidate is the water block itself, not the square above it.
                            result.add(new Candidate(floor, base + drop * MovementHelper.COST_FALL_PER, PathNode.MoveType.FALL));
                        }
                        break; // water ends the scan
                    }
                    if (!MovementHelper.isPassable(world, floor)) {
                        if (land.getY() < pos.getY() && MovementHelper.isPassable(world, land) && MovementHelper.isPassable(world, land.above())) {
                            if (drop <= 3) {
                                // For example, a straight drop of 3 costs 1.0 + 1.5 = 2.5, and a
                                // straight clutch drop of 5 costs 1.0 + 25 + 2.5 = 28.5.
                                result.add(new Candidate(land, base + drop * MovementHelper.COST_FALL_PER, PathNode.MoveType.FALL));
                            } else if (drop <= maxSolidDrop) {
                                // Drops over 3 blocks need a clutch item.
                                result.add(new Candidate(land, base + 25.0 + drop * MovementHelper.COST_FALL_PER, PathNode.MoveType.FALL_FAR));
                            }
                            break;
                        }
                        if (!MovementHelper.isPassable(world, land)) break; // covered floor: stop
                    }
                    drop++;
                }
            }
        }

        // Climb up or down a climbable block.
        if (MovementHelper.isReliableClimbable(world, pos)) {
            if (MovementHelper.isReliableClimbable(world, pos.above()) || MovementHelper.canStandAt(world, pos.above())) {
                result.add(new Candidate(pos.above(), 2.0, PathNode.MoveType.CLIMB));
            }
            if (MovementHelper.isPassable(world, pos.below())) {
                result.add(new Candidate(pos.below(), 1.0, PathNode.MoveType.CLIMB));
            }
            // Step off sideways onto a spot where a block can be placed underneath.
            if (MovementHelper.hasPlaceableBlock(inv)) {
                for (int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    BlockPos n = pos.offset(side[0], 0, side[1]);
                    // The square below must be empty yet touch a solid face, so a placed block has
                    // something to attach to.
                    if (MovementHelper.isPassable(world, n) && MovementHelper.isPassable(world, n.above())
                            && !MovementHelper.isSolid(world, n.below()) && hasPlaceSupport(world, n.below())) {
                        result.add(new Candidate(n, 3.5, PathNode.MoveType.CLIMB_EXIT));
                    }
                }
            }
        } else if (MovementHelper.isReliableClimbable(world, pos.above()) && MovementHelper.isPassable(world, pos.above(2))) {
            result.add(new Candidate(pos.above(), 2.5, PathNode.MoveType.CLIMB));
        }

        // Pillar up one block (not in or over water, not on pointed dripstone).
        boolean pillarContext = !isWater(world, pos) && !isWater(world, pos.below())
                && !MovementHelper.isPointedDripstone(world, pos.below());
        if (MovementHelper.hasPlaceableBlock(inv) && pillarContext) {
            BlockPos up = pos.above();
            BlockPos upUp = pos.above(2);
            if (MovementHelper.isPassable(world, up) && MovementHelper.isPassable(world, upUp)) {
                result.add(new Candidate(up, 3.5, PathNode.MoveType.PILLAR_UP));
            } else if (MovementHelper.isPassable(world, up) && MovementHelper.canBreak(world, upUp)) {
                // Low ceiling: mine the head block while pillaring.
                result.add(new Candidate(up, 3.5 + MovementHelper.breakCost(world, upUp, inv), PathNode.MoveType.PILLAR_UP));
            }
        }

        // Bridge: place a block ahead over a deep gap, only when moving toward the goal.
        if (MovementHelper.hasPlaceableBlock(inv) && !isWater(world, pos) && !isWater(world, pos.below())) {
            for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                BlockPos bridgeAhead = pos.offset(dir[0], 0, dir[1]);
                BlockPos bridgeHead = bridgeAhead.above();
                // Gate: only bridge toward the goal (Manhattan distance must decrease).
                double distBefore = Math.abs(pos.getX() - goal.getX()) + Math.abs(pos.getZ() - goal.getZ());
                double distAfter = Math.abs(bridgeAhead.getX() - goal.getX()) + Math.abs(bridgeAhead.getZ() - goal.getZ());
                // Equal distance is also rejected, so sideways bridging is never offered.
                if (distAfter >= distBefore) continue;
                // Only bridge over air (no support within 3 below).
                boolean deepGap = !MovementHelper.isSolid(world, bridgeAhead.below())
                        && !MovementHelper.isSolid(world, bridgeAhead.below(2))
                        && !MovementHelper.isSolid(world, bridgeAhead.below(3));
                // The bridged square stays at the bot's height. The block is placed under it.
                if (deepGap && MovementHelper.isPassable(world, bridgeAhead) && MovementHelper.isPassable(world, bridgeHead)) {
                    result.add(new Candidate(bridgeAhead, 2.5, PathNode.MoveType.BRIDGE));
                }
            }
        }

        // ── Swimming: water at the feet or just below ──
        boolean botInWater = isWater(world, pos) || isWater(world, pos.below());
        if (botInWater) {
            double swimCost = 1.5;
            for (int[] sdir : DIRS) {
                BlockPos sw = pos.offset(sdir[0], 0, sdir[1]);
                boolean sdiag = sdir[0] != 0 && sdir[1] != 0;
                // Orthogonal swims cost 1.5 and diagonal swims 1.5 * 1.41 ≈ 2.12.
                double scost = (sdiag ? MovementHelper.COST_DIAGONAL : 1.0) * swimCost;
                // Swim-diagonal needs both orthogonal corners passable.
                boolean cornersClear = !sdiag
                        || MovementHelper.isPassable(world, pos.offset(sdir[0], 0, 0))
                        && MovementHelper.isPassable(world, pos.offset(0, 0, sdir[1]));
                if (cornersClear && isWater(world, sw) && MovementHelper.isPassable(world, sw.above())) {
                    result.add(new Candidate(sw, scost, PathNode.MoveType.SWIM));
                }
            }
            BlockPos swUp = pos.above();
            if (isWater(world, swUp) && MovementHelper.isPassable(world, swUp.above())) {
                result.add(new Candidate(swUp, swimCost, PathNode.MoveType.SWIM));
            }
            BlockPos swDn = pos.below();
            // Swimming down needs only water below, with no headroom check.
            if (isWater(world, swDn)) {
                result.add(new Candidate(swDn, swimCost, PathNode.MoveType.SWIM));
            }
        }

        // ── Water ledge: from surface water, climb out above an adjacent water square
        //    that offers support for a placed block. ──
        if (MovementHelper.hasPlaceableBlock(inv) && isWater(world, pos) && MovementHelper.isPassable(world, pos.above())
                && !isWater(world, pos.above())) {
            for (int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                BlockPos n = pos.offset(side[0], 0, side[1]);
                if (isWater(world, n) && MovementHelper.isPassable(world, n.above())
                        && MovementHelper.isPassable(world, n.above(2))) {
                    // A placed block needs a solid block under the water square or beside it.
                    boolean support = MovementHelper.isSolid(world, n.below())
                            || MovementHelper.isSolid(world, n.offset(1, 0, 0)) || MovementHelper.isSolid(world, n.offset(-1, 0, 0))
                            || MovementHelper.isSolid(world, n.offset(0, 0, 1)) || MovementHelper.isSolid(world, n.offset(0, 0, -1));
                    // The target is the air square above the neighbouring water.
                    if (support) result.add(new Candidate(n.above(), 3.0, PathNode.MoveType.WATER_LEDGE));
                }
            }
        }

        // ── Water tower: over a solid bottom, pillar up through the water to the first
        //    passable non-water block above. ──
        if (MovementHelper.hasPlaceableBlock(inv) && isWater(world, pos)) {
            int drop = 0;
            while (drop < 24 && isWater(world, pos.below(drop + 1))) drop++;
            if (MovementHelper.isSolid(world, pos.below(drop + 1))) {
                // Only the first non-water block within 12 above is considered. If it is not
                // passable, no candidate is made.
                for (int k = 1; k <= 12; k++) {
                    BlockPos c = pos.above(k);
                    if (isWater(world, c)) continue;
                    if (MovementHelper.isPassable(world, c)) {
                        // For example, 2 water blocks below and air 3 above cost 4 + 2*(3+2) = 14.
                        result.add(new Candidate(c, 4.0 + 2.0 * (k + drop), PathNode.MoveType.WATER_TOWER));
                    }
                    break;
                }
            }
        }

        // ── MineDown: the goal is below and the floor beneath us can be broken. Only when
        //    the goal is roughly under the bot or at least 3 blocks down. ──
        BlockPos floorBelow = pos.below();
        // Within one block on X and Z counts as over the goal, which is a 3x3 column.
        boolean overGoalColumn = goal != null && Math.abs(goal.getX() - pos.getX()) <= 1
                && Math.abs(goal.getZ() - pos.getZ()) <= 1;
        boolean goalIsDeep = goal != null && goal.getY() <= pos.getY() - 3;
        if (goal != null && goal.getY() < pos.getY() && (overGoalColumn || goalIsDeep)
                && MovementHelper.canBreak(world, floorBelow)) {
            BlockPos landingFloor = pos.below(2);
            // With a floor (or breakable block) two below, the bot ends up in the broken block's
            // square.
            if (MovementHelper.isSolid(world, landingFloor) || MovementHelper.canBreak(world, landingFloor)) {
                result.add(new Candidate(floorBelow, MovementHelper.breakCost(world, floorBelow, inv) + 10.0, PathNode.MoveType.MINE_DOWN));
            } else if (MovementHelper.isPassable(world, landingFloor)) {
                // This scans for the first non-passable block under an open gap. Reaching d means
                // landing at pos.below(d-1), which is a drop of d-1. For example, d=4 costs
                // breakCost + 6, and d=6 needs a clutch item and costs breakCost + 31.
                for (int d = 2; d <= 64; d++) {
                    BlockPos check = pos.below(d);
                    // Never dig into a water column.
                    if (isWater(world, check)) break;
                    if (!MovementHelper.isPassable(world, check)) {
                        int drop = d - 1;
                        // Drops over 3 blocks need a clutch item.
                        if (drop > 3 && !hasClutchItem(inv)) break;
                        // The candidate lands at the bottom of the shaft, but breakTarget carries
                        // the floor block that has to be broken first.
                        result.add(new Candidate(check.above(), MovementHelper.breakCost(world, floorBelow, inv)
                                + 6.0 + (drop <= 3 ? 0.0 : 25.0), PathNode.MoveType.MINE_DOWN, floorBelow));
                        break;
                    }
                }
            }
        }

        // Drop candidates in deep water columns whose surface lies below the goal height.
        BlockPos lockGoal = finalGoal != null ? finalGoal : goal;
        // The filter is skipped only when the feet are in water. Standing on top of water still
        // filters.
        if (lockGoal != null && !isWater(world, pos)) { // bots already in water keep their options
            BlockPos lockTarget = lockGoal;
            // A candidate is dropped when its square and the one below are water and the column's
            // top water block lies below the goal. For example, a candidate at y=60 with water up
            // to y=62 and a goal at y=64 is removed. Single-block water is kept.
            result.removeIf(candidate -> {
                if (!isWater(world, candidate.pos())) return false;
                if (!isWater(world, candidate.pos().below())) return false; // shallow water is kept
                int surf = candidate.pos().getY();
                int guard = 0;
                // The guard caps the upward surface walk at 47 steps.
                while (isWater(world, new BlockPos(candidate.pos().getX(), surf + 1,
                        candidate.pos().getZ())) && ++guard < 48) surf++;
                return lockTarget.getY() > surf;
            });
        }
        return result;
    }

    /**
     * This is true if any of the six faces touches a solid block.
     */
    private static boolean hasPlaceSupport(ServerLevel world, BlockPos target) {
        for (Direction d : Direction.values()) {
            if (MovementHelper.isSolid(world, target.relative(d))) return true;
        }
        return false;
    }

    private static boolean isPowderSnow(ServerLevel world, BlockPos pos) {
        return world.getBlockState(pos).getBlock() == Blocks.POWDER_SNOW;
    }

    private static boolean isWater(ServerLevel world, BlockPos pos) {
        FluidState fluid = world.getFluidState(pos);
        // Flowing water counts as water everywhere in movement generation.
        return fluid.is(Fluids.WATER)
                || fluid.is(Fluids.FLOWING_WATER);
    }

    /** Whether the inventory holds an item that can break a long fall. */
    private static boolean hasClutchItem(Inventory inv) {
        // A missing inventory counts as having no clutch item.
        if (inv == null) return false;
        Set<Item> clutch = Set.of(
                Items.WATER_BUCKET, Items.POWDER_SNOW_BUCKET, Items.COBWEB, Items.HAY_BLOCK,
                Items.SLIME_BLOCK, Items.HONEY_BLOCK);
        // Only the non-equipment slots are searched. Armour and offhand items don't count.
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            if (clutch.contains(inv.getItem(i).getItem())) return true;
        }
        return false;
    }
}
