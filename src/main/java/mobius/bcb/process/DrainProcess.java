/*
 * Drains water from an axis-aligned cuboid by running a phase machine that advances one step per
 * `tick()` call until `isDone()`. It picks a water cell with a solid neighbour, walks into reach,
 * and places a dry sponge against that neighbour. It repeats until no water is left, then walks
 * to, breaks and picks up every sponge block in the region. When it runs out of dry sponges it
 * visits containers around `storagePos`: while draining it swaps wet sponges for dry ones, and at
 * the end it returns all sponges. `spot`/`support`/`face`, the shared `gotoProc` walker and the
 * `unreachable` set carry state from one phase to the next. `updatePlayer` must be called when the
 * bot entity is replaced.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Drains a water area with sponges: places dry sponges against a solid
 * neighbour inside the water, then breaks and collects the sponges again.
 * Optionally swaps wet sponges for dry ones at a storage point.
 *
 * Region-scoped: only cells inside the selected cuboid.
 */
public class DrainProcess {

    /** Allow elytra during movement. */
    public boolean allowElytra = false;

    /**
     * Reach is compared against the squared eye-to-block-centre distance, so the square root is
     * never taken.
     */
    private static final double REACH = 4.5;
    private static final double REACH_SQ = REACH * REACH;
    /**
     * Limits how many breadth-first layers `nearbyWater` expands around a candidate cell.
     */
    private static final int ABSORB_DEPTH = 6;   // BFS depth when estimating absorbed water
    /**
     * Caps the soak term of `spotScore`, so one huge pool cannot outweigh the wall bonus entirely.
     */
    private static final int ABSORB_MAX = 64;    // cap on counted water cells
    /**
     * Consecutive ticks the bot may stay on the same block position while walking before the
     * target is given up.
     */
    private static final int NAV_TIMEOUT = 200;
    /**
     * Ticks the COLLECT phase keeps chasing one dropped item before returning to RECLAIM_NAV.
     */
    private static final int PICKUP_TICKS = 40;

    /**
     * `tick()` dispatches on this value; completion is signalled through the `done` flag.
     */
    private enum Phase { SCAN, NAVIGATE, PLACE, RECLAIM_NAV, BREAK, COLLECT, STORAGE, DONE }

    private EntityPlayerMPFake player;
    /**
     * Inclusive block bounds, normalised by the constructor so each min is never above its max.
     */
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private Phase phase = Phase.SCAN;
    private boolean done = false;
    /**
     * `spot` is the water cell to fill, or the sponge block to break. `support` is the solid
     * neighbour that is clicked. `face` is the side of `support` that points back at `spot`.
     */
    private BlockPos spot, support;
    private Direction face;
    /**
     * Cells excluded from both placement and reclaiming; entries are only ever added, so a cell
     * stays excluded for the life of this process.
     */
    private final Set<BlockPos> unreachable = new HashSet<>();
    /** Quiet mode: suppress most error messages. */
    public boolean quiet = false;
    private final List<BlockPos> placedSponges = new ArrayList<>();

    /** Optional storage for swapping wet sponges for dry ones and returning sponges when done. */
    public net.minecraft.core.BlockPos storagePos = null;
    /**
     * Half-width of the cube searched around `storagePos`; 0 checks `storagePos` alone.
     */
    public int storageRadius = 0;

    private GotoProcess gotoProc = null;
    /**
     * `navTicks` counts consecutive ticks spent on one block position. `navFails` counts goto runs
     * that ended without bringing the target into reach.
     */
    private int navTicks = 0, navFails = 0;
    private BlockPos navLast = null;
    /**
     * Progress of the current break attempt; `breakStarted` gates sending START once per attempt.
     */
    private int breakTicks = 0, breakDur = 0;
    private boolean breakStarted = false;
    private int pickupTicks = 0;
    /**
     * Block position of the item currently walked to; a change of target resets `pickupTicks`.
     */
    private BlockPos pickupTarget = null;
    /**
     * Counts successful sponge placements, reported by `describe` and the completion messages.
     */
    private int drained = 0;

    /**
     * The corners may be given in any order. For example, (5,70,-3) and (1,64,2) yield min
     * (1,64,-3) and max (5,70,2).
     */
    public DrainProcess(EntityPlayerMPFake player, BlockPos c1, BlockPos c2) {
        this.player = player;
        minX = Math.min(c1.getX(), c2.getX()); maxX = Math.max(c1.getX(), c2.getX());
        minY = Math.min(c1.getY(), c2.getY()); maxY = Math.max(c1.getY(), c2.getY());
        minZ = Math.min(c1.getZ(), c2.getZ()); maxZ = Math.max(c1.getZ(), c2.getZ());
    }

    public String describe() {
        return "draining " + minX + "," + minY + "," + minZ + " to " + maxX + "," + maxY + "," + maxZ
                + " (" + drained + " sponge placements)";
    }

    public boolean isDone() { return done; }

    /**
     * Passes the new entity to both walkers so an in-progress walk keeps steering the live player.
     */
    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        if (gotoProc != null) gotoProc.updatePlayer(p);
        if (storeGoto != null) storeGoto.updatePlayer(p);
    }

    /**
     * Set only when STORAGE is entered after the area is dry. It makes STORAGE deposit dry sponges
     * as well, instead of withdrawing them, and end with a completion message.
     */
    private boolean finishing = false;

    /**
     * Besides stopping both walkers, closes any container screen still open on the bot.
     */
    public void cancel() {
        done = true;
        if (gotoProc != null) { gotoProc.cancel(); gotoProc = null; }
        if (storeGoto != null) { storeGoto.cancel(); storeGoto = null; }
        ServerPlayer sp = player;
        if (sp.containerMenu != sp.inventoryMenu) sp.closeContainer();
    }

    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        // While the bot is eating, no phase work happens that tick; the current phase resumes on a
        // later tick.
        if (BotUtils.tryEatIfHungry(player, 6)) return;

        switch (phase) {
            case SCAN -> tickScan(world);
            case NAVIGATE -> tickNavigate(world);
            case PLACE -> tickPlace(world);
            case RECLAIM_NAV -> tickReclaimNav(world);
            case BREAK -> tickBreak(world, ap);
            case COLLECT -> tickCollect(world);
            case STORAGE -> tickStorage(world);
            default -> {}
        }
    }

    // ---- SCAN: pick the best water cell to place a sponge against ---------------

    private void tickScan(ServerLevel world) {
        // With no water left the process moves to reclaiming the placed sponges.
        List<BlockPos> water = waterCells(world);
        if (water.isEmpty()) { phase = Phase.RECLAIM_NAV; return; }

        // With no dry sponge in hand, the fallbacks run in order: reclaim sponge blocks in the
        // area, then restock at storage, then stop.
        if (countItem(Items.SPONGE) <= 0) {
            // Sponge blocks still in the area: reclaim them before giving up.
            if (!spongeBlocks(world).isEmpty()) { phase = Phase.RECLAIM_NAV; return; }
            // Clearing `storeChests` forces STORAGE to rescan the containers around `storagePos`
            // on its first tick.
            if (storagePos != null) { phase = Phase.STORAGE; storeTick = 0; storeChests = null; return; }
            if (!quiet) BotUtils.broadcastError(player, "§c[Möbius Automata] §7Out of dry sponges"
                    + (countItem(Items.WET_SPONGE) > 0 ? " (carrying wet ones — set a storage to swap them)" : "")
                    + " — draining stopped.");
            done = true;
            return;
        }

        // The list is non-empty here, so the `orElse` default is never used.
        int topY = water.stream().mapToInt(BlockPos::getY).max().orElse(minY);
        Set<BlockPos> waterSet = new HashSet<>(water);
        BlockPos bot = player.blockPosition();

        // Prefer cells on the topmost water level, then any cell as a fallback.
        // Score favours cells with much connected water and many non-water
        // neighbours, with a small bias toward cells near the bot.
        BlockPos best = null; BlockPos bestSupport = null; Direction bestFace = null;
        // Starts below any score a typical candidate reaches, so the first scored cell normally
        // wins the comparison.
        double bestScore = -1;

        for (BlockPos p : water) {
            // The first pass is restricted to the topmost water layer.
            if (p.getY() != topY || unreachable.contains(p)) continue;
            Direction sup = clickableFace(world, p);
            if (sup == null) continue;
            double score = spotScore(waterSet, p, bot);
            if (score > bestScore) {
                // The click goes onto the support's side facing the water cell, hence the opposite
                // direction. For example, a floor found DOWN gives face UP.
                bestScore = score; best = p; bestSupport = p.relative(sup); bestFace = sup.getOpposite();
            }
        }

        // Still null means no top-layer cell had a solid neighbour, so `bestScore` is still -1 for
        // the second pass over all layers.
        if (best == null) {
            // Nothing usable on the top level: fall back to any water cell with a solid neighbour.
            for (BlockPos p : water) {
                if (unreachable.contains(p)) continue;
                Direction sup = clickableFace(world, p);
                if (sup == null) continue;
                double score = spotScore(waterSet, p, bot);
                if (score > bestScore) {
                    bestScore = score; best = p; bestSupport = p.relative(sup); bestFace = sup.getOpposite();
                }
            }
        }

        if (best == null) {
            if (!quiet) BotUtils.broadcastError(player, "§c[Möbius Automata] §7Water left, but nothing solid to place a sponge against (walls/floor needed) — draining stopped.");
            done = true;
            return;
        }
        // Resetting the stuck counter here keeps an earlier walk's count from timing out the new
        // target.
        spot = best; support = bestSupport; face = bestFace;
        navTicks = 0; navLast = null;
        phase = Phase.NAVIGATE;
    }

    /**
     * Adds the capped connected-water count, 12 per neighbour outside the water set (solid, air,
     * or beyond the region), and subtracts 0.4 per block of distance. Example: soak 20, three
     * walled sides, 10 blocks away gives 20 + 36 - 4 = 52.
     */
    private double spotScore(Set<BlockPos> water, BlockPos p, BlockPos bot) {
        int soak = Math.min(ABSORB_MAX, nearbyWater(water, p));
        int walled = 0;
        for (Direction d : Direction.values()) if (!water.contains(p.relative(d))) walled++;
        return soak + walled * 12 - Math.sqrt(p.distSqr(bot)) * 0.4;
    }

    /**
     * Scans every cell of the cuboid. Any water fluid state counts, flowing water and waterlogged
     * blocks included.
     */
    private List<BlockPos> waterCells(ServerLevel world) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (world.getFluidState(p).is(FluidTags.WATER)) out.add(p);
                }
        return out;
    }

    /**
     * Breadth-first count of water cells connected to `from`, excluding `from` itself. For
     * example, a cell in the middle of a long one-wide channel reaches 2 new cells per layer, so
     * six layers count 12.
     */
    private int nearbyWater(Set<BlockPos> water, BlockPos from) {
        Set<BlockPos> seen = new HashSet<>();
        List<BlockPos> frontier = new ArrayList<>();
        frontier.add(from); seen.add(from);
        int count = 0;
        // Stops after `ABSORB_DEPTH` layers, when the frontier is exhausted, or when the cap is
        // hit.
        for (int d = 0; d < ABSORB_DEPTH && !frontier.isEmpty() && count < ABSORB_MAX; d++) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos p : frontier) {
                for (Direction dir : Direction.values()) {
                    BlockPos n = p.relative(dir);
                    if (water.contains(n) && seen.add(n)) {
                        count++;
                        // This break leaves only the direction loop; the check after it leaves the
                        // frontier loop, and the loop condition ends the search.
                        if (count >= ABSORB_MAX) break;
                        next.add(n);
                    }
                }
                if (count >= ABSORB_MAX) break;
            }
            frontier = next;
        }
        return count;
    }

    /** The first solid neighbour to right-click against, or null if there is none. */
    private Direction clickableFace(ServerLevel world, BlockPos waterPos) {
        for (Direction d : Direction.values()) {
            BlockPos n = waterPos.relative(d);
            if (MovementHelper.isSolid(world, n)) return d;
        }
        return null;
    }

    // ---- NAVIGATE: walk into reaching distance of the click spot ---------------

    private void tickNavigate(ServerLevel world) {
        // Another sponge may already have soaked this cell; if so, a fresh scan chooses a new one.
        if (!world.getFluidState(spot).is(FluidTags.WATER)) { phase = Phase.SCAN; return; }
        // Reach is measured to the support block because that is what gets clicked.
        if (inReach(support)) {
            if (gotoProc != null) { gotoProc.cancel(); gotoProc = null; }
            navFails = 0;
            phase = Phase.PLACE;
            return;
        }
        // The walk targets the water cell itself, with a tolerance of 2 blocks.
        if (gotoProc == null) gotoProc = new GotoProcess(player, spot, 2);
        gotoProc.tick();

        BlockPos now = player.blockPosition();
        // Counts only ticks in which the bot's block position stays the same; any movement
        // restarts the count.
        if (now.equals(navLast)) navTicks++; else { navTicks = 0; navLast = now; }
        if (gotoProc.isDone()) {
            gotoProc.cancel(); gotoProc = null;
            // Goto finished without getting in reach: retry a few times, then blacklist the cell.
            if (++navFails >= 3) { unreachable.add(spot); navFails = 0; phase = Phase.SCAN; return; }
        }
        // After 200 motionless ticks the cell is blacklisted even if the walker still reports
        // progress.
        if (navTicks > NAV_TIMEOUT) {
            unreachable.add(spot);
            if (gotoProc != null) { gotoProc.cancel(); gotoProc = null; }
            navTicks = 0; navFails = 0;
            phase = Phase.SCAN;
        }
    }

    // ---- PLACE: right-click against the support with a dry sponge --------------

    private void tickPlace(ServerLevel world) {
        // Returning to SCAN lets its out-of-sponges branch decide between reclaiming, restocking
        // and stopping.
        if (!selectSponge()) { phase = Phase.SCAN; return; }
        // Keeps the bot's head above water so it does not sink out of reach while aiming.
        treadWater();
        ServerPlayer sp = player;
        // The hit point is the centre of the clicked face. For example, support (10,63,5) with
        // face UP gives (10.5, 64.0, 5.5).
        Vec3 hit = Vec3.atCenterOf(support).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        faceVec(hit);
        // Uses the item directly through the server game mode, so the result is known on this same
        // tick by reading the block back.
        sp.gameMode.useItemOn(sp, world, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, support, false));

        // Did it work? The water cell now holds a sponge (wet if it absorbed, dry otherwise).
        BlockState placed = world.getBlockState(spot);
        // Either kind of sponge proves the placement: it is wet if it absorbed water and dry
        // otherwise.
        if (placed.is(Blocks.WET_SPONGE) || placed.is(Blocks.SPONGE)) {
            drained++;
            placedSponges.add(spot);
            phase = Phase.SCAN;
        } else {
            // Lost/misfired — blacklist this cell so we don't spin on it.
            unreachable.add(spot);
            // A failed cell is blacklisted so SCAN cannot select the same failing cell every tick.
            phase = Phase.SCAN;
        }
    }

    /** Select a dry sponge into the main hand. */
    private boolean selectSponge() {
        // Hotbar slots 0–8 are only selected. A sponge found deeper in the inventory swaps places
        // with whatever is in the selected slot.
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.SPONGE)) { inv.setSelectedSlot(i); return true; }
        }
        for (int i = 9; i < inv.getNonEquipmentItems().size(); i++) {
            if (inv.getItem(i).is(Items.SPONGE)) {
                int sel = inv.getSelectedSlot();
                ItemStack tmp = inv.getItem(sel).copy();
                inv.setItem(sel, inv.getItem(i).copy());
                inv.setItem(i, tmp);
                return true;
            }
        }
        return false;
    }

    // ---- RECLAIM: walk to a sponge in the area, then break it -------------------

    private void tickReclaimNav(ServerLevel world) {
        // Sponges still standing in the area are always reclaimed before anything else.
        List<BlockPos> spongesInArea = spongeBlocks(world);
        if (spongesInArea.isEmpty()) {
            // Pick up loose sponge items first, so none are left lying around.
            if (looseSpongeItems(world) > 0) { pickupTicks = 0; phase = Phase.COLLECT; return; }
            // No water left: return sponges to storage if one is set, otherwise report done.
            if (waterCells(world).isEmpty()) {
                // Storage is visited at the end only when some sponge, dry or wet, is still
                // carried.
                if (storagePos != null && (countItem(Items.SPONGE) > 0 || countItem(Items.WET_SPONGE) > 0)) {
                    finishing = true; phase = Phase.STORAGE; storeTick = 0; storeChests = null; return;
                }
                BotUtils.broadcast(player, "§c[Möbius Automata] §7Drained — area is dry ("
                        + drained + " sponge placement" + (drained == 1 ? "" : "s") + ").");
                done = true; return;
            }
            // No sponge blocks left but water remains.
            if (countItem(Items.SPONGE) > 0) { phase = Phase.SCAN; return; }
            if (storagePos != null) { phase = Phase.STORAGE; storeTick = 0; storeChests = null; return; }
            if (!quiet) BotUtils.broadcastError(player, "§c[Möbius Automata] §7Out of dry sponges — draining stopped (carrying " + countItem(Items.WET_SPONGE) + " wet; set a storage to swap them).");
            done = true;
            return;
        }
        // Nearest sponge.
        BlockPos bot = player.blockPosition();
        // Picks the sponge block closest to the bot by squared distance.
        spot = spongesInArea.stream().min(Comparator.comparingDouble(p -> p.distSqr(bot))).orElse(null);
        if (spot == null) { phase = Phase.SCAN; return; }
        if (inReach(spot)) {
            if (gotoProc != null) { gotoProc.cancel(); gotoProc = null; }
            navFails = 0;
            // The break state is reset here so every sponge starts with a fresh START action.
            breakTicks = 0; breakStarted = false; breakDur = calcBreakTicks(world, spot);
            phase = Phase.BREAK;
            return;
        }
        // Beside or on top of the sponge, where it is in sight: from two blocks off, the ground hides it.
        if (gotoProc == null) gotoProc = new GotoProcess(player, spot.above(), 1);
        gotoProc.tick();
        BlockPos now = player.blockPosition();
        if (now.equals(navLast)) navTicks++; else { navTicks = 0; navLast = now; }
        if (gotoProc.isDone()) {
            gotoProc.cancel(); gotoProc = null;
            // A few retries, then give up on this sponge only.
            if (++navFails >= 3) { placedSponges.remove(spot); unreachable.add(spot); navFails = 0; }
        }
        if (navTicks > NAV_TIMEOUT) {
            placedSponges.remove(spot); unreachable.add(spot);
            if (gotoProc != null) { gotoProc.cancel(); gotoProc = null; }
            navTicks = 0; navFails = 0;
        }
    }

    /**
     * Collects any sponge block, dry or wet, in the cuboid except blacklisted cells, whoever
     * placed it.
     */
    private List<BlockPos> spongeBlocks(ServerLevel world) {
        List<BlockPos> out = new ArrayList<>();
        // Any sponge in the area, whether ours or previously abandoned — all reclaimable.
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (unreachable.contains(p)) continue;
                    BlockState s = world.getBlockState(p);
                    if (s.is(Blocks.SPONGE) || s.is(Blocks.WET_SPONGE)) out.add(p);
                }
        return out;
    }

    /** Loose sponge items in/near the area (break-drops, split stacks). */
    private int looseSpongeItems(ServerLevel world) {
        // The max bounds are inclusive block coordinates, so +5 reaches 4 blocks past their far
        // faces. For example, maxX 10 gives 15, four blocks beyond the face at 11.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                minX - 4, minY - 4, minZ - 4, maxX + 5, maxY + 5, maxZ + 5);
        return world.getEntities(net.minecraft.world.entity.EntityTypes.ITEM, box,
                e -> !e.hasPickUpDelay() && (e.getItem().is(Items.WET_SPONGE) || e.getItem().is(Items.SPONGE))).size();
    }

    // ---- BREAK: mine the sponge --------------------------------------------------

    private void tickBreak(ServerLevel world, EntityPlayerActionPack ap) {
        // Once the block is gone the sponge has dropped as an item, so COLLECT takes over.
        BlockState st = world.getBlockState(spot);
        if (!st.is(Blocks.WET_SPONGE) && !st.is(Blocks.SPONGE)) { placedSponges.remove(spot); pickupTicks = 0; phase = Phase.COLLECT; return; }
        // Clears walking input so the bot does not drift off the block while mining.
        ap.setForward(0); ap.setSprinting(false); // stand still while treading water
        treadWater();
        faceVec(Vec3.atCenterOf(spot));
        ServerPlayer sp = player;
        if (!breakStarted) {
            BotUtils.selectBestMiningTool(player, st);
            sp.gameMode.handleBlockBreakAction(spot, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP, 384, 0);
            breakStarted = true;
        }
        breakTicks++;
        // Swing the arm once every 6 ticks.
        if (breakTicks % 6 == 1) player.swing(InteractionHand.MAIN_HAND);
        // Periodically send STOP so the break completes.
        if (breakTicks == 2 || breakTicks % 40 == 0)
            sp.gameMode.handleBlockBreakAction(spot, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, Direction.UP, 384, breakTicks);
        // After 1200 ticks without result the attempt resets, and the next tick sends START again.
        if (breakTicks > 1200) { breakStarted = false; breakTicks = 0; }
    }

    /**
     * Divides hardness × 30 by the mining speed and rounds up. For example, hardness 0.6 with
     * speed 1.0 gives ceil(18) = 18 ticks.
     */
    private int calcBreakTicks(ServerLevel world, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = world.getBlockState(pos);
        float hard = state.getDestroySpeed(world, pos);
        // A hardness of 0 (instant) or negative (unbreakable) is mapped to 1 tick.
        if (hard <= 0) return 1;
        // Uses BotUtils' mining speed so pacing matches tool selection.
        return Math.max(1, (int) Math.ceil(hard * 30f / BotUtils.bestMiningSpeed(player, state)));
    }

    // ---- COLLECT: pick up dropped sponges -----------------------------------------

    private void tickCollect(ServerLevel world) {
        Vec3 pos = player.position();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                minX - 4, minY - 4, minZ - 4, maxX + 5, maxY + 5, maxZ + 5);
        // Unlike `looseSpongeItems`, this also matches items still under pickup delay.
        List<net.minecraft.world.entity.item.ItemEntity> sponges = world.getEntities(net.minecraft.world.entity.EntityTypes.ITEM, box,
                e -> (e.getItem().is(Items.WET_SPONGE) || e.getItem().is(Items.SPONGE)));
        // Each tick spent on one target adds to `pickupTicks`; after 40 ticks, or when no sponge
        // item remains, control returns to RECLAIM_NAV.
        if (sponges.isEmpty() || ++pickupTicks > PICKUP_TICKS) {
            if (gotoProc != null) { gotoProc.cancel(); gotoProc = null; }
            phase = Phase.RECLAIM_NAV; // loop: more placed sponges, or drain is done
            return;
        }
        net.minecraft.world.entity.item.ItemEntity nearest = sponges.stream()
                .min(Comparator.comparingDouble(e -> e.position().distanceToSqr(pos))).orElse(null);
        if (nearest == null) { phase = Phase.RECLAIM_NAV; return; }
        // Within √1.5 ≈ 1.22 blocks the bot just waits for the normal proximity pickup, and the
        // timer is reset while it waits.
        if (nearest.position().distanceToSqr(pos) < 1.5) { pickupTicks = 0; return; }
        // A new walk is started when none exists, when the last walk ended, or when the nearest
        // item has moved to another block.
        if (gotoProc == null || gotoProc.isDone() || !nearest.blockPosition().equals(pickupTarget)) {
            if (gotoProc != null) gotoProc.cancel();
            // Only a new target restarts the count; a walk that ended short does not.
            if (!nearest.blockPosition().equals(pickupTarget)) pickupTicks = 0;
            pickupTarget = nearest.blockPosition();
            // Tolerance 0 walks onto the item's own block.
            gotoProc = new GotoProcess(player, pickupTarget, 0);
        }
        gotoProc.tick();
    }

    // ---- STORAGE: swap wet sponges for dry ones at nearby containers -----------

    private GotoProcess storeGoto = null;
    /**
     * `null` means the containers must be rescanned; `storeIdx` walks through the list in order.
     */
    private java.util.List<net.minecraft.core.BlockPos> storeChests = null;
    private int storeIdx = 0, storeTick = 0;

    private void tickStorage(ServerLevel world) {
        // Navigate to and deposit into nearby containers around the storage point.
        storeTick++;
        if (storeChests == null) {
            storeChests = new java.util.ArrayList<>();
            int r = storageRadius;
            // Scans a cube of side 2r+1 around `storagePos`; for example, r = 2 checks 125
            // positions.
            for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
                net.minecraft.core.BlockPos p = storagePos.offset(x, y, z);
                // Matches on the block's registry path, so any path containing "chest" or
                // "shulker_box" qualifies, as does exactly "barrel".
                String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(world.getBlockState(p).getBlock()).getPath();
                if (id.contains("chest") || id.equals("barrel") || id.contains("shulker_box")) storeChests.add(p);
            }
            if (storeChests.isEmpty()) {
                BotUtils.broadcastError(player, "§c[Möbius Automata] §7No storage containers near " + storagePos.toShortString() + " — draining stopped.");
                done = true; return;
            }
            storeIdx = 0; storeTick = 0;
            // Each container is approached from its south side, within one block.
            storeGoto = new GotoProcess(player, storeChests.get(0).relative(Direction.SOUTH), 1);
            storeGoto.allowElytra = allowElytra;
            return;
        }
        // No items move until the walk to the current container has finished.
        if (storeGoto != null && !storeGoto.isDone()) { storeGoto.tick(); return; }
        storeGoto = null;
        // Every container has been visited; the outcome depends on whether this is the final
        // return or a restock.
        if (storeIdx >= storeChests.size()) {
            if (finishing) {
                BotUtils.broadcast(player, "§c[Möbius Automata] §7Drained — area is dry ("
                    + drained + " sponge placement" + (drained == 1 ? "" : "s") + ")"
                    + ((countItem(Items.WET_SPONGE) + countItem(Items.SPONGE)) > 0
                        ? ", storage full so I kept the rest." : ", sponges returned to storage."));
                done = true; return;
            }
            // Deposited all; if more dry sponges remain, resume placing.
            if (countItem(Items.SPONGE) > 0) { storeChests = null; phase = Phase.SCAN; return; }
            if (!quiet) BotUtils.broadcastError(player, "§c[Möbius Automata] §7No dry sponges in storage — draining stopped.");
            done = true; return;
        }
        net.minecraft.core.BlockPos chestPos = storeChests.get(storeIdx);
        net.minecraft.world.level.block.entity.BlockEntity be = world.getBlockEntity(chestPos);
        // Only block entities implementing `Container` are used; any other position is passed over
        // without moving items.
        if (be instanceof net.minecraft.world.Container inv) {
            depositSponges(inv, Items.WET_SPONGE);
            // Wet sponges are always deposited. Dry ones are deposited when finishing and
            // withdrawn otherwise.
            if (finishing) depositSponges(inv, Items.SPONGE); else withdrawDry(inv);
            inv.setChanged();
        }
        storeIdx++;
        if (finishing) {
            if (countItem(Items.SPONGE) == 0 && countItem(Items.WET_SPONGE) == 0) {
                BotUtils.broadcast(player, "§c[Möbius Automata] §7Drained — area is dry ("
                    + drained + " sponge placement" + (drained == 1 ? "" : "s") + "), sponges returned to storage.");
                done = true; return;
            }
        } else if (countItem(Items.SPONGE) > 0) {
            storeChests = null; phase = Phase.SCAN; return; // restocked → resume placing
        }
        // Otherwise a walk to the next container is queued; when the list is used up, the branch
        // above handles the result.
        if (storeIdx < storeChests.size()) {
            storeGoto = new GotoProcess(player, storeChests.get(storeIdx).relative(Direction.SOUTH), 1);
            storeGoto.allowElytra = allowElytra;
        }
    }

    /** Move all stacks of the given kind from the bot's inventory into a chest. */
    private void depositSponges(net.minecraft.world.Container chest, net.minecraft.world.item.Item kind) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            net.minecraft.world.item.ItemStack s = inv.getItem(i);
            if (!s.is(kind)) continue;
            for (int c = 0; c < chest.getContainerSize() && !s.isEmpty(); c++) {
                net.minecraft.world.item.ItemStack cs = chest.getItem(c);
                if (cs.isEmpty()) { chest.setItem(c, s.copy()); s = net.minecraft.world.item.ItemStack.EMPTY; }
                else if (cs.is(kind) && cs.getCount() < cs.getMaxStackSize()) {
                    int mv = Math.min(s.getCount(), cs.getMaxStackSize() - cs.getCount());
                    cs.grow(mv); s = s.getCount() - mv <= 0 ? net.minecraft.world.item.ItemStack.EMPTY : s.copyWithCount(s.getCount() - mv);
                }
            }
            // Whatever did not fit stays in the same inventory slot.
            inv.setItem(i, s.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : s);
        }
    }

    /** Take dry sponges from a chest into the bot's inventory. */
    private void withdrawDry(net.minecraft.world.Container chest) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int c = 0; c < chest.getContainerSize(); c++) {
            net.minecraft.world.item.ItemStack cs = chest.getItem(c);
            if (!cs.is(Items.SPONGE)) continue;
            net.minecraft.world.item.ItemStack take = cs.copy();
            inv.add(take);
            int moved = cs.getCount() - take.getCount();
            cs.shrink(moved);
            chest.setItem(c, cs.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : cs);
            if (take.getCount() > 0) return;
        }
    }

    /**
     * Sums counts over the non-equipment slots only, so armour and offhand stacks are never
     * counted.
     */
    private int countItem(net.minecraft.world.item.Item item) {
        int n = 0;
        var inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++)
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    /**
     * Needs both the distance check and a line of sight to the block; a block in range behind a
     * wall fails.
     */
    private boolean inReach(BlockPos p) {
        return player.getEyePosition().distanceToSqr(Vec3.atCenterOf(p)) <= REACH_SQ
                && BotUtils.canSeeBlock(player, p);
    }
    /** Hold jump while submerged to stay afloat. */
    private void treadWater() {
        // Jump is held only while the eyes are under water, and released otherwise.
        boolean submerged = player.isInWater() && player.isUnderWater();
        player.setJumping(submerged);
    }

    /**
     * Yaw follows Minecraft's convention, where 0° faces +Z; a target due +X gives atan2(-1, 0) =
     * -90°. Pitch is negated so that looking up is negative.
     */
    private void faceVec(Vec3 target) {
        Vec3 to = target.subtract(player.getEyePosition());
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
    }
}
