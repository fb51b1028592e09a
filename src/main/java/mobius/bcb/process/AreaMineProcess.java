package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import mobius.bcb.BotController;
import mobius.bcb.BotRegistry;
import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Clears every breakable block in a box, one 8x8x8 sub-box at a time. Fluids are drained with
 * sponges (via DrainProcess) when the bot carries them, otherwise patched by placing blocks.
 * Blocks are broken by calling the player's game mode directly. Blocks placed while navigating
 * are collected and broken again in a final cleanup phase.
 *
 * In coordinated mode the region comes from a shared AreaMineCoordinator job and each bot only
 * works the cells it is responsible for.
 */
public class AreaMineProcess {
    public boolean allowElytra = false;
    /**
     * All range checks compare squared distances against REACH_SQ, 4.5 squared = 20.25.
     */
    private static final double REACH = 4.5D;
    private static final double REACH_SQ = REACH * REACH;
    private static final int TOOL_MIN_DURA = 10;

    private final EntityPlayerMPFake player;
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private final AreaMineCoordinator.Job job; // null = standalone (single bot)
    private final String botName;

    private enum Phase { NEXT, BREAK, PICKUP, STORE_ITEMS, CLEANUP, DONE }

    private int toolCheck = 0;
    private Phase phase = Phase.NEXT;
    private boolean done = false;

    // Work queue. The area is carved into fixed 8x8x8 boxes; one box at a time is activated and
    // its workable cells become the current work list.
    private static final int BOX_EDGE = 8;
    private final List<int[]> boxes = new ArrayList<>();
    // Boxes skipped after repeated failed walks. They are retried once no other box has work left.
    private final List<int[]> deferredBoxes = new ArrayList<>();
    private final List<BlockPos> cells = new ArrayList<>(); // the current box's workable cells
    private boolean boxesBuilt = false;
    private GotoProcess gotoProcess = null;
    private int gotoFails = 0;       // consecutive failed walks to the current box

    private int gotoTicks = 0;       // ticks with no progress (not moving and not breaking)
    private BlockPos gotoLastPos = null;
    // Whether we have a block we could place to patch a fluid. When false, fluid cells are not
    // treated as work (workable() filters them out) and are reported by unpatchableFluidsRemain().
    private boolean canPatch = true;
    /**
     * At 20 ticks per second, 200 ticks is 10 seconds.
     */
    private static final int NAV_TIMEOUT = 200;  // ticks without progress before counting it a failure

    // Safety net for getting stuck while in NEXT or BREAK: we track both (a) ticks since the bot's
    // position last changed, and (b) ticks since any block was actually broken. Both above the
    // 80-tick limit at once = stuck.
    private int stuckTicks = 0;
    private int sinceBreak = 0;           // ticks since we last removed a block
    private BlockPos stuckLastPos = null;
    private BlockPos current = null;
    private int breakTick = 0, breakDuration = 0;
    private boolean breakStartSent = false;

    private Phase afterBreak = Phase.NEXT;  // phase to return to after a block break completes

    // Blocks placed during navigation. They are copied from each GotoProcess (see drainPlaced())
    // and, after all region work is done, walked to and broken down.
    private final Set<BlockPos> scaffolding = new HashSet<>();
    private int cleanupTO = 0;
    private BlockPos cleanupTarget = null;
    private BlockPos cleanupLastPos = null;

    // ---- Fluids: drain them with sponges when we carry some, otherwise patch them with blocks.
    public boolean useSponges = true;            // drain fluids with sponges (needs sponges)
    private DrainProcess drainSub = null;          // runs the sponge-drain pass (a cooperative sub-task)
    private final Set<BlockPos> waterSkipped = new HashSet<>(); // fluids we couldn't reach (cleared again for the final retry pass)
    private BlockPos waterTarget = null;
    private int waterFails = 0;                  // consecutive failures to reach the current fluid cell
    private boolean waterGaveUp = false;         // already declined fluids once (don't re-enter)
    private boolean waterRetried = false;        // we've already done one extra pass after clearing everything else
    private int drainAttempts = 0;                  // consecutive times the whole drain pass couldn't clear the region
    private static final int DRAIN_TRIES = 3;       // before we give up on draining
    // Y levels we permanently ignore because a block there, directly below the bot, has nothing
    // solid under it for VOID_DROP blocks (the void, not work).
    private final Set<Integer> voidLayers = new HashSet<>();
    private static final int VOID_DROP = 200;
    // Collect dropped items after each break. Off by default.
    public boolean pickMineItems = false;
    // When set, cells adjacent to lava are not mined (unless the bot is already on fire).
    public boolean banLavaAdjacent = false;

    // Where items get deposited when the inventory fills up. null = don't store items.
    public BlockPos storagePos = null;
    public int storageRadius = 0;

    /**
     * Counts both broken blocks and patched fluid cells.
     */
    public int cleared = 0;

    // A predicate for "is this cell my problem?". When set, cells not passing it are ignored
    // (not dug, not fluids).
    public Predicate<BlockPos> cellFilter = null;

    // Cells navigation must never break; passed to every GotoProcess we start.
    public Set<BlockPos> forbiddenBreak = Collections.emptySet();

    public AreaMineProcess(EntityPlayerMPFake player, BlockPos corner1, BlockPos corner2) { this(player, corner1, corner2, false); }

    public AreaMineProcess(EntityPlayerMPFake player, BlockPos corner1, BlockPos corner2, boolean coordinated) {
        this.player = player;
        if (coordinated) {
            this.botName = player.getName().getString();
            // The region comes from the coordinator's job so all teammates work the same area.
            this.job = AreaMineCoordinator.joinOrCreate(botName, corner1, corner2);
            this.minX = job.minX(); this.minY = job.minY(); this.minZ = job.minZ();
            this.maxX = job.maxX(); this.maxY = job.maxY(); this.maxZ = job.maxZ();
        } else {
            this.botName = null;
            this.job = null;
            // Corners may come in any order: (10,5,-3) and (2,8,4) give min (2,5,-3) and max
            // (10,8,4). Both bounds are inclusive.
            this.minX = Math.min(corner1.getX(), corner2.getX()); this.minY = Math.min(corner1.getY(), corner2.getY()); this.minZ = Math.min(corner1.getZ(), corner2.getZ());
            this.maxX = Math.max(corner1.getX(), corner2.getX()); this.maxY = Math.max(corner1.getY(), corner2.getY()); this.maxZ = Math.max(corner1.getZ(), corner2.getZ());
        }
    }

    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        if (job != null) {
            AreaMineCoordinator.update(job, botName, player.blockPosition());
            // Check tool health on a slow cadence instead of every tick (hasUsableTool walks the inventory).
            if (++toolCheck >= 20) {
                toolCheck = 0;
                if (!hasUsableTool()) {
                    BotUtils.broadcastError(player, "§c[Möbius Automata] §7Out of mining tools — handing off my area.");
                    AreaMineCoordinator.leave(job, botName);
                    done = true;
                    return;
                }
            }
        }

        // Pause to eat if low.
        if (BotUtils.tryEatIfHungry(player, 6)) return;

        // ---- Stuck detection ----
        // sinceBreak counts every tick since we last removed a block; stuckTicks counts consecutive
        // ticks where the player hasn't moved.
        sinceBreak++;
        BlockPos curPos = player.blockPosition();
        if (stuckLastPos != null && stuckLastPos.equals(curPos)) {
            stuckTicks++;
        } else {
            stuckLastPos = curPos;
            stuckTicks = 0;
        }
        // If the goto is actively breaking a block, it isn't stuck — reset the stall counter.
        if (gotoProcess != null && gotoProcess.isBreakingBlock()) stuckTicks = 0;
        // Similarly, if we're actively breaking (breakStartSent), don't count that tick as stuck.
        if (phase == Phase.BREAK && breakStartSent && current != null
                && !player.level().getBlockState(current).isAir()) {
            stuckTicks = 0;
            sinceBreak = 0;                  // we're actively mining, not stuck
        }
        // Two conditions BOTH high = genuine stuck. Ignore CLEANUP/PICKUP/STORE_ITEMS phases since
        // they have their own timeout mechanisms.
        int stuckLimit = 80;
        // Both counters must pass the limit together. A bot that stands still while breaking, or
        // that walks without breaking, is not treated as stuck.
        if (sinceBreak > stuckLimit && stuckTicks > stuckLimit
                && (phase == Phase.NEXT || phase == Phase.BREAK)) {
            ap.stopAll();
            endGoto();
            current = null;
            stuckTicks = 0;
            sinceBreak = 0;
            // Treat this like a nav failure so the defer-after-3-tries logic kicks in.
            gotoFails++;
            if (gotoFails >= 3) deferActiveBox();
            phase = Phase.NEXT;             // force re-target / next box
        }
        switch (phase) {
            case NEXT -> tickNext(world, ap);
            case BREAK -> tickBreak(world, ap);
            case PICKUP -> tickPickup(world, ap);
            case STORE_ITEMS -> tickStoreItems(world);
            case CLEANUP -> tickCleanup(world, ap);
            default -> {}
        }
    }

    /** Picks the next thing to do: handle fluids first, then break the nearest visible workable
     *  cell in reach (from the active box or anywhere nearby in the region), otherwise walk toward
     *  the nearest cell of the active box. When no box has work left, moves on to CLEANUP. */
    private void tickNext(ServerLevel world, EntityPlayerActionPack ap) {
        if (!boxesBuilt) {
            buildBoxes();
            boxesBuilt = true;
        }
        if (tickWater(world)) return;
        // Recheck each pass: the inventory can change mid-run.
        canPatch = hasPlaceableBlock();
        // Drop cells that no longer need work.
        cells.removeIf(cell -> !workable(world, cell));
        // This loop always ends. A box returned by takeNextBoxWithWork holds at least one cell
        // that passes workable(), and activateBox applies the same test in the same tick, so cells
        // is non-empty afterwards. Every other path returns.
        while (cells.isEmpty()) {
            int[] next = takeNextBoxWithWork(world);
            // Out of boxes: try the ones we deferred before.
            if (next == null && !deferredBoxes.isEmpty()) { boxes.addAll(deferredBoxes); deferredBoxes.clear(); next = takeNextBoxWithWork(world); }
            if (next == null) {
                // Falling blocks inside the area are about to become work: wait for them to land.
                if (hasFallingBlocksInside(world)) return;
                // Nothing left to clear. Before finishing, rebuild and rescan the boxes in case the
                // world changed since they were built.
                buildBoxes();
                next = takeNextBoxWithWork(world);
                if (next == null) {
                    // We gave up on fluids earlier: do one extra water pass now that everything
                    // else is mined out.
                    if (waterGaveUp && !waterRetried && nearestFluid(world, false) != null) {
                        waterRetried = true; waterGaveUp = false; waterSkipped.clear();
                        waterFails = 0; waterTarget = null; drainAttempts = 0;
                        // Returning lets the next tick re-enter tickWater with skips and counters
                        // cleared. waterRetried limits this to a single extra pass.
                        return;
                    }
                    if (waterRetried && nearestFluid(world, false) != null) {
                        BotUtils.broadcastError(player, "§c[Möbius Automata] §7Water keeps flowing back in — area mined out but not dry. Stopping (wall it off, or give me sponges).");
                        phase = Phase.CLEANUP; return;
                    }
                    // Done — but if we left fluids behind because we had no blocks to patch them, say so.
                    if (unpatchableFluidsRemain(world)) BotUtils.broadcastError(player, "§c[Möbius Automata] §7Fluids remain but I have no blocks to patch them — finishing.");
                    phase = Phase.CLEANUP; return;
                }
            }
            activateBox(next);
        }
        // A fluid cell within reach is patched before anything else is broken.
        for (BlockPos c : cells) {
            // Patching comes before breaking. A patch counts as progress for the stuck detector
            // and in cleared.
            if (isFluid(world, c) && player.getEyePosition().distanceToSqr(Vec3.atCenterOf(c)) <= REACH_SQ
                    && patchFluid(world, c)) { sinceBreak = 0; cleared++; return; }
        }
        Vec3 eye = player.getEyePosition();
        BlockPos bp = player.blockPosition();
        // Nearest visible non-fluid cell of the active box within reach. (Ties go to the first found.)
        BlockPos next = null;
        double best = Double.MAX_VALUE;
        for (BlockPos c : cells) {
            if (isFluid(world, c)) continue;
            double d = eye.distanceToSqr(Vec3.atCenterOf(c));
            if (d > REACH_SQ || d >= best || !BotUtils.canSeeBlock(player, c)) continue;
            best = d; next = c;
        }
        // Opportunistic: any closer workable cell of the region within radius 4 of us, even outside
        // the active box.
        for (int dx = -4; dx <= 4; dx++)
            for (int dy = -4; dy <= 4; dy++)
                for (int dz = -4; dz <= 4; dz++) {
                    int x = bp.getX() + dx, y = bp.getY() + dy, z = bp.getZ() + dz;
                    if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) continue;
                    BlockPos c = new BlockPos(x, y, z);
                    double d = eye.distanceToSqr(Vec3.atCenterOf(c));
                    if (d <= REACH_SQ && d < best && !isFluid(world, c) && workable(world, c) && BotUtils.canSeeBlock(player, c)) {
                        best = d; next = c;
                    }
                }
        if (next != null) {
            if (gotoProcess != null) endGoto();
            gotoFails = 0;
            afterBreak = Phase.NEXT;
            startBreak(world, next);
            return;
        }
        // Nothing in reach: walk to the nearest remaining cell in the box.
        if (gotoProcess == null) {
            BlockPos tgt = null;
            double bd = Double.MAX_VALUE;
            // The walk target is picked by distance from the feet block, not the eyes, and ignores
            // visibility.
            for (BlockPos c : cells) { double d = c.distSqr(bp); if (d < bd) { bd = d; tgt = c; } }
            if (tgt == null) return;
            // tolerance 0: walk all the way to the cell itself.
            gotoProcess = newGoto(tgt, 0);
            gotoTicks = 0; gotoLastPos = null;
        }
        gotoProcess.tick();
        drainPlaced(gotoProcess);
        // Stall detection: count ticks where we neither move nor break.
        BlockPos nowPos = player.blockPosition();
        // Ticks in which the goto is breaking a block never count as a stall.
        if (nowPos.equals(gotoLastPos) && !gotoProcess.isBreakingBlock()) gotoTicks++; else { gotoTicks = 0; gotoLastPos = nowPos; }
        // A finished walk also counts as a failure, because the bot only walks when nothing
        // visible was in reach. Three in a row defer the box.
        if (gotoTicks > NAV_TIMEOUT || gotoProcess.isDone()) {
            endGoto();
            if (++gotoFails >= 3) deferActiveBox();
        }
    }

    /** Fluid handling. Returns true to suspend normal box-clearing this tick.
     *   • useSponges ON and sponges carried — run a DrainProcess over the region; after DRAIN_TRIES
     *     passes that leave fluid behind, give up on fluids for now.
     *   • otherwise — walk to the nearest fluid and patch it with a block, if we have one.
     *  A fluid cell that fails 3 times is skipped. */
    private boolean tickWater(ServerLevel world) {
        if (waterGaveUp) return false;
        BlockPos wet = nearestFluid(world);
        if (wet == null) {
            // Let a running drain pass finish even when no fluid is left in the box.
            if (drainSub != null) { drainSub.tick(); if (drainSub.isDone()) drainSub = null; return true; }
            waterFails = 0; waterTarget = null;
            return false;
        }
        // The fail count belongs to one fluid cell; when a different fluid becomes nearest, it
        // starts again at zero.
        if (!wet.equals(waterTarget)) { waterTarget = wet; waterFails = 0; }
        // After 3 failed tries, skip this fluid cell. If no other fluid is left, give up on fluids
        // and return to normal work.
        if (waterFails >= 3) {
            waterSkipped.add(wet);
            waterFails = 0; waterTarget = null;
            // Giving up turns tickWater off until the final retry in tickNext clears waterGaveUp.
            if (nearestFluid(world) == null) { waterGaveUp = true; endGoto(); return false; }
            return true;
        }
        if (useSponges && countSponges() > 0) {
            if (drainSub == null) {
                drainSub = new DrainProcess(player, new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
                drainSub.storagePos = storagePos;
                drainSub.storageRadius = storageRadius;
                drainSub.quiet = true;
            }
            drainSub.tick();
            if (drainSub.isDone()) {
                drainSub = null;
                // A finished drain pass doesn't mean the region is dry; count the passes that leave
                // fluid behind and give up after DRAIN_TRIES of them.
                if (nearestFluid(world, false) == null) drainAttempts = 0;
                else if (++drainAttempts >= DRAIN_TRIES) {
                    // This message is sent only on the first give-up. After the final retry,
                    // tickNext does the reporting.
                    if (!waterRetried) BotUtils.broadcastError(player, "§c[Möbius Automata] §7Can't drain this (tried 3x) — mining the area out first, then trying again.");
                    waterGaveUp = true; endGoto();
                    return false;
                }
            }
            return true; // mid-drain this tick — don't also re-target normal box work
        }
        // Out of sponges, but a drain pass is still running: let it finish.
        if (drainSub != null) { drainSub.tick(); if (drainSub.isDone()) drainSub = null; return true; }
        // No blocks to patch with: don't walk toward fluid we can't do anything about.
        if (!hasPlaceableBlock()) {
            return false;
        }
        if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(wet)) <= REACH_SQ) {
            if (patchFluid(world, wet)) { sinceBreak = 0; cleared++; endGoto(); return true; }
            // couldn't place here (no solid face in reach, or the bot stands in it) — count it so a
            // permanently-unpatchable cell is eventually skipped instead of looping forever
            waterFails++;
            return true;
        }
        if (gotoProcess == null) gotoProcess = newGoto(wet, 0);
        gotoProcess.tick();
        drainPlaced(gotoProcess);
        BlockPos nowPos = player.blockPosition();
        if (nowPos.equals(gotoLastPos) && !gotoProcess.isBreakingBlock()) gotoTicks++; else { gotoTicks = 0; gotoLastPos = nowPos; }
        // Only no-move timeouts and finished walks count as failures.
        if (gotoTicks > NAV_TIMEOUT) { waterFails++; gotoTicks = 0; endGoto(); }
        else if (gotoProcess.isDone()) { waterFails++; endGoto(); } // arrived but couldn't patch — count a fail so persistent failures give up
        return true;
    }

    private BlockPos nearestFluid(ServerLevel world) { return nearestFluid(world, true); }
    /**
     * With respectSkips false, fluids skipped after failed tries still count, and the final "not
     * dry" checks rely on that.
     */
    private BlockPos nearestFluid(ServerLevel world, boolean respectSkips) {
        BlockPos bot = player.blockPosition();
        BlockPos best = null; double bd = Double.MAX_VALUE;
        // Visits every cell of the region on each call, so cost grows with the region's volume.
        // tickWater calls it at least once per tick while it runs.
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            BlockPos p = new BlockPos(x, y, z);
            // Only fluids in cells this bot is responsible for.
            if (isFluid(world, p) && isMine(p)) {
                if (respectSkips && waterSkipped.contains(p)) continue; // already failed to reach it
                if (cellFilter != null && !cellFilter.test(p)) continue; // not our cell
                double d = p.distSqr(bot);
                if (d < bd) { bd = d; best = p; }
            }
        }
        return best;
    }
    private int countSponges() {
        int n = 0; Inventory inv = player.getInventory();
        // Sums stack sizes over the non-equipment slots only.
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) if (inv.getItem(i).is(Items.SPONGE)) n += inv.getItem(i).getCount();
        return n;
    }

    /** Carve the region into 8x8x8 boxes; tickNext pulls the nearest box that still has work. */
    private void buildBoxes() {
        boxes.clear();
        // Rebuilding also drops every deferred box, so after a rebuild all boxes get an equal
        // chance again.
        deferredBoxes.clear();
        // Box origins step by BOX_EDGE from the minimum corner, and the far edges are clipped to
        // the region. For example, minX=0 and maxX=19 give X spans 0..7, 8..15 and 16..19.
        // deferActiveBox relies on this same grid.
        for (int x = minX; x <= maxX; x += BOX_EDGE)
            for (int y = minY; y <= maxY; y += BOX_EDGE)
                for (int z = minZ; z <= maxZ; z += BOX_EDGE)
                    boxes.add(new int[]{ x, y, z,
                            Math.min(x + BOX_EDGE - 1, maxX),
                            Math.min(y + BOX_EDGE - 1, maxY),
                            Math.min(z + BOX_EDGE - 1, maxZ) });
    }

    /** Pops and returns the nearest remaining box that still holds a workable cell, discarding
     *  finished boxes along the way (returns null when the region is clear). */
    private int[] takeNextBoxWithWork(ServerLevel world) {
        BlockPos bot = player.blockPosition();
        while (!boxes.isEmpty()) {
            int bestI = -1; double bestD = Double.MAX_VALUE;
            for (int i = 0; i < boxes.size(); i++) {
                int[] b = boxes.get(i);
                // Distance is measured from the feet block to the box centre. The integer halving
                // truncates toward zero, which only shifts the ordering by at most a block for
                // negative coordinates.
                double d = bot.distSqr(new BlockPos((b[0] + b[3]) / 2, (b[1] + b[4]) / 2, (b[2] + b[5]) / 2));
                if (d < bestD) { bestD = d; bestI = i; }
            }
            // The chosen box is removed whether or not it has work, so boxes found empty stay
            // discarded until the next buildBoxes.
            int[] b = boxes.remove(bestI);
            if (boxHasWork(world, b)) return b;
        }
        return null;
    }

    private boolean boxHasWork(ServerLevel world, int[] b) {
        for (int x = b[0]; x <= b[3]; x++) for (int y = b[1]; y <= b[4]; y++) for (int z = b[2]; z <= b[5]; z++)
            if (workable(world, new BlockPos(x, y, z))) return true;
        return false;
    }

    private void activateBox(int[] b) {
        cells.clear();
        for (int x = b[0]; x <= b[3]; x++) for (int y = b[1]; y <= b[4]; y++) for (int z = b[2]; z <= b[5]; z++) {
            BlockPos p = new BlockPos(x, y, z);
            if (workable(world(), p)) cells.add(p);
        }
        gotoFails = 0;
    }

    private boolean workable(ServerLevel world, BlockPos p) {
        // Void layers are tested first, so nothing at an excluded Y is work, fluids included.
        if (voidLayers.contains(p.getY())) return false;
        if (!needsWork(world, p) || !isMine(p)) return false;
        if (!canPatch && isFluid(world, p)) return false; // a fluid we can't patch isn't work
        if (scaffolding.contains(p)) return false; // our own navigation blocks are removed in CLEANUP
        return cellFilter == null || cellFilter.test(p);
    }

    private GotoProcess newGoto(BlockPos target, int tolerance) {
        GotoProcess g = new GotoProcess(player, target, tolerance);
        g.forbiddenBreak = forbiddenBreak;
        return g;
    }

    /** Move the active box (recomputed from its first remaining cell) to the deferred list. */
    private void deferActiveBox() {
        if (!cells.isEmpty()) {
            BlockPos a = cells.get(0);
            // Rebuilds the origin of the box that holds this cell, on the same grid buildBoxes
            // uses. The cell is never below minX, so the division never sees a negative value and
            // truncation acts as floor. For example, minX=-5 and x=6 give (11/8)*8=8, so the box
            // starts at 3 and spans 3..10, clipped to maxX.
            int bx = minX + (a.getX() - minX) / BOX_EDGE * BOX_EDGE;
            int by = minY + (a.getY() - minY) / BOX_EDGE * BOX_EDGE;
            int bz = minZ + (a.getZ() - minZ) / BOX_EDGE * BOX_EDGE;
            deferredBoxes.add(new int[]{ bx, by, bz,
                    Math.min(bx + BOX_EDGE - 1, maxX),
                    Math.min(by + BOX_EDGE - 1, maxY),
                    Math.min(bz + BOX_EDGE - 1, maxZ) });
        }
        cells.clear();
        gotoFails = 0;
    }

    /** Conservative void detection: positions directly below the bot that have nothing solid for
     *  VOID_DROP blocks down. Limiting to same-column below the player avoids misfiring on ordinary
     *  caves beside us. */
    private boolean isVoidFloor(ServerLevel world, BlockPos pos) {
        BlockPos feet = player.blockPosition();
        // Only cells in the bot's own column and below its feet qualify, so a deep hole beside the
        // bot is still mined.
        if (pos.getX() != feet.getX() || pos.getZ() != feet.getZ()) return false;
        if (pos.getY() >= feet.getY()) return false;
        int bottom = world.getMinY();
        // Checks at most VOID_DROP cells under pos. Passing the world's minimum Y before that also
        // counts as void.
        for (int y = pos.getY() - 1, n = 0; n < VOID_DROP; y--, n++) {
            if (y < bottom) return true; // below the bottom of the world
            BlockPos p = new BlockPos(pos.getX(), y, pos.getZ());
            if (!world.getBlockState(p).getCollisionShape(world, p).isEmpty()) return false; // something solid below: a real drop, not void
        }
        return true; // the column is empty for VOID_DROP blocks — the floor is the void
    }

    private void startBreak(ServerLevel world, BlockPos target) {
        // Breaking the floor above the void: ignore this whole layer instead.
        if (isVoidFloor(world, target)) {
            // The layer stays excluded for the life of this process: voidLayers is never cleared,
            // and workable() rejects every cell at that Y.
            voidLayers.add(target.getY());
            cells.removeIf(c -> c.getY() == target.getY());
            current = null;
            phase = Phase.NEXT;
            return;
        }
        current = target;
        BotUtils.selectBestMiningTool(player, world.getBlockState(target));
        breakDuration = calcBreakTicks(world, target);
        breakTick = 0;
        breakStartSent = false;
        faceBlock(target);
        phase = Phase.BREAK;
    }

    private int calcBreakTicks(ServerLevel world, BlockPos pos) {
        return BotUtils.breakTicks(player, world, pos, world.getBlockState(pos));
    }

    private void tickBreak(ServerLevel world, EntityPlayerActionPack ap) {
        if (current == null) { phase = Phase.NEXT; return; }
        BlockState st = world.getBlockState(current);
        // Liquid counts as gone, so a fluid that flows into the broken cell ends the break instead
        // of being mined.
        if (!st.isAir() && !(st.getBlock() instanceof LiquidBlock)) {
            breakTick++;
            faceBlock(current);
            ap.setForward(0.0F);
            ap.setSprinting(false);
            Direction dir = closestFace(current);
            ServerPlayer sp = player;
            ServerPlayerGameMode im = sp.gameMode;
            if (!breakStartSent) {
                // START is sent once per attempt. breakStartSent stays true until the block
                // disappears or the 1200-tick restart clears it.
                im.handleBlockBreakAction(current, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, dir, 384, 0);
                breakStartSent = true;
            }
            // Periodically try to finish the break.
            if (breakTick == 2 || breakTick % 40 == 0) {
                im.handleBlockBreakAction(current, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, dir, 384, breakTick);
            }
            // Taking far too long: restart the break from scratch.
            if (breakTick > 1200) {
                breakStartSent = false;
                breakTick = 0;
            }
            return;
        }
        // Block is gone.
        current = null;
        sinceBreak = 0;
        cleared++;
        gotoFails = 0;
        // During cleanup, a finished break goes straight back to CLEANUP and skips pickup and
        // storage.
        if (afterBreak == Phase.CLEANUP) { phase = Phase.CLEANUP; return; }
        // With a full inventory and no storagePos, PICKUP runs until PICKUP_WAIT expires.
        if (pickMineItems && storagePos != null && isInventoryFull()) {
            phase = Phase.STORE_ITEMS;
            storeTick = 0;
            storeChests = null;
        } else if (pickMineItems) {
            phase = Phase.PICKUP;
            pickupTicks = 0;
            pickupGoto = null;
        } else {
            phase = Phase.NEXT;
        }
    }

    private void faceBlock(BlockPos target) {
        Vec3 from = player.getEyePosition();
        Vec3 to = Vec3.atCenterOf(target);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +Z and 90 faces -X. A target due east (dx=1, dz=0) gives atan2(-1, 0) = -90
        // degrees. Pitch is negated because looking up is negative.
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    /** The face of {@code target} pointing most directly toward the bot's eyes. */
    private Direction closestFace(BlockPos target) {
        Vec3 e = player.getEyePosition();
        Vec3 c = Vec3.atCenterOf(target);
        double dx = e.x - c.x, dy = e.y - c.y, dz = e.z - c.z;
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        // Ties go to UP/DOWN first, then EAST/WEST, so a target at an exact diagonal is hit on its
        // vertical face.
        if (ay >= ax && ay >= az) return dy > 0.0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return dx > 0.0 ? Direction.EAST : Direction.WEST;
        return dz > 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    // === Phase.CLEANUP: walk to and break every scaffolding block placed during navigation ===
    private void tickCleanup(ServerLevel world, EntityPlayerActionPack ap) {
        // Scaffolding that is already gone is dropped first, so an emptied set ends the job.
        // A cell that fluid flowed into counts as gone too: breaking never removes a fluid.
        scaffolding.removeIf(b -> world.getBlockState(b).isAir() || isFluid(world, b));
        if (scaffolding.isEmpty()) {
            finishJob(job != null ? "§c[Möbius Automata] §7Area mine complete!" : null);
            return;
        }
        BlockPos botPos = player.blockPosition();
        // The nearest block is picked by Manhattan distance from the feet block.
        BlockPos target = scaffolding.stream().min(Comparator.comparingInt(b -> manhattan(b, botPos))).orElse(null);
        if (target == null) {
            finishJob(job != null ? "§c[Möbius Automata] §7Area mine complete!" : null);
            return;
        }
        if (!target.equals(cleanupTarget)) {
            cleanupTarget = target;
            cleanupTO = 0;
            cleanupLastPos = null;
        }
        if (inReach(target)) {
            endGoto();
            cleanupTO = 0;
            afterBreak = Phase.CLEANUP;
            startBreak(world, target);
            return;
        }
        // Give up on a scaffolding block we can't get to after NAV_TIMEOUT ticks without progress.
        boolean navBusy = gotoProcess != null && gotoProcess.isBreakingBlock();
        if (botPos.equals(cleanupLastPos) && !navBusy) {
            // A block unreachable for NAV_TIMEOUT still ticks is removed from the set and left
            // standing in the world.
            if (++cleanupTO > NAV_TIMEOUT) {
                scaffolding.remove(target);
                cleanupTarget = null;
                endGoto();
                return;
            }
        } else {
            cleanupTO = 0;
            cleanupLastPos = botPos;
        }
        // A missing or finished walk is restarted toward the same target until it is in reach or
        // the timeout hits.
        if (gotoProcess == null || gotoProcess.isDone()) {
            endGoto();
            gotoProcess = newGoto(target, 0);
        }
        gotoProcess.tick();
    }

    private void finishJob(String msg) {
        if (job != null) AreaMineCoordinator.leave(job, botName);
        if (msg != null) BotUtils.broadcast(player, msg);
        done = true;
    }

    /** Seal a fluid cell by placing a block against a solid neighbour's face within reach. */
    private boolean patchFluid(ServerLevel world, BlockPos p) {
        int slot = findPlaceableSlotAnywhere();
        if (slot < 0) return false;
        ServerPlayer sp = player;
        Vec3 eye = player.getEyePosition();
        for (Direction d : Direction.values()) {
            BlockPos n = p.relative(d);
            // Only solid neighbours offer a face to place against. A fluid with no solid neighbour
            // face within reach returns false.
            if (!MovementHelper.isSolid(world, n)) continue;
            Direction face = d.getOpposite();
            // The hit point is the centre of the neighbour's face that touches p. For a neighbour
            // above (d = UP), the face is DOWN and the point lies half a block below that
            // neighbour's centre, so the placed block lands in p.
            Vec3 hitVec = Vec3.atCenterOf(n).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
            // Reach is measured from the eyes to the face point, not to the fluid cell.
            if (eye.distanceToSqr(hitVec) > REACH_SQ) continue;

            // Select the block to place.
            player.getInventory().setSelectedSlot(slot);
            // Snap to face the placement point.
            Vec3 to = hitVec.subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
            BlockHitResult hit = new BlockHitResult(hitVec, face, n, false);
            sp.gameMode.useItemOn(sp, world, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
            // True only when the fluid is gone, as callers count the cell in cleared on this alone. A
            // refused placement (the bot itself stands in the cell) returns false.
            return !isFluid(world, p);
        }
        return false;
    }

    /** Is there any fluid of ours left in the region that we have no blocks to patch? */
    private boolean unpatchableFluidsRemain(ServerLevel world) {
        if (canPatch) return false;
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            BlockPos p = new BlockPos(x, y, z);
            if (isFluid(world, p) && needsWork(world, p) && isMine(p)
                    && (cellFilter == null || cellFilter.test(p))) return true;
        }
        return false;
    }

    private boolean hasUsableTool() {
        for (int i = 0; i < 36; i++) {
            var s = player.getInventory().getItem(i);
            // Damageable tools need more than TOOL_MIN_DURA durability left, unless durability is ignored.
            if (!s.isEmpty() && s.has(DataComponents.TOOL)
                    && (!caresDurability() || !s.isDamageableItem() || (s.getMaxDamage() - s.getDamageValue()) > TOOL_MIN_DURA)) return true;
        }
        return false;
    }

    private boolean hasPlaceableBlock() {
        var inv = player.getInventory();
        for (int i = 0; i < 36; i++) if (MovementHelper.isPlaceableStack(inv.getItem(i))) return true;
        return false;
    }

    // Delegates to the shared definition in MovementHelper.
    private int findPlaceableSlotAnywhere() { return MovementHelper.takePlaceableSlot(player); }

    private boolean hasFallingBlocksInside(ServerLevel world) {
        // The maximum side is extended by one because a block at x occupies x to x+1.
        AABB box = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        return !world.getEntitiesOfClass(FallingBlockEntity.class, box, e -> true).isEmpty();
    }

    // === Cell classification ===

    private boolean needsWork(ServerLevel world, BlockPos p) {
        BlockState st = world.getBlockState(p);
        if (st.isAir()) return false;
        // Fluids return before the lava check, so banLavaAdjacent never excludes a fluid cell.
        if (st.getBlock() instanceof LiquidBlock) return true;
        if (banLavaAdjacent && !player.isOnFire() && MovementHelper.isLavaAdjacent(world, p)) return false;
        // A negative destroy speed marks an unbreakable block, so such cells are never work.
        return st.getDestroySpeed(world, p) >= 0f;
    }

    private boolean isMine(BlockPos p) {
        return job == null || AreaMineCoordinator.isResponsible(job, botName, p);
    }

    /** True unless this bot opted out of saving tools (durability flag off). */
    private boolean caresDurability() {
        // A bot with no registered controller is treated as caring about durability.
        BotController c = BotRegistry.get(player.getName().getString());
        return c == null || c.getSettings().durability;
    }

    private boolean isFluid(ServerLevel world, BlockPos p) { return world.getBlockState(p).getBlock() instanceof LiquidBlock; }

    private boolean inReach(BlockPos p) {
        // Within reach and with a clear line of sight.
        return player.getEyePosition().distanceToSqr(Vec3.atCenterOf(p)) <= REACH_SQ && BotUtils.canSeeBlock(player, p);
    }


    private static int manhattan(BlockPos a, BlockPos b) {
        return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY()) + Math.abs(a.getZ() - b.getZ());
    }

    private ServerLevel world() { return player.level(); }

    private void endGoto() { if (gotoProcess != null) { drainPlaced(gotoProcess); gotoProcess.cancel(); gotoProcess = null; } }

    /** Copy {@code g}'s placed blocks into our scaffolding set BEFORE cancel wipes the record.
     *  Called every tick on a live goto AND before every cancel. Idempotent: scaffolding is a set. */
    private void drainPlaced(GotoProcess g) {
        if (g != null) scaffolding.addAll(g.getPlacedBlocks());
    }

    // === PICKUP phase: walk to and collect dropped items from broken blocks ===
    private GotoProcess pickupGoto = null;
    private int pickupTicks = 0;
    private int pickupTarget = -1;
    private static final int PICKUP_RADIUS = 8;
    private static final int PICKUP_WAIT   = 80; // give up after ~4 s

    private void tickPickup(ServerLevel world, EntityPlayerActionPack ap) {
        Vec3 pos = player.position();
        AABB box = new AABB(
                pos.x - PICKUP_RADIUS, pos.y - PICKUP_RADIUS, pos.z - PICKUP_RADIUS,
                pos.x + PICKUP_RADIUS, pos.y + PICKUP_RADIUS, pos.z + PICKUP_RADIUS);
        List<ItemEntity> items =
                world.getEntities(EntityTypes.ITEM, box, e -> !e.hasPickUpDelay());

        pickupTicks++;
        // pickupTicks counts from entering PICKUP, so the phase lasts at most PICKUP_WAIT ticks
        // however many items remain.
        if (items.isEmpty() || pickupTicks > PICKUP_WAIT) {
            if (pickupGoto != null) { drainPlaced(pickupGoto); pickupGoto.cancel(); pickupGoto = null; }
            pickupTicks = 0; pickupTarget = -1;
            // Leaving with a full inventory and a storagePos set goes to STORE_ITEMS.
            phase = (pickMineItems && storagePos != null && isInventoryFull()) ? Phase.STORE_ITEMS : Phase.NEXT;
            return;
        }
        ItemEntity nearest = items.stream()
                .min(Comparator.comparingDouble(e -> e.position().distanceToSqr(pos))).orElse(null);
        if (nearest == null) { phase = Phase.NEXT; return; }
        double distSq = nearest.position().distanceToSqr(pos);
        // A squared distance under 2.0 is within about 1.41 blocks of the bot's position.
        if (distSq < 2.0) {
            // Close enough to auto-collect — if goto is active it will finish the last step;
            // if not this block just waits out a few ticks for the game to do it
            if (pickupGoto != null && pickupGoto.isDone()) pickupTicks += 5;
            return;
        }
        BlockPos itemPos = nearest.blockPosition();
        // A new walk starts when the nearest item changes, when no walk exists, or when the walk
        // ended more than 2 blocks (distSq > 4) away.
        if (nearest.getId() != pickupTarget || pickupGoto == null || (pickupGoto.isDone() && distSq > 4.0)) {
            if (pickupGoto != null) { drainPlaced(pickupGoto); pickupGoto.cancel(); }
            pickupTarget = nearest.getId();
            // tolerance 0: walk onto the item's own block so it gets picked up.
            pickupGoto = newGoto(itemPos, 0);
        }
        if (pickupGoto != null && !pickupGoto.isDone()) pickupGoto.tick();
    }

    // === STORE_ITEMS phase: walk to the chests near storagePos and deposit items ===
    private GotoProcess storeGoto = null;
    private int storeTick = 0;
    private List<BlockPos> storeChests = null;
    private int storeChestIdx = 0;

    private void tickStoreItems(ServerLevel world) {
        storeTick++;
        if (storeChests == null) {
            storeChests = new ArrayList<>();
            int r = storageRadius;
            // Scans a cube of side 2r+1 around storagePos; storageRadius 0 checks only storagePos
            // itself.
            for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
                BlockPos p = storagePos.offset(x, y, z);
                String id = BuiltInRegistries.BLOCK
                        .getKey(world.getBlockState(p).getBlock()).getPath();
                // Matches on the registry path: any id containing "chest" or "shulker_box", or
                // exactly "barrel".
                if (id.contains("chest") || id.equals("barrel") || id.contains("shulker_box"))
                    storeChests.add(p);
            }
            if (storeChests.isEmpty()) { phase = Phase.NEXT; return; }
            storeChestIdx = 0;
            // Walks to the block south of the chest with tolerance 1.
            storeGoto = newGoto(storeChests.get(0).relative(Direction.SOUTH), 1);
            return;
        }
        // Walking ticks do not count: storeTick runs from the tick after arrival.
        if (storeGoto != null && !storeGoto.isDone()) { storeGoto.tick(); storeTick = 0; return; }
        drainPlaced(storeGoto); storeGoto = null; // collect its placed blocks before dropping the finished goto
        if (storeChestIdx >= storeChests.size()) {
            storeChests = null; storeTick = 0; phase = Phase.NEXT; return;
        }
        BlockPos chestPos = storeChests.get(storeChestIdx);
        ServerPlayer sp = player;
        if (storeTick == 1) {
            // Snap to face the chest, then open it (empty hand so no block gets placed).
            Vec3 eye = player.getEyePosition();
            Vec3 to = Vec3.atCenterOf(chestPos).subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(chestPos), Direction.UP, chestPos, false);
            sp.gameMode.useItemOn(sp, world, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        } else if (storeTick >= 3) {
            // Deposit, close the menu, then move on to the next chest if we are still full.
            BlockEntity be = world.getBlockEntity(chestPos);
            if (be instanceof Container inv) BotUtils.depositToChest(player, inv);
            if (player.containerMenu != null) player.closeContainer();
            storeChestIdx++;
            // Moves on to another chest only while still full. Otherwise it returns to PICKUP when
            // collecting items, or to NEXT.
            if (isInventoryFull() && storeChestIdx < storeChests.size()) {
                storeGoto = newGoto(storeChests.get(storeChestIdx).relative(Direction.SOUTH), 1);
                storeTick = 0;
            } else {
                storeChests = null; storeTick = 0;
                phase = pickMineItems ? Phase.PICKUP : Phase.NEXT;
            }
        }
    }

    private boolean isInventoryFull() {
        // Full means no empty slot among 0..35; a slot with a partial stack is not counted as
        // free.
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).isEmpty()) return false;
        return true;
    }

    /** Abort: stop navigating/draining and hand our work back to the coordinator so another bot can
     *  sweep up whatever was left. */
    public void cancel() {
        // Setting done first makes tick() return immediately from now on.
        done = true;
        if (drainSub != null) { drainSub.cancel(); drainSub = null; }
        endGoto();
        if (pickupGoto != null) { drainPlaced(pickupGoto); pickupGoto.cancel(); pickupGoto = null; }
        if (storeGoto != null)  { drainPlaced(storeGoto);  storeGoto.cancel();  storeGoto = null; }
        if (job != null) AreaMineCoordinator.leave(job, botName);
    }

    public String describe() {
        return "clearing " + minX + "," + minY + "," + minZ + " to " + maxX + "," + maxY + "," + maxZ
                + " (" + cleared + " removed" + (drainSub != null ? ", draining" : "") + ")";
    }
    public boolean isDone() { return done; }
}
