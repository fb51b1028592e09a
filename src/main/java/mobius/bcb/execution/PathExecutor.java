/*
 * Steers a Carpet fake player along a list of path nodes, one server tick per call to tick(). Each
 * tick first checks for lack of progress. A dig in progress then takes the whole tick, as do
 * pillar or water-tower moves. Otherwise the current node's move type chooses the behaviour:
 * break, mine down, bridge, place a step, climb, swim or walk. Fields carry each sub-task across
 * ticks, and index advances to the next node when the arrival test passes. fail() may start a
 * ledge drop instead of failing, while finish() and fail() release the use action and stop
 * movement.
 */
package mobius.bcb.execution;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobius.bcb.BotUtils;
import mobius.bcb.parity.AutoJump;
import mobius.bcb.pathfinding.MovementHelper;
import mobius.bcb.pathfinding.PathNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class PathExecutor {
    /**
     * Horizontal arrival radius on dry ground off ice; flowing water, still water and ice each use
     * their own radius in tick().
     */
    private static final double WAYPOINT_REACH = 0.65;
    /**
     * Consecutive low-progress ticks allowed before the path fails; tick() doubles this while the
     * bot is in water.
     */
    private static final int STUCK_TICKS = 60;
    /**
     * Horizontal distance per tick below which a tick counts as stuck; tick() uses 0.02 in water.
     */
    private static final double STUCK_MIN_MOVE = 0.03;

    /**
     * Not final because updatePlayer can swap in a new entity while all path state is kept.
     */
    private EntityPlayerMPFake player;
    private final List<PathNode> path;
    /**
     * Node being pursued; when it reaches path.size() the next tick finishes.
     */
    private int index = 0;
    private boolean finished = false;
    private boolean failed = false;

    /**
     * Null until the first tick, so neither stuck counter can run on the first tick.
     */
    private Vec3 lastPos = null;
    private int stuckTicks = 0;
    /** ticks without vertical progress during a vertical move */
    private int vertStuckTicks = 0;
    private static final double VERTICAL_MIN_MOVE = 0.02;

    /**
     * Non-null while a dig is under way; while set, tick() does nothing but dig.
     */
    private BlockPos breakPos = null;
    private int breakTick = 0;
    private int breakTarget = 0;
    /**
     * True once START_DESTROY_BLOCK has gone out for breakPos; it also pauses the vertical stuck
     * counter.
     */
    private boolean breakStarted = false;
    /**
     * Counts blocks seen to turn into air or liquid during a dig.
     */
    private int blocksBroken = 0;

    private boolean pillarActive = false;
    private int pillarTick = 0;
    // ticks spent walking off a ledge as a fallback when failing
    private int ledgeDropTicks = 0;
    /**
     * Y at launch; landing more than 0.5 above it completes the pillar.
     */
    private double pillarStartY = 0;
    private boolean pillarPlaced = false;
    /** whether the bot has centred on its block before jumping */
    private boolean pillarCentred = false;
    private int pillarCentreTick = 0;
    /** the cell beneath us the placed block must fill. recorded when rising begins */
    private BlockPos pillarCell = null;
    /**
     * bridgeTick counts ticks on a BRIDGE node with no floor yet; past 10 the path fails.
     */
    private boolean bridgeActive = false;
    private int bridgeTick = 0;
    private boolean towerActive = false;
    private int towerTick = 0;
    private boolean towerPlaced = false;
    private BlockPos towerCell = null;
    /** floor to swim to while there is no footing under the tower */
    private BlockPos towerBase = null;

    /**
     * Shared tick counter for CLIMB_EXIT and WATER_LEDGE placement, reset on any other move,
     * giving limits of 30 and 60 ticks.
     */
    private int placeStepTick = 0;

    /**
     * Cells the executor has tried to fill; an entry is added when a place action is issued, not
     * after the block is seen in the world.
     */
    private final Set<BlockPos> placed = new HashSet<>();
    /**
     * Returns the live set, so callers see later additions.
     */
    public Set<BlockPos> getPlacedBlocks() { return placed; }

    /**
     * Keeps the given list itself; index moves through it and it is not changed here.
     */
    public PathExecutor(EntityPlayerMPFake player, List<PathNode> path) {
        this.player = player;
        this.path = path;
    }

    /**
     * Snaps index to the closest of the first 24 nodes, measuring to the centre of each node
     * column at floor height. It moves only if that node is within 1.2 blocks (1.44 is 1.2
     * squared) and within one block in Y, and it can move index backwards. Example: the bot 0.3
     * blocks from node 5 gives 0.09 and index becomes 5.
     */
    public void skipToNearest() {
        Vec3 p = player.position();
        int bestIdx = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < path.size() && i < 24; i++) {
            BlockPos n = path.get(i).pos;
            double d = p.distanceToSqr(n.getX() + 0.5, n.getY(), n.getZ() + 0.5);
            if (d < bestD) { bestD = d; bestIdx = i; }
        }
        if (bestD <= 1.44 && Math.abs(path.get(bestIdx).pos.getY() - p.y) <= 1.0) {
            index = bestIdx;
        }
    }

    /**
     * Runs one tick of path following. Each later stage returns early once it has set the inputs
     * for this tick.
     */
    public void tick() {
        // Once finished or failed, every later call is a no-op; nothing here clears these flags.
        if (finished || failed) return;

        if (index >= path.size()) {
            finish();
            return;
        }

        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        Vec3 pos = player.position();

        // Water relaxes the stuck test to 0.02 blocks per tick over 120 ticks.
        boolean inWaterStuck = player.isInWater();
        double stuckThresh    = inWaterStuck ? 0.02 : STUCK_MIN_MOVE;
        int    stuckLimit     = inWaterStuck ? STUCK_TICKS * 2 : STUCK_TICKS;

        PathNode.MoveType stuckMove = index < path.size() ? path.get(index).moveType : null;
        // Because && binds tighter than ||, the check that the bot is more than one block from the
        // node's Y applies only to SWIM. The active sub-tasks and the other move types count as
        // vertical work at any height.
        boolean verticalLegit = towerActive || pillarActive || breakPos != null
                || stuckMove == PathNode.MoveType.CLIMB
                || stuckMove == PathNode.MoveType.PILLAR_UP
                || stuckMove == PathNode.MoveType.WATER_TOWER
                || stuckMove == PathNode.MoveType.SWIM
                   && index < path.size()
                   && Math.abs(path.get(index).pos.getY() - pos.y) > 1.0;
        // During vertical work only Y progress counts. Less than 0.02 per tick for more than
        // stuckLimit ticks in a row fails the path. A dig under way is progress, as the bot
        // stands still while it digs.
        if (verticalLegit && lastPos != null && !breakStarted) {
            if (Math.abs(pos.y - lastPos.y) < VERTICAL_MIN_MOVE) {
                // The counter is reset before fail() because fail() may only start a ledge drop,
                // and tick() then keeps running on later ticks.
                if (++vertStuckTicks > stuckLimit) {
                    vertStuckTicks = 0;
                    fail();
                    return;
                }
            } else {
                vertStuckTicks = 0;
            }
        } else {
            vertStuckTicks = 0;
        }

        if (!verticalLegit) {
            // Only horizontal movement counts here; falling or rising straight down or up still
            // reads as stuck.
            if (lastPos != null && Math.hypot(pos.x - lastPos.x, pos.z - lastPos.z) < stuckThresh) {
                // stuckTicks is not reset here, so while the bot stays still each later tick calls
                // fail() again, and each call that finds a ledge adds to ledgeDropTicks until its
                // limit of 60.
                if (++stuckTicks > stuckLimit) {
                    fail();
                    return;
                }
                // After 12 still ticks with no dig under way, a sand-like block at the feet, head,
                // node or above the node is dug out. This returns before lastPos is updated.
                if (stuckTicks > FALLEN_BLOCK_PATIENCE && breakPos == null) {
                    BlockPos dig = fallenBlockInTheWay(world);
                    if (dig != null) {
                        // mine the fallen block out of the way
                        breakPos = dig;
                        breakTick = 0;
                        breakStarted = false;
                        stuckTicks = 0;
                        return;
                    }
                }
            } else {
                stuckTicks = 0;
            }
        } else {
            stuckTicks = 0;
        }
        // The early returns above skip this update, so the next tick compares against the older
        // position.
        lastPos = pos;

        if (breakPos != null) {
            // swing animation while mining
            if (breakTick % 6 == 1) player.swing(InteractionHand.MAIN_HAND);
            breakTick++;

            lookAt(breakPos);
            // The bot is held still for the whole dig.
            ap.setForward(0); ap.setStrafing(0);
            ap.setSprinting(false); player.setSprinting(false);

            ServerPlayer sp = player;
            // Out of reach, the dig is aborted but breakPos is kept. The bot stands still and
            // breakStarted is now false, so the vertical stuck counter runs and fails the path
            // unless the bot comes back into range.
            if (!sp.isWithinBlockInteractionRange(breakPos, 1.0)) {
                sp.gameMode.handleBlockBreakAction(breakPos,
                        ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK,
                        Direction.UP, 384, breakTick);
                breakStarted = false; breakTick = 0; return;
            }

            if (!breakStarted) {
                // START is sent once per dig and again only after an abort or the 1200-tick
                // restart; the face is always UP.
                sp.gameMode.handleBlockBreakAction(breakPos,
                        ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                        Direction.UP, 384, 0);
                breakStarted = true;
            }

            // This check comes right after START, so a block that broke instantly is counted on
            // the same tick. Ice or a waterlogged block leaves water behind, not air.
            if (world.getBlockState(breakPos).isAir() || world.getBlockState(breakPos).getBlock() instanceof LiquidBlock) {
                breakPos = null; breakTick = 0; breakStarted = false;
                blocksBroken++;
                return;
            }
            // periodically send STOP_DESTROY_BLOCK so the server checks whether the block is done
            if (breakTick == 2 || breakTick % 40 == 0) {
                sp.gameMode.handleBlockBreakAction(breakPos,
                        ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                        Direction.UP, 384, breakTick);
            }

            // At 20 ticks a second this is one minute; START is sent again on the next tick.
            if (breakTick > 1200) {
                // timed out, restart the dig
                breakStarted = false; breakTick = 0;
            }
            return;
        }

        // index < path.size() was checked at the top, and nothing in between changes index.
        PathNode node = path.get(index);
        BlockPos waypoint = node.pos;
        PathNode.MoveType moveType = node.moveType;

        // -- towers run to completion before anything else happens
        if (pillarActive) {
            // The pillar continues only while the current node is still PILLAR_UP. Otherwise its
            // state is cleared and the use action released, and this tick goes on to handle the
            // new node.
            if (moveType == PathNode.MoveType.PILLAR_UP) {
                tickPillar(world, ap, pos);
                return;
            } else {
                pillarActive = false;
                pillarTick = 0; pillarPlaced = false;
                pillarCentred = false; pillarCentreTick = 0;
                ap.start(EntityPlayerActionPack.ActionType.USE, null);
                // fall through. this tick starts whatever this node actually is
            }
        }
        // Same handover for the water tower: leave it once the current node is no longer
        // WATER_TOWER.
        if (towerActive) {
            if (moveType == PathNode.MoveType.WATER_TOWER) {
                tickWaterTower(world, ap, pos);
                return;
            } else {
                towerActive = false;
                towerTick = 0; towerPlaced = false; towerCell = null; towerBase = null;
                ap.start(EntityPlayerActionPack.ActionType.USE, null);
            }
        }

        // break the foot block first, then the head block, before walking into the node
        if (moveType == PathNode.MoveType.BREAK_WALK || moveType == PathNode.MoveType.BREAK_JUMP) {
            // Each call digs one block and returns. On the next tick the foot is passable, so the
            // head is chosen. A block that is solid but cannot be broken is left in place, and the
            // node is walked as normal.
            BlockPos foot = waypoint;
            BlockPos head = waypoint.above();
            BlockPos toBreak = null;
            if (!MovementHelper.isPassable(world, foot) && MovementHelper.canBreak(world, foot))
                toBreak = foot;
            else if (!MovementHelper.isPassable(world, head) && MovementHelper.canBreak(world, head))
                toBreak = head;
            if (toBreak != null) { startBreak(world, toBreak); return; }
        }

        // mine the node's break target (or the node itself) and let the fall do the rest
        if (moveType == PathNode.MoveType.MINE_DOWN) {
            // Once the target is passable this falls through to the walking code, and gravity
            // takes the bot down.
            BlockPos toMine = node.breakTarget != null ? node.breakTarget : waypoint;
            if (!MovementHelper.isPassable(world, toMine) && MovementHelper.canBreak(world, toMine)) {
                startBreak(world, toMine);
                return;
            }
        }

        if (bridgeActive) {
            // This applies whatever the current move is: airborne and more than 1.5 blocks below
            // the bridge node fails the path.
            if (!player.onGround() && pos.y < waypoint.getY() - 1.5) {
                bridgeActive = false;
                bridgeTick = 0;
                fail();
                return;
            }
        }

        if (moveType == PathNode.MoveType.BRIDGE) {
            if (!bridgeActive) {
                bridgeActive = true;
                bridgeTick = 0;
            }
            bridgeTick++;

            // Once the floor cell under the node is solid, bridge state ends and the normal
            // arrival and walking code below takes over this same tick.
            if (MovementHelper.isSolid(world, waypoint.below())) {
                bridgeActive = false;
                bridgeTick = 0;
            } else {
                if (bridgeTick > 10) {
                    bridgeActive = false;
                    bridgeTick = 0;
                    fail();
                    return;
                }
                // A negative slot means there is no block to place.
                int slot = MovementHelper.takePlaceableSlot(player);
                if (slot < 0) {
                    fail();
                    return;
                }

                player.getInventory().setSelectedSlot(slot);
                ItemStack item = player.getInventory().getItem(slot);

                // place against the face of the floor block behind the gap
                Direction faceDir = bridgeDir(waypoint);
                BlockPos behindWaypoint = waypoint.below().relative(faceDir.getOpposite());
                Vec3 hitVec = Vec3.atCenterOf(behindWaypoint)
                        .add(Vec3.atLowerCornerOf(faceDir.getUnitVec3i()).scale(0.5));

                BlockHitResult hit = new BlockHitResult(hitVec, faceDir, behindWaypoint, false);
                player.gameMode.useItemOn(player, world, item, InteractionHand.MAIN_HAND, hit);
                // Recorded before the block is confirmed; the 10-tick limit covers clicks that
                // place nothing.
                placed.add(waypoint.below());

                // face away from the gap and walk backwards onto the new block
                Direction bFaceAway = bridgeDir(waypoint).getOpposite();
                float bYaw;
                // Yaw follows the game's convention: 0 faces south, 90 west, 180 north, -90 east.
                // Facing away and pressing backwards moves the bot toward the gap. Example: a gap
                // to the east gives yaw 90 (west), and forward -1 moves east.
                switch (bFaceAway) {
                    case NORTH -> bYaw = 180f;
                    case SOUTH -> bYaw = 0f;
                    case WEST -> bYaw = 90f;
                    case EAST -> bYaw = -90f;
                    default -> bYaw = player.getYRot();
                }
                player.setYRot(bYaw);
                ap.setForward(-1f);
                ap.setSprinting(true); player.setSprinting(true);
                return;
            }
        }

        // Starts a pillar with fresh state and runs its first tick at once; later ticks reach
        // tickPillar through the pillarActive branch above.
        if (moveType == PathNode.MoveType.PILLAR_UP) {
            pillarActive = true;
            pillarTick = 0;
            pillarPlaced = false;
            pillarCentred = false;
            pillarCentreTick = 0;
            pillarStartY = pos.y;
            tickPillar(world, ap, pos);
            return;
        }
        // Same for the water tower, with its cell and base left for tickWaterTower to choose.
        if (moveType == PathNode.MoveType.WATER_TOWER) {
            towerActive = true;
            towerTick = 0;
            towerPlaced = false;
            towerCell = null;
            towerBase = null;
            tickWaterTower(world, ap, pos);
            return;
        }

        // Distance to the node column's centre. Y is measured against the bottom of the node
        // block, which is feet level.
        double dx = pos.x - (waypoint.getX() + 0.5);
        double dz = pos.z - (waypoint.getZ() + 0.5);
        double distXZ = Math.sqrt(dx * dx + dz * dz);
        double distY  = Math.abs(pos.y - waypoint.getY());
        boolean isJumpNode = moveType == PathNode.MoveType.JUMP
                || moveType == PathNode.MoveType.BREAK_JUMP;
        boolean isFallNode = moveType == PathNode.MoveType.FALL
                || moveType == PathNode.MoveType.FALL_FAR;
        boolean onIce = MovementHelper.isIce(world, player.blockPosition().below());
        boolean inWaterNow = player.isInWater();
        // tighter vertical tolerance when the waypoint is below us
        double yTolerance = inWaterNow ? 1.4
                : (waypoint.getY() < pos.y - 0.5) ? 0.6 : 1.1;

        // Flowing means the bot is in water but the fluid in its block is not a source.
        boolean flowing = inWaterNow && !world.getFluidState(player.blockPosition()).isSource();
        // arrival radius: tight in flowing water, loose in still water and on ice
        double reach =
                flowing    ? 0.35 :
                inWaterNow ? 1.4  :
                onIce      ? 2.0  :
                WAYPOINT_REACH;

        boolean arrived = distXZ < reach && distY < yTolerance;
        // Example: a JUMP node at Y 65 with the bot at 64.5 passes the Y tolerance (0.5 < 1.1) but
        // fails this test, since 64.5 < 64.9.
        if (isJumpNode) arrived = arrived && pos.y >= waypoint.getY() - 0.1;
        if (isFallNode) arrived = arrived && pos.y <= waypoint.getY() + 0.6;
        if (arrived) {
            // At most one node per tick. For the rest of this tick lookTarget and curMove refer to
            // the new node, while waypoint, isJumpNode and reach still refer to the node just
            // reached.
            if (++index >= path.size()) { finish(); return; }
        }

        BlockPos lookTarget = index < path.size() ? path.get(index).pos : waypoint;
        PathNode.MoveType curMove = (index < path.size())
                ? path.get(index).moveType : PathNode.MoveType.WALK;

        // Aims the eye at the centre of the support face where the next bridge block goes. Yaw is
        // atan2(-dx, dz) as in lookAt, and pitch is positive when looking down.
        if (curMove == PathNode.MoveType.BRIDGE) {
            Direction bdir = bridgeDir(waypoint);
            BlockPos floorBehind = waypoint.below().relative(bdir.getOpposite());
            Vec3 faceCenter = Vec3.atCenterOf(floorBehind)
                    .add(Vec3.atLowerCornerOf(bdir.getUnitVec3i()).scale(0.5));
            Vec3 eye = player.getEyePosition();
            double ddx = faceCenter.x - eye.x;
            double ddy = faceCenter.y - eye.y;
            double ddz = faceCenter.z - eye.z;
            double ddh = Math.sqrt(ddx * ddx + ddz * ddz);
            float byaw = (float) Math.toDegrees(Math.atan2(-ddx, ddz));
            float bpitch = (float) -Math.toDegrees(Math.atan2(ddy, ddh));
            ((ServerPlayerInterface) player).getActionPack().look(byaw, bpitch);
        } else {
            lookAt(lookTarget);
        }

        // Vector from the bot to the centre of the current node, passed to AutoJump to decide on
        // hopping a step.
        Vec3 intent = index < path.size()
                ? Vec3.atCenterOf(path.get(index).pos).subtract(pos) : null;
        boolean stepUpAhead = AutoJump.wants(player, intent);
        // in water, hop one-block steps that have headroom above them
        boolean wetStepUp = player.isInWater() && isBlockedAtFoot(world)
                && isHeadClearAhead(world) && !isTallObstacleAhead(world);
        player.setJumping(stepUpAhead || wetStepUp);

        // no floor at the climb exit: stand still, sneak and place one
        if (curMove == PathNode.MoveType.CLIMB_EXIT
                && !MovementHelper.isSolid(world, waypoint.below())) {
            ap.setForward(0f);
            ap.setStrafing(0f);
            ap.setSprinting(false);
            player.setSprinting(false);
            ap.setSneaking(true);
            player.setShiftKeyDown(true);
            player.setJumping(false);
            if (++placeStepTick > 30) {
                placeStepTick = 0;
                fail();
                return;
            }
            if (placeAt(world, waypoint.below())) placed.add(waypoint.below());
            return;
        }

        // no floor at the water ledge: back off from it, then place one
        if (curMove == PathNode.MoveType.WATER_LEDGE
                && !MovementHelper.isSolid(world, waypoint.below())) {
            ap.setStrafing(0f); ap.setSprinting(false); player.setSprinting(false);
            ap.setSneaking(false); player.setShiftKeyDown(false);
            player.setJumping(true);
            Vec3 cc = Vec3.atCenterOf(waypoint.below());
            double dh = Math.hypot(pos.x - cc.x, pos.z - cc.z);
            if (dh < 1.3) {
                ap.setForward(-1f);
                return;
            }
            ap.setForward(0f);
            if (++placeStepTick > 60) {
                placeStepTick = 0;
                fail();
                return;
            }
            if (placeAt(world, waypoint.below())) placed.add(waypoint.below());
            return;
        }

        // Resetting on any other move gives each placement step its own budget.
        if (curMove != PathNode.MoveType.CLIMB_EXIT
                && curMove != PathNode.MoveType.WATER_LEDGE) {
            placeStepTick = 0;
        }

        // climbing: slow forward into the ladder, jump while the waypoint is above
        if (curMove == PathNode.MoveType.CLIMB) {
            // Jump is held while the node's Y is above the floor of the bot's Y. Example: at Y
            // 64.3 with the node at 65, 65 > 64 and the bot keeps jumping.
            boolean up = waypoint.getY() > Math.floor(pos.y);
            ap.setSprinting(false); player.setSprinting(false);
            ap.setSneaking(false); player.setShiftKeyDown(false);
            ap.setStrafing(0f);
            ap.setForward(0.35f);
            player.setJumping(up);
            return;
        }

        // Runs only for moves that reach this point, so climbing, placing steps, bridging and
        // towers never toggle doors.
        tickDoors(world, waypoint);

        // Swim steering is used when the bot is fully under water or heading down into water, or
        // when in water over a swimmable column, or for a SWIM node where its eyes would be under
        // water.
        boolean intoDeepWater = curMove == PathNode.MoveType.SWIM && player.isInWater()
                && waypoint.getY() < player.blockPosition().getY()
                && MovementHelper.isWaterAt(world, waypoint);
        boolean swimMove = player.isUnderWater()
                || intoDeepWater
                || (player.isInWater() && MovementHelper.isSwimmableColumn(world, player.blockPosition()))
                || (curMove == PathNode.MoveType.SWIM && player.isInWater()
                      && MovementHelper.eyesWouldBeSubmerged(world, player.blockPosition()));

        if (swimMove) {
            Vec3 from = player.getEyePosition();
            Vec3 to = Vec3.atCenterOf(lookTarget);
            double dx2 = to.x - from.x, dy2 = to.y - from.y, dz2 = to.z - from.z;
            double dh2 = Math.sqrt(dx2 * dx2 + dz2 * dz2);
            float yaw = (float) Math.toDegrees(Math.atan2(-dx2, dz2));
            float pitch = (float) -Math.toDegrees(Math.atan2(dy2, dh2));

            LivingEntity le = player;
            ServerPlayerInterface spi = (ServerPlayerInterface) player;
            ap.setForward(1f); ap.setStrafing(0f);

            // waypoint above us and out of the water: climb out
            boolean wpInWater = MovementHelper.isWaterAt(world, lookTarget)
                    || MovementHelper.isWaterAt(world, lookTarget.below());
            // Climb out only when neither the target nor the cell below it is water and the target
            // is above the bot's block.
            boolean climbOut = !wpInWater && lookTarget.getY() > (int) Math.floor(pos.y);

            if (climbOut) {
                // Pitch is capped at 0 so the bot looks level or up while jumping out.
                spi.getActionPack().look(yaw, Math.min(pitch, 0f));
                ap.setSprinting(true); player.setSprinting(true);
                ap.setSneaking(false); player.setShiftKeyDown(false);
                le.setJumping(true);
            } else if (player.isUnderWater()) {
                // keep pitched slightly down unless the target is above us
                float p = pitch;
                // Unless the target is above, pitch is at least 8 degrees down. Example: a pitch
                // of -3 toward a level target becomes 8.
                if (lookTarget.getY() <= (int) Math.floor(pos.y) && p < 8f) p = 8f;
                spi.getActionPack().look(yaw, p);
                ap.setSprinting(true); player.setSprinting(true);
                ap.setSneaking(false); player.setShiftKeyDown(false);
                le.setJumping(false);
            } else {
                // at the surface: look down at least 30 degrees
                spi.getActionPack().look(yaw, Math.max(pitch, 30f));
                ap.setSprinting(false); player.setSprinting(false);
                boolean solidBelow = MovementHelper.isSolid(world, player.blockPosition().below());
                if (solidBelow) {
                    ap.setSneaking(false); player.setShiftKeyDown(false);
                } else {
                    // sneak to sink, releasing it for 3 of every 20 ticks
                    boolean unsneak = (world.getGameTime() % 20) < 3;
                    ap.setSneaking(!unsneak); player.setShiftKeyDown(!unsneak);
                }
                le.setJumping(false);
            }
            return;
        }

        // Normal walking: sprint is off on ice. In water, jump is held except in a swimmable
        // column; a step up ahead is hopped.
        ap.setForward(1f);
        ap.setStrafing(0f);
        ap.setSprinting(!onIce);
        player.setSprinting(!onIce);
        ap.setSneaking(false); player.setShiftKeyDown(false);
        player.setJumping(stepUpAhead || wetStepUp || player.isInWater()
                && !MovementHelper.isSwimmableColumn(world, player.blockPosition()));
        // jump only when the waypoint is above us and we are on the ground
        if (isJumpNode && waypoint.getY() > (int) pos.y && player.onGround()) player.jumpFromGround();
    }

    /**
     * Stuck ticks before looking for a fallen block (sand, gravel) in the way.
     */
    private static final int FALLEN_BLOCK_PATIENCE = 12;

    /**
     * Checks feet, head, the current node and the cell above it, in that order, and returns the
     * first falling-type block that is not passable. With index past the end the last two fall
     * back to the feet.
     */
    private BlockPos fallenBlockInTheWay(ServerLevel world) {
        BlockPos feet = player.blockPosition();
        BlockPos[] suspects = {
                feet, feet.above(),
                index < path.size() ? path.get(index).pos : feet,
                index < path.size() ? path.get(index).pos.above() : feet,
        };
        for (BlockPos p : suspects) {
            if (world.getBlockState(p).getBlock() instanceof FallingBlock
                    && !MovementHelper.isPassable(world, p))
                return p;
        }
        return null;
    }

    /**
     * Steers towards the centre of the cell with facing-relative inputs at half strength.
     * Returns true once within 0.12 blocks of the centre.
     */
    private boolean nudgeToCentre(EntityPlayerActionPack ap, Vec3 pos, BlockPos cell) {
        double dx = cell.getX() + 0.5 - pos.x;
        double dz = cell.getZ() + 0.5 - pos.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 0.12) {
            ap.setForward(0f);
            ap.setStrafing(0f);
            return true;
        }
        // project the offset onto the facing
        double yaw = Math.toRadians(player.getYRot());
        float sin = (float) Math.sin(yaw);
        float cos = (float) Math.cos(yaw);
        ap.setStrafing((float) ((cos * dx + sin * dz) / d) * 0.5f);
        ap.setForward((float) ((-sin * dx + cos * dz) / d) * 0.5f);
        return false;
    }

    /**
     * Pillar state machine. On land the bot first centres on its block, for at most 20 ticks after
     * it stands on the ground. Tick 1 clears the ceiling, records the start Y and the cell, and
     * jumps. The block is placed once the feet are more than 1.01 above the cell, and a landing
     * more than 0.5 above the start advances the node. Looking straight down makes the single USE
     * click hit the block below.
     */
    private void tickPillar(ServerLevel world, EntityPlayerActionPack ap, Vec3 pos) {
        boolean inWater = player.isInWater();
        ap.setSprinting(false); player.setSprinting(false);
        ((ServerPlayerInterface) player).getActionPack().look(player.getYRot(), 90f);

        // on land, centre on the block first (at most 20 ticks)
        if (!inWater && !pillarCentred) {
            if (!player.onGround()) {
                ap.setForward(0f);
                ap.setStrafing(0f);
                return;
            }
            BlockPos cell = MovementHelper.feetCell(world, BlockPos.containing(pos));
            // nudgeToCentre runs first, so the counter only grows on ticks that are not yet
            // centred; after 20 of them the pillar goes ahead off-centre.
            if (!nudgeToCentre(ap, pos, cell) && ++pillarCentreTick <= 20) return;
            pillarCentred = true;
            ap.setForward(0f);
            ap.setStrafing(0f);
        }
        pillarTick++;
        ap.setForward(0f);
        ap.setStrafing(0f);
        if (pillarTick == 1) {
            BlockPos aboveHead = BlockPos.containing(pos).above(2);
            if (!MovementHelper.isPassable(world, aboveHead) && MovementHelper.canBreak(world, aboveHead)) {
                startBreak(world, aboveHead);
                // Resetting to 0 makes the first pillar tick run again after the dig. tick() keeps
                // routing here because pillarActive stays true.
                pillarTick = 0;
                return;
            }
            // only launch from the ground
            if (!inWater && !player.onGround()) {
                fail();
                return;
            }
            pillarStartY = pos.y;
            pillarCell = MovementHelper.feetCell(world, BlockPos.containing(pos));
            if (!inWater) player.jumpFromGround();
        }
        if (inWater) player.setJumping(true);

        // place once we have risen above the cell
        if (!pillarPlaced && pillarTick >= 2 && pillarCell != null
                && pos.y >= pillarCell.getY() + 1.01) {
            int slot = MovementHelper.takePlaceableSlot(player);
            if (slot >= 0) {
                player.getInventory().setSelectedSlot(slot);
                ap.start(EntityPlayerActionPack.ActionType.USE, EntityPlayerActionPack.Action.once());
                placed.add(pillarCell);
            }
            pillarPlaced = true;
        }

        // landed on the new block: advance to the next node
        if (pillarPlaced && player.onGround() && pos.y > pillarStartY + 0.5) {
            ap.start(EntityPlayerActionPack.ActionType.USE, null);
            if (inWater) player.setJumping(false);
            pillarActive = false; pillarTick = 0; pillarPlaced = false;
            pillarCentred = false; pillarCentreTick = 0; pillarCell = null;
            if (++index >= path.size()) { finish(); return; }
            return;
        }

        if (pillarTick > (inWater ? 80 : 30)) {
            ap.start(EntityPlayerActionPack.ActionType.USE, null);
            if (inWater) player.setJumping(false);
            pillarActive = false; pillarTick = 0; pillarPlaced = false;
            pillarCentred = false; pillarCentreTick = 0; pillarCell = null;
            fail();
            return;
        }
    }

    /**
     * Water-tower state machine, finished once the bot stands on the ground out of water. Without
     * footing it swims toward the top of a base block. With footing it jumps until the feet are
     * more than 1.01 above the current cell, places a block below with one USE click, then sneaks
     * until it is back down within 1.2 of the cell's Y and starts the next layer. All layers share
     * a 600-tick limit.
     */
    private void tickWaterTower(ServerLevel world, EntityPlayerActionPack ap, Vec3 pos) {
        towerTick++;
        LivingEntity le = player;
        ServerPlayerInterface spi = (ServerPlayerInterface) player;
        ap.setStrafing(0f);

        // on dry ground: the tower is done
        if (player.onGround() && !player.isInWater()) {
            ap.start(EntityPlayerActionPack.ActionType.USE, null);
            le.setJumping(false);
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            towerActive = false; towerTick = 0; towerPlaced = false; towerCell = null; towerBase = null;
            if (++index >= path.size()) { finish(); return; }
            return;
        }

        // Footing means the block below the cell holding the bot's position is not passable.
        boolean footing = !MovementHelper.isPassable(world, BlockPos.containing(pos).below());
        // The base is searched once and then kept while swimming; it is cleared when footing is
        // found, so losing footing later searches again.
        if (towerBase == null && !footing) towerBase = findBuildBase(world);
        if (!footing) {
            // no footing: swim towards the base to build on
            if (towerBase == null) { fail(); return; }
            Vec3 aim = Vec3.atCenterOf(towerBase.above());
            double dx = aim.x - pos.x, dy = aim.y - pos.y, dz = aim.z - pos.z;
            double dh = Math.sqrt(dx * dx + dz * dz);
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.max(dh, 0.001)));
            spi.getActionPack().look(yaw, pitch);
            ap.setForward(1f); ap.setSprinting(true); player.setSprinting(true);
            ap.setSneaking(false); player.setShiftKeyDown(false);
            le.setJumping(false);
            return;
        }
        ap.setForward(0f); ap.setSprinting(false); player.setSprinting(false);
        towerBase = null;

        // Chosen once per layer from the feet position at that moment.
        if (towerCell == null) {
            towerCell = MovementHelper.feetCell(world, BlockPos.containing(pos));
            towerPlaced = false;
        }
        if (!towerPlaced) {
            ap.setSneaking(false); player.setShiftKeyDown(false);
            // look straight down at the block under our feet
            spi.getActionPack().look(player.getYRot(), 90f);
            le.setJumping(true);
            if (pos.y >= towerCell.getY() + 1.01) {
                int slot = MovementHelper.takePlaceableSlot(player);
                if (slot < 0) { fail(); return; }
                player.getInventory().setSelectedSlot(slot);
                ap.start(EntityPlayerActionPack.ActionType.USE, EntityPlayerActionPack.Action.once());
                placed.add(towerCell);
                towerPlaced = true;
            }
        } else {
            le.setJumping(false);
            ap.setSneaking(true); player.setShiftKeyDown(true); // Hold to land on the block instead of off it.
            if (footing && pos.y <= towerCell.getY() + 1.2) {
                ap.setSneaking(false); player.setShiftKeyDown(false);
                // Clearing the cell makes the next tick pick a new cell from the raised feet
                // position.
                towerCell = null;
            }
        }

        if (towerTick > 600) {
            ap.start(EntityPlayerActionPack.ActionType.USE, null);
            le.setJumping(false);
            towerActive = false; towerTick = 0; towerPlaced = false; towerCell = null; towerBase = null;
            fail();
        }
    }

    /** Nearest solid block below (up to 40), else a standable block in rings up to 8 around us. */
    private BlockPos findBuildBase(ServerLevel world) {
        BlockPos feet = player.blockPosition();
        for (int d = 1; d <= 40; d++) {
            BlockPos c = feet.below(d);
            if (!MovementHelper.isPassable(world, c)) return c;
        }
        for (int r = 1; r <= 8; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = 2; dy >= -12; dy--) {
                        BlockPos c = feet.offset(dx, dy, dz);
                        if (!MovementHelper.isPassable(world, c) && MovementHelper.isPassable(world, c.above()))
                            return c;
                    }
                }
        return null;
    }

    /**
     * After a toggle, door checks are skipped for the next 4 ticks so the door state can settle.
     */
    private int doorCooldown = 0;
    // toggle each door at most twice
    private final Map<BlockPos, Integer> doorToggles = new HashMap<>();

    /**
     * Checks six cells in order: feet, head, the step ahead and its upper cell, then the node and
     * its upper cell. It right-clicks the first one that needsToggleToPass reports, on its top
     * face with the held item, one door per call.
     */
    private void tickDoors(ServerLevel world, BlockPos waypoint) {
        if (doorCooldown > 0) { doorCooldown--; return; }
        BlockPos foot = player.blockPosition();
        // Signs toward the node, so the step ahead can be diagonal. Example: a node 3 east and 1
        // north gives dx 1 and dz -1.
        int dx = Integer.signum(waypoint.getX() - foot.getX());
        int dz = Integer.signum(waypoint.getZ() - foot.getZ());
        BlockPos ahead = foot.offset(dx, 0, dz);
        for (BlockPos c : new BlockPos[]{foot, foot.above(), ahead, ahead.above(), waypoint, waypoint.above()}) {
            if (MovementHelper.needsToggleToPass(world, c, dx, dz) && doorToggles.merge(c.immutable(), 1, Integer::sum) <= 2) {
                ServerPlayer sp = player;
                sp.setShiftKeyDown(false); // sneaking would skip the door interaction
                sp.gameMode.useItemOn(sp, world, player.getInventory().getItem(player.getInventory().getSelectedSlot()),
                        InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(c), Direction.UP, c, false));
                doorCooldown = 4;
                return;
            }
        }
    }

    /** Places a block at target against the first solid neighbour; false if none or nothing to place. */
    private boolean placeAt(ServerLevel world, BlockPos target) {
        int slot = MovementHelper.takePlaceableSlot(player);
        if (slot < 0) return false;
        player.getInventory().setSelectedSlot(slot);
        for (Direction d : Direction.values()) {
            BlockPos support = target.relative(d);
            BlockState st = world.getBlockState(support);
            if (st.getCollisionShape(world, support).isEmpty() || st.canBeReplaced()) continue;
            Direction face = d.getOpposite();
            Vec3 hit = Vec3.atCenterOf(support).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
            player.gameMode.useItemOn(player, world,
                    player.getInventory().getItem(slot), InteractionHand.MAIN_HAND,
                    new BlockHitResult(hit, face, support, false));
            return true;
        }
        return false;
    }

    /**
     * Sets breakPos so the next tick's dig branch does the work; it fails the path instead if the
     * block cannot be seen. A tool is selected for the block before digging begins.
     */
    private void startBreak(ServerLevel world, BlockPos pos) {
        BotUtils.digAudit(player, pos, "PathExecutor "
                + (index < path.size() ? path.get(index).moveType : "?") + " node " + index + "/" + path.size());
        // only dig blocks we can see
        if (!BotUtils.canSeeBlock(player, pos)) { fail(); return; }
        breakPos = pos;
        breakTick = 0;
        breakStarted = false;
        BotUtils.selectBestMiningTool(player, world.getBlockState(pos));

        BlockState state = world.getBlockState(pos);
        float hard = state.getDestroySpeed(world, pos);
        float speed = BotUtils.bestMiningSpeed(player, state);
        breakTarget = hard <= 0f ? 1 : Math.max(1, (int) Math.ceil(hard * 30f / speed));
    }

    /**
     * Yaw is atan2(-dx, dz) in degrees, so a target due east (dx 1, dz 0) gives -90, and pitch is
     * negative when the target is above the eyes.
     */
    private void lookAt(BlockPos target) {
        Vec3 from = player.getEyePosition();
        Vec3 to = Vec3.atCenterOf(target);
        double dx = to.x - from.x; double dy = to.y - from.y; double dz = to.z - from.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        ((ServerPlayerInterface) player).getActionPack().look(
                (float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) -Math.toDegrees(Math.atan2(dy, dh))
        );
    }

    /**
     * The facing is rounded to a one-block step from (-sin yaw, cos yaw). Example: yaw 90 gives
     * (-1, 0), the west cell, and yaw 45 gives the diagonal (-1, 1).
     */
    private boolean isBlockedAtFoot(ServerLevel world) {
        float yaw = player.getYRot();
        double rad = Math.toRadians(yaw);
        int dx = (int) Math.round(-Math.sin(rad));
        int dz = (int) Math.round(Math.cos(rad));
        if (dx == 0 && dz == 0) return false;
        BlockPos foot = MovementHelper.feetCell(world, player.blockPosition()).offset(dx, 0, dz);
        return !MovementHelper.isPassable(world, foot);
    }

    /**
     * Same rounded facing step, tested with isTallObstacle at foot level.
     */
    private boolean isTallObstacleAhead(ServerLevel world) {
        float yaw = player.getYRot();
        double rad = Math.toRadians(yaw);
        int dx = (int) Math.round(-Math.sin(rad));
        int dz = (int) Math.round(Math.cos(rad));
        if (dx == 0 && dz == 0) return false;
        BlockPos foot = MovementHelper.feetCell(world, player.blockPosition()).offset(dx, 0, dz);
        return MovementHelper.isTallObstacle(world, foot);
    }

    /**
     * Same rounded facing step, but tests the cell one above foot level for passability.
     */
    private boolean isHeadClearAhead(ServerLevel world) {
        float yaw = player.getYRot();
        double rad = Math.toRadians(yaw);
        int dx = (int) Math.round(-Math.sin(rad));
        int dz = (int) Math.round(Math.cos(rad));
        if (dx == 0 && dz == 0) return true;
        BlockPos head = MovementHelper.feetCell(world, player.blockPosition()).offset(dx, 1, dz);
        return MovementHelper.isPassable(world, head);
    }

    /**
     * Marks the run finished so later tick() calls return at once, after releasing use and
     * stopping movement.
     */
    private void finish() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.start(EntityPlayerActionPack.ActionType.USE, null);
        ap.setForward(0); ap.setStrafing(0); ap.setSprinting(false); player.setSprinting(false);
        finished = true;
    }

    // Before giving up, try stepping off a ledge with a survivable drop.
    private void fail() {
        if (dropOffLedge()) return;
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.start(EntityPlayerActionPack.ActionType.USE, null);
        ap.setForward(0); ap.setStrafing(0); ap.setSprinting(false); player.setSprinting(false);
        failed = true;
    }

    /** Walks off a neighbouring ledge with a survivable drop; false if there is none. */
    private boolean dropOffLedge() {
        if (ledgeDropTicks > 60) return false;
        ServerLevel world = player.level();
        if (!player.onGround()) return false;

        BlockPos feet = player.blockPosition();
        Direction best = null;
        for (Direction d : new Direction[]{
                Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            BlockPos side = feet.relative(d);
            if (!MovementHelper.isPassable(world, side) || !MovementHelper.isPassable(world, side.above()))
                continue;
            // solid floor there means no ledge
            if (MovementHelper.isSolid(world, side.below())) continue;
            if (!survivableDrop(world, side)) continue;
            best = d;
            break;
        }
        if (best == null) return false;

        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setSneaking(false); player.setShiftKeyDown(false);
        ap.setSprinting(false); player.setSprinting(false);
        ap.look(best.toYRot(), 0f);
        ap.setForward(1f);
        ap.setStrafing(0f);
        ledgeDropTicks++;
        return true;
    }

    /**
     * True if the column below side reaches water first, or a floor within
     * four blocks, or any floor while a water bucket is carried.
     */
    private boolean survivableDrop(ServerLevel world, BlockPos side) {
        boolean bucket = hasWaterBucket();
        BlockPos p = side.below();
        for (int i = 0; i < 384 && p.getY() > world.getMinY(); i++, p = p.below()) {
            if (MovementHelper.isWaterAt(world, p)) return true;
            if (!MovementHelper.isPassable(world, p)) {
                return i <= 3 || bucket;
            }
        }
        return false;
    }

    /**
     * Checks slots 0 up to the size of the non-equipment list, using getItem on each index.
     */
    private boolean hasWaterBucket() {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++)
            if (inv.getItem(i).is(Items.WATER_BUCKET)) return true;
        return false;
    }

    /**
     * Returns the live path list, not a copy.
     */
    public List<PathNode> getDebugPath() {
        return path;
    }

    public boolean isFinished() {
        return finished;
    }

    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
    }

    public boolean isPillaring() {
        return pillarActive;
    }

    public boolean isBreaking() {
        return breakPos != null;
    }

    public int getBlocksBroken() {
        return blocksBroken;
    }

    public boolean isFailed() {
        return failed;
    }

    public int getPathLength() {
        return path.size();
    }

    /**
     * Last node of the path, or null when the path is empty.
     */
    public BlockPos getCurrentGoal() {
        return path.isEmpty() ? null : path.get(path.size() - 1).pos;
    }

    public boolean isBridging() {
        return bridgeActive;
    }

    /**
     * Null once index has run past the last node.
     */
    public BlockPos getFailedPos() {
        return index < path.size() ? path.get(index).pos : null;
    }

    /** Positions of the nodes from one before the current index to two after it. */
    public List<BlockPos> getFailedSegment() {
        List<BlockPos> seg = new ArrayList<>();
        // Example: index 5 of 20 gives nodes 4 to 7; index 0 gives nodes 0 to 2.
        for (int i = Math.max(0, index - 1); i < Math.min(path.size(), index + 3); i++)
            seg.add(path.get(i).pos);
        return seg;
    }

    /**
     * Picks the dominant horizontal axis from the bot's block to the node, with ties going to X.
     * Example: dx 2, dz -1 gives EAST, and a node in the bot's own column gives WEST.
     */
    private Direction bridgeDir(BlockPos waypoint) {
        BlockPos cur = player.blockPosition();
        int dx = waypoint.getX() - cur.getX();
        int dz = waypoint.getZ() - cur.getZ();
        if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? Direction.EAST : Direction.WEST;
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
