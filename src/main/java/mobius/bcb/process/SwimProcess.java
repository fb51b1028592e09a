/*
 * Steers a Carpet fake player through water toward a goal block, one call of tick per server tick,
 * using a phase state machine held in this object's fields. TRAVERSE swims straight or along a
 * steered detour and falls back to mining a wall when progress stalls. Near a goal that lies above
 * the water, chooseExit picks one way out: a standable bank, a placed ledge block, a shore cell,
 * mining or pillaring. AIR pre-empts any phase when air runs low and hands back to the stored
 * phase afterwards. Failed targets collect in badBases so later searches skip them until reset
 * clears the state.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.HashSet;
import java.util.Set;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class SwimProcess {
    private final EntityPlayerMPFake player;
    /**
     * Threshold on getAirSupply: below it tick either jumps in place at the surface or switches to
     * the AIR phase.
     */
    private static final int AIR_PANIC = 40;
    /**
     * Half-width of findShore's horizontal scan, so it checks a 25 by 25 square of surface cells.
     */
    private static final int SHORE_RANGE = 12;
    /**
     * Deepest offset below the surface (or below the feet) scanned for bubble columns and pillar
     * floors.
     */
    private static final int FLOOR_RANGE = 40;

    public SwimProcess(EntityPlayerMPFake player) { this.player = player; }

    /**
     * True only while the player is in water and MovementHelper.isSwimmableColumn accepts the
     * player's current block column.
     */
    public static boolean owns(ServerLevel world, EntityPlayerMPFake player) {
        return player.isInWater() && MovementHelper.isSwimmableColumn(world, player.blockPosition());
    }

    /**
     * Decides whether this process should keep control, with hysteresis held in active and dry.
     * Standing on ground over a non-swimmable column releases at once. Being in an owned column
     * re-arms it. Out of water, dry counts calls and control is dropped on the 21st; any other
     * case keeps the previous answer.
     */
    public boolean engaged(ServerLevel world) {
        if (player.onGround() && !MovementHelper.isSwimmableColumn(world, player.blockPosition())) {
            active = false; dry = 0; return false;
        }
        if (owns(world, player)) { active = true; dry = 0; return true; }
        // stay engaged for a short while after leaving the water
        if (!player.isInWater() && ++dry > 20) { active = false; return false; }
        return active;
    }

    /**
     * TRAVERSE swims toward the goal, the EXIT_ phases get the player out of the water, and AIR
     * looks for breathable space.
     */
    private enum Phase { TRAVERSE, EXIT_SHORE, EXIT_LEDGE, EXIT_MINE, EXIT_PILLAR, AIR }

    private Phase phase = Phase.TRAVERSE;
    /**
     * Phase to return to when AIR ends; tickMine also reads it to decide whether to go back to
     * TRAVERSE after a block breaks.
     */
    private Phase resume = Phase.TRAVERSE;
    /**
     * Target cell for EXIT_SHORE: the cell above solid ground, a surface water cell beside land,
     * or an open air cell.
     */
    private BlockPos shore = null;
    private BlockPos base = null;
    /**
     * Goal from the latest tick, read by helps, findDigAhead and tickMine.
     */
    private BlockPos goalPos = null;
    private BlockPos placeCell = null;
    /**
     * Surface-level cell chosen by findLedge into which EXIT_LEDGE places a block.
     */
    private BlockPos ledgeCell = null;
    /**
     * Solid floor block the pillar is stacked on; blocks are added on top until the stack reaches
     * the surface.
     */
    private BlockPos pillarColumn = null;
    private boolean active = false;
    private int dry = 0;
    /**
     * Block being broken by tickMine; mineStarted records that START_DESTROY_BLOCK was sent and
     * mineTick counts ticks since then.
     */
    private BlockPos mineCell = null;
    private boolean mineStarted = false;
    private int mineTick = 0;
    /**
     * Nearest air or bubble-column cell found by findAir, refreshed by the AIR phase.
     */
    private BlockPos airCell = null;
    private Vec3 lastPos = Vec3.ZERO;
    /**
     * TRAVERSE ticks in a row without beating nearestYet by more than half a block.
     */
    private int stuck = 0;
    /**
     * Shore whose timeout counters are running; a different shore restarts shoreTicks and
     * shoreTries.
     */
    private BlockPos shoreTried = null;
    private int shoreTicks = 0;
    private int shoreTries = 0;
    private double nearestYet = Double.MAX_VALUE;
    private boolean placed = false;
    /**
     * Consecutive failed placements in EXIT_LEDGE or EXIT_PILLAR.
     */
    private int placeFails = 0;
    /**
     * Positions whose attempt failed: abandoned shores, ledge cells, unreachable mine cells and
     * pillar columns. Each search skips the entries it checks for, and only reset empties the set.
     */
    private final Set<BlockPos> badBases = new HashSet<>();
    /**
     * Calls to tick since the last reset; the AIR phase uses it to rescan for air every 20 ticks.
     */
    private int ticks = 0;

    /**
     * Returns false only when the player is on ground and out of water, after resetting; in every
     * other case it drives the inputs and returns true. Strafing is cleared on each call and the
     * goal is cached for the helper searches.
     */
    public boolean tick(ServerLevel world, EntityPlayerActionPack ap, BlockPos goal) {
        ticks++;
        ServerPlayerInterface spi = (ServerPlayerInterface) player;
        LivingEntity le = player;
        Vec3 pos = player.position();
        ap.setStrafing(0.0F);
        goalPos = goal;
        if (player.onGround() && !player.isInWater()) { reset(); return false; }
        // Airborne outside water, for example while jumping out onto a bank: release every input
        // and keep control until landing.
        if (!player.isInWater()) {
            ap.setForward(0.0F); ap.setStrafing(0.0F);
            ap.setSprinting(false); player.setSprinting(false);
            ap.setSneaking(false); player.setShiftKeyDown(false);
            le.setJumping(false);
            return true;
        }
        // surfaceY is the top water block in the player's column, so a goal at that Y or below
        // counts as underwater. Example: surface 62 and goal Y 62 gives true, goal Y 63 gives
        // false.
        int surfaceY = surfaceY(world);
        boolean goalUnderwater = goal.getY() <= surfaceY;
        // Head already above water but short of air: jump in place with no forward input instead
        // of entering AIR.
        if (player.getAirSupply() < AIR_PANIC && !player.isUnderWater()) {
            hold(ap, le, spi, pos, new Vec3(pos.x, surfaceY + 1.0, pos.z), false);
            return true;
        }
        // Entering AIR stores the current phase once; when air climbs back to AIR_PANIC or more,
        // that phase resumes.
        if (player.getAirSupply() < AIR_PANIC) {
            if (phase != Phase.AIR) { resume = phase; phase = Phase.AIR; }
        } else if (phase == Phase.AIR) {
            phase = resume;
        }
        switch (phase) {
            case TRAVERSE -> {
                double dGoal = pos.distanceTo(Vec3.atCenterOf(goal));
                // Progress must beat the best distance by more than 0.5. Example: nearestYet 10.0
                // and dGoal 9.6 is not below 9.5, so stuck still grows.
                if (dGoal < nearestYet - 0.5) { nearestYet = dGoal; stuck = 0; } else stuck++;
                Vec3 aim;
                if (goalUnderwater) {
                    aim = Vec3.atCenterOf(goal);
                } else {
                    // A goal above the water is approached at the top water layer over the goal
                    // column, not at the goal's own height.
                    aim = new Vec3(goal.getX() + 0.5, surfaceY + 0.4, goal.getZ() + 0.5);
                    double gx = goal.getX() + 0.5 - pos.x;
                    double gz = goal.getZ() + 0.5 - pos.z;
                    // Within 4 blocks horizontally of that goal, try to leave the water; when
                    // chooseExit finds nothing it returns TRAVERSE and swimming continues.
                    if (Math.hypot(gx, gz) <= 4.0) {
                        Phase next = chooseExit(world);
                        if (next != Phase.TRAVERSE) { phase = next; return true; }
                    }
                }
                Vec3 via = steer(world, pos, aim);
                // No steerable direction, or over 30 stalled ticks: mine the nearest solid block
                // toward the goal, with resume set so tickMine returns to TRAVERSE afterwards.
                if (via == null || stuck > 30) {
                    BlockPos wall = findDigAhead(world);
                    if (wall != null) {
                        mineCell = wall; mineStarted = false; mineTick = 0;
                        stuck = 0; nearestYet = Double.MAX_VALUE;
                        resume = Phase.TRAVERSE; phase = Phase.EXIT_MINE;
                        return true;
                    }
                    // Nothing in reach to dig: clear the counter and keep swimming straight at the
                    // aim point.
                    stuck = 0;
                }
                // Sinking is allowed only when the goal is underwater, so a surface goal keeps the
                // player at the top.
                swimTo(ap, le, spi, pos, via != null ? via : aim, goalUnderwater);
            }
            case EXIT_SHORE -> {
                if (shore == null) { phase = chooseExit(world); return true; }
                // A new shore target restarts both the tick and the try counters.
                if (!shore.equals(shoreTried)) { shoreTried = shore; shoreTicks = 0; shoreTries = 0; }
                // A try ends when shoreTicks reaches 41; the third ended try, about 123 ticks on
                // one shore, marks it bad and picks another exit.
                if (++shoreTicks > 40) {
                    shoreTicks = 0;
                    if (++shoreTries >= 3) {
                        badBases.add(shore);
                        shore = null; shoreTried = null; shoreTries = 0;
                        phase = chooseExit(world);
                        return true;
                    }
                }
                Vec3 aim = Vec3.atCenterOf(shore);
                // Squared horizontal distance; below 1.6 means within about 1.26 blocks of the
                // shore centre.
                double d2 = (pos.x - aim.x) * (pos.x - aim.x) + (pos.z - aim.z) * (pos.z - aim.z);
                if (d2 < 1.6) {
                    // Close enough: face the shore slightly upward and sprint forward while
                    // jumping to climb out.
                    spi.getActionPack().look(yawTo(pos, aim), -10.0F);
                    ap.setForward(1.0F);
                    ap.setSprinting(true); player.setSprinting(true);
                    ap.setSneaking(false); player.setShiftKeyDown(false);
                    le.setJumping(true);
                } else {
                    // Still far: swim at whichever is higher, just above the shore cell's floor or
                    // just above the surface, without sinking.
                    swimTo(ap, le, spi, pos, new Vec3(aim.x, Math.max(shore.getY() + 0.2, surfaceY + 0.2), aim.z), false);
                }
            }
            case EXIT_LEDGE -> {
                if (ledgeCell == null) { phase = chooseExit(world); return true; }
                // Cell is already solid, whether placed earlier or present, so the cell above it
                // becomes the shore to climb onto.
                if (!MovementHelper.isPassable(world, ledgeCell)) {
                    shore = ledgeCell.above(); ledgeCell = null;
                    phase = Phase.EXIT_SHORE;
                    return true;
                }
                Vec3 c = Vec3.atCenterOf(ledgeCell);
                // Swim to a spot offset from the ledge cell by sideStep, at the cell's own height.
                Vec3 beside = c.add(sideStep(ledgeCell));
                swimTo(ap, le, spi, pos, new Vec3(beside.x, c.y, beside.z), false);
                double flat = Math.hypot(pos.x - c.x, pos.z - c.z);
                // Only attempt placement between 0.9 and 4.0 blocks horizontally from the cell
                // centre; outside that band just keep swimming.
                if (flat < 0.9 || flat > 4.0) return true;
                // Success turns the new block's top into the shore; more than 40 failures in a row
                // mark the cell bad and pick another exit.
                if (placeBlockAt(world, ledgeCell)) {
                    shore = ledgeCell.above(); ledgeCell = null;
                    placeFails = 0;
                    phase = Phase.EXIT_SHORE;
                } else if (++placeFails > 40) {
                    badBases.add(ledgeCell); ledgeCell = null;
                    placeFails = 0;
                    phase = chooseExit(world);
                }
            }
            case EXIT_MINE -> tickMine(world, ap, le, spi, pos);
            case EXIT_PILLAR -> tickPillar(world, ap, le, spi, pos);
            case AIR -> {
                // With the eyes in a bubble column, stop forward input and jumping and hold sneak
                // so the column moves the player.
                if (inBubbleColumn(world)) {
                    ap.setForward(0.0F);
                    ap.setSprinting(false); player.setSprinting(false);
                    ap.setSneaking(true); player.setShiftKeyDown(true);
                    le.setJumping(false);
                    return true;
                }
                // Rescan when there is no target or every 20th tick, so a cell that fills up or a
                // closer one is noticed.
                if (airCell == null || ticks % 20 == 0) airCell = findAir(world);
                // No air cell within range: try a magma pocket first, then mine a sealed block
                // above the surface, keeping the current mineCell while it is still solid.
                if (airCell == null) {
                    if (tryMagmaPocket(world, ap, le, spi, pos)) return true;
                    if (mineCell == null || MovementHelper.isPassable(world, mineCell)) {
                        BlockPos up = findCeiling(world);
                        if (up != null) { mineCell = up; mineStarted = false; mineTick = 0; }
                    }
                    if (mineCell != null) { tickMine(world, ap, le, spi, pos); return true; }
                }
                // Aim just above the floor of the air cell, or straight up above the current spot
                // when none exists.
                Vec3 to = airCell != null
                        ? new Vec3(airCell.getX() + 0.5, airCell.getY() + 0.2, airCell.getZ() + 0.5)
                        : new Vec3(pos.x, surfaceY + 0.6, pos.z);
                swimTo(ap, le, spi, pos, to, false);
            }
        }
        return true;
    }

    /**
     * Overload that allows sinking, used where the caller has no surface preference.
     */
    private void swimTo(EntityPlayerActionPack ap, LivingEntity le, ServerPlayerInterface spi, Vec3 from, Vec3 to) {
        swimTo(ap, le, spi, from, to, true);
    }

    /**
     * Direct mode runs when sinking is not allowed, the head is underwater, or the target is more
     * than 0.5 above: look along the full 3D line and sprint. Yaw follows Minecraft's convention,
     * where a target at +Z gives 0 and one at -X gives 90; pitch is negated, so a target 1 up and
     * 1 across gives -45, looking up.
     */
    private void swimTo(EntityPlayerActionPack ap, LivingEntity le, ServerPlayerInterface spi, Vec3 from, Vec3 to, boolean maySink) {
        if (!maySink || player.isUnderWater() || to.y > from.y + 0.5) {
            double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
            double dh = Math.sqrt(dx * dx + dz * dz);
            spi.getActionPack().look((float) Math.toDegrees(Math.atan2(-dx, dz)),
                    (float) -Math.toDegrees(Math.atan2(dy, Math.max(dh, 0.001))));
            ap.setForward(1.0F);
            ap.setSprinting(true); player.setSprinting(true);
            ap.setSneaking(false); player.setShiftKeyDown(false);
            le.setJumping(false);
            return;
        }
        // at the surface: look down and sneak to sink, releasing briefly every second
        spi.getActionPack().look(yawTo(from, to), 55.0F);
        ap.setForward(1.0F);
        ap.setSprinting(false); player.setSprinting(false);
        // Sneak is released for game times 0 to 2 of every 20, three ticks per second.
        boolean unsneak = (player.level().getGameTime() % 20L) < 3L;
        ap.setSneaking(!unsneak); player.setShiftKeyDown(!unsneak);
        le.setJumping(false);
        // While sneaking in water an extra 0.04 per tick of downward velocity is added to drive
        // the player down.
        if (!unsneak && player.isInWater()) {
            player.setDeltaMovement(player.getDeltaMovement().add(0.0, -0.04, 0.0));
        }
    }

    /**
     * Faces the target horizontally with a fixed upward pitch of -20 and keeps jump held; forward
     * input is optional.
     */
    private void hold(EntityPlayerActionPack ap, LivingEntity le, ServerPlayerInterface spi, Vec3 from, Vec3 to, boolean forward) {
        spi.getActionPack().look(yawTo(from, to), -20.0F);
        ap.setForward(forward ? 1.0F : 0.0F);
        ap.setSprinting(false); player.setSprinting(false);
        ap.setSneaking(false); player.setShiftKeyDown(false);
        le.setJumping(true);
    }

    /**
     * Horizontal-only yaw in the same convention as swimTo, ignoring any height difference.
     */
    private static float yawTo(Vec3 from, Vec3 to) {
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }

    /**
     * Tries exits in a fixed order and returns the first that applies: standable ground, a ledge,
     * a shore that helps, an air cell above the surface with something solid under it, a ceiling
     * block to mine, a pillar column, a wall ahead to dig, else TRAVERSE. Each branch also stores
     * its target in the matching field, which the chosen phase then reads.
     */
    private Phase chooseExit(ServerLevel world) {
        BlockPos stand = findStandable(world);
        if (stand != null) { shore = stand; return Phase.EXIT_SHORE; }
        if (findLedge(world)) return Phase.EXIT_LEDGE;
        BlockPos sh = findShore(world);
        // A shore from findShore is kept only if it brings the player meaningfully closer to the
        // goal.
        if (helps(sh)) { shore = sh; return Phase.EXIT_SHORE; }
        shore = null;
        BlockPos air = findAir(world);
        // The air cell must be above the water surface and rest on a non-passable cell so the
        // player can stand there.
        if (air != null && air.getY() > surfaceY(world) && !MovementHelper.isPassable(world, air.below())) {
            shore = air;
            return Phase.EXIT_SHORE;
        }
        BlockPos ceil = findCeiling(world);
        if (ceil != null) { mineCell = ceil; mineStarted = false; mineTick = 0; return Phase.EXIT_MINE; }
        // Pillar state is cleared before choosing, so an earlier column is never reused here.
        pillarColumn = chooseColumn(world); placeCell = null; placed = false;
        if (pillarColumn != null) return Phase.EXIT_PILLAR;
        BlockPos ahead = findDigAhead(world);
        if (ahead != null) { mineCell = ahead; mineStarted = false; mineTick = 0; return Phase.EXIT_MINE; }
        return Phase.TRAVERSE;
    }

    /**
     * True when the exit is more than 1.5 blocks closer to the goal horizontally than the player
     * is. Example: 10.0 here and 8.4 there passes, 8.6 fails. With no goal any exit counts.
     */
    private boolean helps(BlockPos exit) {
        if (exit == null) return false;
        if (goalPos == null) return true;
        double gx = goalPos.getX() + 0.5, gz = goalPos.getZ() + 0.5;
        Vec3 p = player.position();
        double here = Math.hypot(p.x - gx, p.z - gz);
        double there = Math.hypot(exit.getX() + 0.5 - gx, exit.getZ() + 0.5 - gz);
        return there < here - 1.5;
    }

    /**
     * Scans an 11 by 11 area around the player from one below to two above the surface for a solid
     * block with two passable cells above it. Returns the standing cell above the nearest such
     * block, by squared distance to the player's block, or null.
     */
    private BlockPos findStandable(ServerLevel world) {
        int sy = surfaceY(world);
        BlockPos me = player.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    BlockPos top = new BlockPos(me.getX() + dx, sy + dy, me.getZ() + dz);
                    if (top.getY() < sy - 1 || badBases.contains(top.above())) continue;
                    if (!MovementHelper.isPassable(world, top)
                            && MovementHelper.isPassable(world, top.above())
                            && MovementHelper.isPassable(world, top.above(2))) {
                        double d = top.distSqr(me);
                        if (d < bestD) { bestD = d; best = top.above(); }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Looks for surface water cells beside solid land with two passable cells above the land.
     * Returns the water cell nearest the player, so the shore target lies in the water next to the
     * bank.
     */
    private BlockPos findShore(ServerLevel world) {
        int sy = surfaceY(world);
        BlockPos me = player.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -SHORE_RANGE; dx <= SHORE_RANGE; dx++) {
            for (int dz = -SHORE_RANGE; dz <= SHORE_RANGE; dz++) {
                BlockPos w = new BlockPos(me.getX() + dx, sy, me.getZ() + dz);
                if (!MovementHelper.isWaterAt(world, w)) continue;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos land = w.relative(d);
                    if (badBases.contains(w)) continue;
                    if (land.getY() > sy) continue;
                    if (MovementHelper.isPassable(world, land)) continue;
                    if (!MovementHelper.isPassable(world, land.above())
                            || !MovementHelper.isPassable(world, land.above(2))) continue;
                    double dd = w.distSqr(me);
                    if (dd < bestD) { bestD = dd; best = w; }
                }
            }
        }
        return best;
    }

    /**
     * Finds the nearest surface-level cell 1.1 to 4.0 blocks away horizontally that is passable
     * with two passable cells above and has something to build against on any of its six sides.
     * Stores it in ledgeCell and reports whether one was found.
     */
    private boolean findLedge(ServerLevel world) {
        int sy = surfaceY(world);
        Vec3 p = player.position();
        BlockPos me = player.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                BlockPos c = new BlockPos(me.getX() + dx, sy, me.getZ() + dz);
                if (badBases.contains(c)) continue;
                if (!MovementHelper.isPassable(world, c)) continue;
                if (!MovementHelper.isPassable(world, c.above())) continue;
                if (!MovementHelper.isPassable(world, c.above(2))) continue;
                boolean support = false;
                for (Direction d : Direction.values()) {
                    if (buildableAgainst(world, c.relative(d))) { support = true; break; }
                }
                if (!support) continue;
                double flat = Math.hypot(c.getX() + 0.5 - p.x, c.getZ() + 0.5 - p.z);
                if (flat < 1.1 || flat > 4.0) continue;
                if (flat < bestD) { bestD = flat; best = c; }
            }
        }
        ledgeCell = best;
        return best != null;
    }

    private BlockPos findBase(ServerLevel world) {
        BlockPos feet = player.blockPosition();
        for (int d = 1; d <= FLOOR_RANGE; d++) {
            BlockPos c = feet.below(d);
            if (!MovementHelper.isPassable(world, c) && !badBases.contains(c.above())) return c;
        }
        for (int r = 1; r <= 8; r++) {
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = 2; dy >= -FLOOR_RANGE; dy--) {
                        BlockPos c = feet.offset(dx, dy, dz);
                        if (badBases.contains(c.above())) continue;
                        if (!MovementHelper.isPassable(world, c)
                                && MovementHelper.isPassable(world, c.above())) return c;
                    }
                }
        }
        return null;
    }

    /**
     * Air is never a support. A state carrying fluid counts unless it is a water block, so a
     * waterlogged block still counts. Any other state counts.
     */
    private static boolean buildableAgainst(ServerLevel world, BlockPos c) {
        BlockState st = world.getBlockState(c);
        if (st.isAir()) return false;
        if (!st.getFluidState().isEmpty()) return !st.is(Blocks.WATER);
        return true;
    }

    /**
     * Returns the target when the first three blocks toward it are open. Otherwise it tries 30
     * directions: offsets of ±20, 40, 60, 80 and 100 degrees, each flat or tilted up or down. The
     * one most aligned with the target wins, as a waypoint 3 blocks out. It returns null when none
     * is open with alignment of at least 0.35; for a level target that leaves only the 20, 40 and
     * 60 degree offsets, since cos 70 is about 0.34.
     */
    private Vec3 steer(ServerLevel world, Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-3) return to;
        if (open(world, from, dx / len, dy / len, dz / len)) return to;
        // direct line blocked: try fanned-out directions and keep the one best aligned with the target
        double bearing = Math.atan2(dz, dx);
        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        for (int deg = 20; deg <= 110; deg += 20) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                for (double vy : new double[]{0.0, 0.7, -0.7}) {
                    double a = bearing + Math.toRadians(deg * sign);
                    double ux = Math.cos(a), uz = Math.sin(a);
                    double ul = Math.sqrt(ux * ux + vy * vy + uz * uz);
                    ux /= ul; double uy = vy / ul; uz /= ul;
                    if (!open(world, from, ux, uy, uz)) continue;
                    double score = (ux * dx + uy * dy + uz * dz) / len;
                    if (score < 0.35) continue;
                    if (score > bestScore) {
                        bestScore = score;
                        best = new Vec3(from.x + ux * 3.0, from.y + uy * 3.0, from.z + uz * 3.0);
                    }
                }
            }
        }
        return best;
    }

    /**
     * Samples points about 0.7, 1.4, 2.1 and 2.8 blocks along the unit direction and fails on the
     * first non-passable cell.
     */
    private boolean open(ServerLevel world, Vec3 from, double ux, double uy, double uz) {
        for (double t = 0.7; t <= 3.0; t += 0.7) {
            if (!MovementHelper.isPassable(world, BlockPos.containing(from.x + ux * t, from.y + uy * t, from.z + uz * t)))
                return false;
        }
        return true;
    }

    /**
     * Walks 1 to 3 blocks along the horizontal direction to the goal, checking the feet level and
     * the one above. Returns the nearest solid cell that is not in badBases and is within
     * interaction range.
     */
    private BlockPos findDigAhead(ServerLevel world) {
        if (goalPos == null) return null;
        Vec3 p = player.position();
        double dx = goalPos.getX() + 0.5 - p.x, dz = goalPos.getZ() + 0.5 - p.z;
        double len = Math.hypot(dx, dz);
        if (len < 1.0e-3) return null;
        dx /= len; dz /= len;
        BlockPos me = player.blockPosition();
        for (int step = 1; step <= 3; step++) {
            for (int dy = 0; dy <= 1; dy++) {
                BlockPos c = new BlockPos((int) Math.floor(p.x + dx * step), me.getY() + dy,
                        (int) Math.floor(p.z + dz * step));
                if (badBases.contains(c)) continue;
                if (MovementHelper.isPassable(world, c)) continue;
                if (player.isWithinBlockInteractionRange(c, 0.0)) return c;
            }
        }
        return null;
    }

    /**
     * First scans a 17 by 17 area from 3 above to 1 below the surface for the nearest passable
     * non-water cell. Only if none exists does it look for the nearest bubble column down to
     * FLOOR_RANGE below the surface.
     */
    private BlockPos findAir(ServerLevel world) {
        int sy = surfaceY(world);
        BlockPos me = player.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -8; dx <= 8; dx++)
            for (int dz = -8; dz <= 8; dz++)
                for (int y = sy + 3; y >= sy - 1; y--) {
                    BlockPos c = new BlockPos(me.getX() + dx, y, me.getZ() + dz);
                    if (MovementHelper.isWaterAt(world, c)) continue;
                    if (!MovementHelper.isPassable(world, c)) continue;
                    double d = c.distSqr(me);
                    if (d < bestD) { bestD = d; best = c; }
                }
        if (best != null) return best;
        // no open air nearby: fall back to a bubble column
        for (int dx = -8; dx <= 8; dx++)
            for (int dz = -8; dz <= 8; dz++)
                for (int y = sy; y >= sy - FLOOR_RANGE; y--) {
                    BlockPos c = new BlockPos(me.getX() + dx, y, me.getZ() + dz);
                    if (!world.getBlockState(c).is(Blocks.BUBBLE_COLUMN)) continue;
                    double d = c.distSqr(me);
                    if (d < bestD) { bestD = d; best = c; }
                }
        return best;
    }

    /**
     * Tests the block at eye height, not the feet, because that decides whether the player can
     * breathe.
     */
    private boolean inBubbleColumn(ServerLevel world) {
        return world.getBlockState(BlockPos.containing(player.getX(), player.getEyeY(), player.getZ()))
                .is(Blocks.BUBBLE_COLUMN);
    }

    /**
     * Returns false when no magma block is carried or no floor lies 2 to 6 blocks below the feet;
     * a solid block right under the feet also gives false. Otherwise it swims toward the floor
     * cell until the block under it is in reach, then selects magma, attempts a placement into
     * that cell and holds still while sneaking.
     */
    private boolean tryMagmaPocket(ServerLevel world, EntityPlayerActionPack ap,
                                   LivingEntity le, ServerPlayerInterface spi, Vec3 pos) {
        int slot = slotOf(Items.MAGMA_BLOCK);
        if (slot < 0) return false;
        BlockPos feet = BlockPos.containing(pos);
        BlockPos floor = null;
        for (int d = 1; d <= 6; d++) {
            BlockPos c = feet.below(d);
            if (!MovementHelper.isPassable(world, c)) { floor = c.above(); break; }
        }
        if (floor == null || floor.equals(feet)) return false;
        if (!player.isWithinBlockInteractionRange(floor.below(), 0.0)) {
            swimTo(ap, le, spi, pos, Vec3.atCenterOf(floor));
            return true;
        }
        // The magma may lie outside the hotbar; it is swapped into the hand there.
        BotUtils.selectItem(player, Items.MAGMA_BLOCK);
        placeBlockAt(world, floor);
        spi.getActionPack().look(player.getYRot(), 0.0F);
        ap.setForward(0.0F);
        ap.setSprinting(false); player.setSprinting(false);
        ap.setSneaking(true); player.setShiftKeyDown(true);
        le.setJumping(false);
        return true;
    }

    /**
     * Searches the whole inventory, not just the hotbar, and returns the first matching index or
     * -1.
     */
    private int slotOf(Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) return i;
        }
        return -1;
    }

    /**
     * Checks the two cells above the surface in the player's own column, then the same heights in
     * the four horizontal neighbours, returning the first that holdsAir accepts.
     */
    private BlockPos findCeiling(ServerLevel world) {
        int sy = surfaceY(world);
        BlockPos me = player.blockPosition();
        for (int y = sy + 1; y <= sy + 2; y++) {
            BlockPos c = new BlockPos(me.getX(), y, me.getZ());
            if (holdsAir(world, c)) return c;
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = me.relative(d);
            for (int y = sy + 1; y <= sy + 2; y++) {
                BlockPos c = new BlockPos(n.getX(), y, n.getZ());
                if (holdsAir(world, c)) return c;
            }
        }
        return null;
    }

    // a solid block enclosed on all horizontal sides, so mining it opens a sealed air pocket
    private boolean holdsAir(ServerLevel world, BlockPos c) {
        if (badBases.contains(c)) return false;
        if (MovementHelper.isPassable(world, c)) return false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (MovementHelper.isPassable(world, c.relative(d))) return false;
        }
        return true;
    }

    /**
     * Once the cell is gone or unset, mining ends. It returns to TRAVERSE if that was the resumed
     * phase and the goal is not above the surface, otherwise it picks a new exit.
     */
    private void tickMine(ServerLevel world, EntityPlayerActionPack ap, LivingEntity le,
                          ServerPlayerInterface spi, Vec3 pos) {
        if (mineCell == null || MovementHelper.isPassable(world, mineCell)) {
            stopMine(world);
            phase = (resume == Phase.TRAVERSE && goalPos != null && goalPos.getY() <= surfaceY(world))
                    ? Phase.TRAVERSE : chooseExit(world);
            return;
        }
        Vec3 mc = Vec3.atCenterOf(mineCell);
        // Aims from 1.4 above the feet; within 0.9 blocks horizontally the block counts as
        // overhead, so forward input stops and jump is held.
        double mdx = mc.x - pos.x, mdy = mc.y - (pos.y + 1.4), mdz = mc.z - pos.z;
        double mdh = Math.sqrt(mdx * mdx + mdz * mdz);
        boolean overhead = mdh < 0.9;
        spi.getActionPack().look((float) Math.toDegrees(Math.atan2(-mdx, mdz)),
                (float) -Math.toDegrees(Math.atan2(mdy, Math.max(mdh, 0.001))));
        ap.setForward(overhead ? 0.0F : 1.0F);
        ap.setSprinting(false); player.setSprinting(false);
        ap.setSneaking(false); player.setShiftKeyDown(false);
        le.setJumping(overhead);
        ServerPlayer sp = player;
        // Out of reach even with one block of slack: abort, mark the cell bad and choose another
        // exit.
        if (!sp.isWithinBlockInteractionRange(mineCell, 1.0)) {
            BlockPos unreachable = mineCell;
            stopMine(world);
            badBases.add(unreachable);
            phase = chooseExit(world);
            return;
        }
        int slot = BotUtils.selectBestMiningTool(player, world.getBlockState(mineCell));
        if (slot >= 0) player.getInventory().setSelectedSlot(slot);
        if (!mineStarted) {
            sp.gameMode.handleBlockBreakAction(mineCell, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                    Direction.DOWN, 384, 0);
            mineStarted = true; mineTick = 0;
        }
        mineTick++;
        // Finishing is requested on the second tick and then every 40 ticks, so slower blocks are
        // retried until broken.
        if (mineTick == 2 || mineTick % 40 == 0) {
            sp.gameMode.handleBlockBreakAction(mineCell, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                    Direction.DOWN, 384, mineTick);
        }
        // After 600 ticks the break is restarted with a fresh START_DESTROY_BLOCK on the next
        // call.
        if (mineTick > 600) { mineStarted = false; mineTick = 0; }
    }

    /**
     * Sends an abort only if a break was started, then clears all mining state in every case.
     */
    private void stopMine(ServerLevel world) {
        if (mineCell != null && mineStarted) {
            player.gameMode.handleBlockBreakAction(mineCell, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK,
                    Direction.DOWN, 384, mineTick);
        }
        mineCell = null; mineStarted = false; mineTick = 0;
    }

    /**
     * Measures the solid stack upward from pillarColumn to at most one above the surface. A
     * passable base marks the column bad. A stack reaching the surface becomes the shore to climb.
     * Otherwise the player swims beside the next cell and places a block there once at least 1.1
     * blocks away and within reach of the current top.
     */
    private void tickPillar(ServerLevel world, EntityPlayerActionPack ap, LivingEntity le,
                            ServerPlayerInterface spi, Vec3 pos) {
        int sy = surfaceY(world);
        if (pillarColumn == null) pillarColumn = chooseColumn(world);
        if (pillarColumn == null) { phase = Phase.TRAVERSE; return; }
        BlockPos top = null;
        for (int y = pillarColumn.getY(); y <= sy + 1; y++) {
            BlockPos c = new BlockPos(pillarColumn.getX(), y, pillarColumn.getZ());
            if (MovementHelper.isPassable(world, c)) break;
            top = c;
        }
        if (top == null) { badBases.add(pillarColumn); pillarColumn = null; return; }
        if (top.getY() >= sy) {
            shore = top.above(); pillarColumn = null;
            placeFails = 0;
            phase = Phase.EXIT_SHORE;
            return;
        }
        BlockPos next = top.above();
        Vec3 tc = Vec3.atCenterOf(next);
        Vec3 beside = tc.add(sideStep(next));
        swimTo(ap, le, spi, pos, new Vec3(beside.x, tc.y, beside.z));
        double flat = Math.hypot(pos.x - tc.x, pos.z - tc.z);
        if (flat < 1.1) return;
        if (!player.isWithinBlockInteractionRange(top, 0.0)) return;
        if (placeBlockAt(world, next)) {
            placeFails = 0;
        } else if (++placeFails > 60) {
            badBases.add(pillarColumn); pillarColumn = null;
            placeFails = 0;
            phase = chooseExit(world);
        }
    }

    /**
     * For each column 1 to 6 blocks away horizontally, takes the first non-water cell below the
     * surface and keeps it only if solid. Score is four times its Y minus the distance. Example: a
     * floor at Y 58, 2 away, scores 230 and beats one at Y 57, 1 away, which scores 227.
     */
    private BlockPos chooseColumn(ServerLevel world) {
        int sy = surfaceY(world);
        BlockPos me = player.blockPosition();
        BlockPos best = null;
        double bestScore = -Double.MAX_VALUE;
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                double flat = Math.hypot(dx, dz);
                if (flat < 1.0 || flat > 6.0) continue;
                BlockPos hit = null;
                for (int y = sy; y >= sy - FLOOR_RANGE; y--) {
                    BlockPos c = new BlockPos(me.getX() + dx, y, me.getZ() + dz);
                    // A bad position in the column gives up on the whole column rather than
                    // searching deeper.
                    if (badBases.contains(c)) break;
                    if (MovementHelper.isWaterAt(world, c)) continue;
                    if (!MovementHelper.isPassable(world, c)) hit = c;
                    break;
                }
                if (hit == null) continue;
                // prefer higher floors, then closer columns
                double score = hit.getY() * 4.0 - flat;
                if (score > bestScore) { bestScore = score; best = hit; }
            }
        }
        return best;
    }

    // deterministic offset so the bot doesn't stand inside the cell it is placing into
    private static Vec3 sideStep(BlockPos cell) {
        return new Vec3((cell.getX() * 31 + cell.getZ()) % 2 == 0 ? 1.35 : -1.35, 0.0,
                (cell.getX() + cell.getZ() * 17) % 2 == 0 ? 1.35 : -1.35);
    }

    /**
     * Selects the slot MovementHelper.takePlaceableSlot offers and tries each of the six
     * neighbours that can be built against and are in reach. It clicks the neighbour's face toward
     * the cell at that face's centre and stops with true as soon as the cell is no longer
     * passable. Example: support below the cell is clicked on its UP face, 0.5 above its centre.
     */
    private boolean placeBlockAt(ServerLevel world, BlockPos cell) {
        int slot = MovementHelper.takePlaceableSlot(player);
        if (slot < 0) return false;
        ServerPlayer sp = player;
        player.getInventory().setSelectedSlot(slot);
        for (Direction d : Direction.values()) {
            BlockPos support = cell.relative(d);
            if (!buildableAgainst(world, support)) continue;
            if (!sp.isWithinBlockInteractionRange(support, 0.0)) continue;
            Direction face = d.getOpposite();
            Vec3 hit = Vec3.atCenterOf(support).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
            sp.gameMode.useItemOn(sp, world, sp.getInventory().getItem(slot), InteractionHand.MAIN_HAND,
                    new BlockHitResult(hit, face, support, false));
            if (!MovementHelper.isPassable(world, cell)) return true;
        }
        return false;
    }

    // Y of the topmost water block in the player's column
    private int surfaceY(ServerLevel world) {
        BlockPos c = player.blockPosition();
        int guard = 0;
        while (MovementHelper.isWaterAt(world, c.above()) && ++guard < 64) c = c.above();
        return c.getY();
    }

    /**
     * Returns every phase field and counter to its start value and empties badBases, so failed
     * targets may be tried again.
     */
    public void reset() {
        phase = Phase.TRAVERSE;
        shore = null;
        base = null; placeCell = null; ledgeCell = null; pillarColumn = null; placed = false;
        ticks = 0;
        active = false; dry = 0;
        mineCell = null; mineStarted = false; mineTick = 0;
        airCell = null; lastPos = Vec3.ZERO; stuck = 0; nearestYet = Double.MAX_VALUE;
        shoreTried = null; shoreTicks = 0; shoreTries = 0; placeFails = 0;
        badBases.clear();
    }
}
