/*
 * Drives a Carpet fake player through building a litematic schematic, one step per call to tick(),
 * as a phase state machine. It first empties the schematic's bounding box: creative bots remove
 * blocks instantly, and survival bots use an AreaMineProcess. It then places blocks layer by layer
 * from the lowest Y upward, one placement per cooldown, walking with GotoProcess toward the
 * remaining targets. Blocks that cannot yet survive are deferred and retried after the last layer,
 * and a cleanup pass then removes foreign blocks. Survival bots that run dry detour through
 * NEED_MATERIALS, NAVIGATE_STORAGE and LOOT_STORAGE to pull items from containers near a storage
 * centre, then resume at NEXT_LAYER. currentGoal, gotoProcess, clearProcess, the cooldown and the
 * stuck timer are shared across phases, so many transitions clear currentGoal or cancel the
 * running path first.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mobius.bcb.BotUtils;
import mobius.bcb.LitematicReader;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 3D Building with material shopping trips.
 */
public class BuildProcess {

    /**
     * Copied onto the GotoProcess that tickNeedMaterials creates for the first container of each
     * storage trip.
     */
    public boolean allowElytra = false;

    /**
     * Half-width, on each axis, of the box around the bot's block position that findPlacement
     * considers; a target 5 blocks away on X is skipped before the reach test.
     */
    private static final int    SCAN_RADIUS   = 4;
    /**
     * Maximum eye-to-block-centre distance for placing and for creative breaking; it is compared
     * squared, so the limit is 20.25.
     */
    private static final double REACH         = 4.5;
    /**
     * After a placement the next attempt comes three ticks later (2, then 1, then 0 and place), so
     * at most one block per three ticks.
     */
    private static final int    PLACE_COOLDOWN = 2; // ticks between placements

    private final EntityPlayerMPFake player;
    private final LitematicReader.Schematic schematic;
    /**
     * World position of the schematic's relative (0,0,0), and every schematic position is added to
     * it.
     */
    private final BlockPos origin;
    /**
     * Centre of the cube searched for containers; when null, a survival bot short of materials
     * fails instead of shopping.
     */
    private final BlockPos storageCenter;
    /**
     * Half-width of that cube; radius 3 scans a 7x7x7 volume.
     */
    private final int storageRadius;

    /** Positions that belong to the schematic. */
    private final Set<BlockPos> schematicSet;

    /**
     * Distinct world Y values that hold schematic blocks; layerIndex walks this list from bottom
     * to top.
     */
    private final List<Integer> layerYs;
    /**
     * Size of the bounding box counted from origin, used by the clearing and cleanup scans.
     */
    private final int schemW, schemH, schemL;

    /**
     * CLEAR_ALL runs first, NEXT_LAYER and BUILD_LAYER alternate per layer, the storage loop
     * re-enters at NEXT_LAYER, and DEFERRED and CLEANUP follow the last layer.
     */
    private enum Phase { CLEAR_ALL, NEXT_LAYER, BUILD_LAYER, DEFERRED, NEED_MATERIALS, NAVIGATE_STORAGE, LOOT_STORAGE, RETURN_TO_BUILD, CLEANUP, DONE }
    private Phase phase = Phase.CLEAR_ALL;
    /**
     * Checked at the top of tick(); nothing in this class clears either flag, so once one is set
     * the process stops for good.
     */
    private boolean done = false;
    private boolean failed = false;
    /**
     * Index into layerYs of the layer being built; it advances only when that layer has nothing
     * left to place.
     */
    private int layerIndex = 0;
    /**
     * World Y of the layer in layerRemaining; findPlacement ignores targets at any other Y.
     */
    private int currentLayerY = Integer.MIN_VALUE;

    // Blocks still to place in the current layer; entries are removed once placed.
    private List<BlockPos> layerRemaining = new ArrayList<>();

    /**
     * Ticks left before the next placement attempt; BUILD_LAYER and DEFERRED share it.
     */
    private int placeCooldown = 0;

    // clearing
    private AreaMineProcess clearProcess = null;
    /**
     * Last value of clearProcess.cleared that was seen, so only a change in that count counts as
     * progress.
     */
    private int lastCleared = 0;

    // movement
    private GotoProcess gotoProcess = null;
    /**
     * Target of the current gotoProcess; a new path is built only when the wanted target differs
     * or the old path is done.
     */
    private BlockPos currentGoal = null;

    // anti-stuck
    private int stuckTimer = 0;
    /**
     * The bot must move more than 2 blocks horizontally from this position to reset stuckTimer.
     */
    private BlockPos stuckAnchor = null;
    /**
     * Set after a stall; navForbidden then lets paths break schematic blocks until markProgress
     * clears it.
     */
    private boolean relaxBreak = false;

    // material tracking
    private Map<Block, Integer> neededBlocks  = new LinkedHashMap<>();
    /**
     * Containers found around storageCenter in scan order (x outermost, then y, then z), and
     * visited in that order.
     */
    private List<BlockPos> storageChests     = new ArrayList<>();
    private int chestIndex = 0;
    /**
     * Ticks spent at the current container: tick 1 opens it and tick 3 takes the items.
     */
    private int storageTick = 0;

    /**
     * Every schematic block's world position goes into schematicSet, which keeps storage paths,
     * dodge spots and non-relaxed build paths off the build.
     */
    public BuildProcess(EntityPlayerMPFake player, LitematicReader.Schematic schematic,
                        BlockPos origin, BlockPos storageCenter, int storageRadius) {
        this.player        = player;
        this.schematic     = schematic;
        // Example: origin (100,64,100) with schematic offsets (-2,0,3) gives (98,64,103).
        this.origin        = origin.offset(schematic.originX, schematic.originY, schematic.originZ);
        this.storageCenter = storageCenter;
        this.storageRadius = storageRadius;
        this.schematicSet  = new HashSet<>();
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            schematicSet.add(this.origin.offset(b.pos()));
        this.schemW = schematic.widthX;
        this.schemH = schematic.heightY;
        this.schemL = schematic.lengthZ;

        // The TreeSet both removes duplicate Y values and sorts them ascending.
        Set<Integer> ys = new TreeSet<>();
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            ys.add(this.origin.getY() + b.pos().getY());
        this.layerYs = new ArrayList<>(ys);
    }

    /**
     * Does nothing once done or failed; otherwise it runs the stuck check for the phases that
     * place or break blocks, then one step of the current phase.
     */
    public void tick() {
        if (done || failed) return;
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        // Storage trips, deferred placement and the move between layers are not timed by the stuck
        // check.
        if (phase == Phase.BUILD_LAYER || phase == Phase.CLEAR_ALL || phase == Phase.CLEANUP)
            tickBuildStuck();

        switch (phase) {
            case CLEAR_ALL        -> tickClearAll(world);
            case NEXT_LAYER       -> tickNextLayer(world);
            case BUILD_LAYER      -> tickBuildLayer(world, ap);
            case DEFERRED         -> tickDeferred(world, ap);
            case NEED_MATERIALS   -> tickNeedMaterials(world);
            case NAVIGATE_STORAGE -> tickNavigateStorage(world, ap);
            case LOOT_STORAGE     -> tickLootStorage(world);
            case RETURN_TO_BUILD  -> tickReturnToBuild(world, ap);
            case CLEANUP          -> tickCleanup(world);
            default -> {}
        }
    }

    // ========== BUILD NEXT LAYER ==========

    private void tickNextLayer(ServerLevel world) {
        // With every layer processed, the build retries deferred blocks if there are any and
        // otherwise goes straight to cleanup, dropping any active path.
        if (layerIndex >= layerYs.size()) { phase = deferred.isEmpty() ? Phase.CLEANUP : Phase.DEFERRED; currentGoal = null; if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; } return; }
        currentLayerY = layerYs.get(layerIndex);

        // Rebuilds the worklist from the schematic, keeping only positions whose world block type
        // differs from the schematic's.
        layerRemaining.clear();
        for (LitematicReader.SchematicBlock b : schematic.blocks) {
            int worldY = origin.getY() + b.pos().getY();
            if (worldY != currentLayerY) continue;
            BlockPos wp = origin.offset(b.pos());
            if (!isCorrectlyPlaced(world, wp)) layerRemaining.add(wp);
        }

        // A layer that is already complete in the world takes one tick to skip.
        if (layerRemaining.isEmpty()) {
            layerIndex++;
            return; // stay in NEXT_LAYER, try the next Y on the next tick
        }

        // neededBlocks now holds, per block type, how many more items this layer needs beyond what
        // the bot carries.
        computeNeededForLayer(world);
        // soft gate: only wait when the bot carries nothing this layer needs that it can place now
        // (see carriesAnythingFor).
        if (!isCreative() && !neededBlocks.isEmpty() && storageCenter == null) {
            // A survival bot that is short and has nowhere to restock ends the whole build as
            // failed, even if it carries part of the layer.
            BotUtils.broadcastError(player, "\u00a7c[M\u00f6bius Automata] \u00a77Missing materials, no storage."); failed = true; return;
        }
        // With storage available the bot still builds while it carries something usable; only an
        // inventory with nothing it can place here starts a storage trip.
        if (!isCreative() && !neededBlocks.isEmpty() && storageCenter != null && !carriesAnythingFor(world)) {
            phase = Phase.NEED_MATERIALS; return;
        }

        phase = Phase.BUILD_LAYER;
        currentGoal = null;
    }

    // ========== BUILD CURRENT LAYER ==========

    private void tickBuildLayer(ServerLevel world, EntityPlayerActionPack ap) {
        // Positions filled since the last tick, by this bot or by anything else, leave the
        // worklist first.
        layerRemaining.removeIf(wp -> isCorrectlyPlaced(world, wp));

        // none of the remaining blocks can survive at their position yet —
        // defer them instead of waiting on this layer forever.
        if (!layerRemaining.isEmpty()
                && layerRemaining.stream().noneMatch(wp -> hasSupport(world, wp, getSchematicBlock(wp)))) {
            // The rest of the layer moves to deferred, where it is retried only after all layers
            // are done.
            deferred.addAll(layerRemaining);
            layerRemaining.clear();
        }

        // layer complete?
        if (layerRemaining.isEmpty()) {
            layerIndex++;
            phase = Phase.NEXT_LAYER;
            currentGoal = null;
            // Cancelling keeps the bot from walking on toward a target of the finished layer.
            if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
            return;
        }

        // restock only when this survival bot has run out of everything possible here.
        if (!isCreative() && !layerRemaining.isEmpty() && storageCenter != null && !carriesAnythingFor(world)) {
            // Drops the current path before the storage trip, which builds its own.
            currentGoal = null;
            if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
            phase = Phase.NEED_MATERIALS;
            return;
        }

        // ---- SINGLE placement per tick, with cooldown ----
        if (placeCooldown > 0) {
            placeCooldown--;
        } else {
            // findPlacement returns the first entry in worklist order that passes every check,
            // which is not always the nearest one.
            Placement p = findPlacement(world);
            if (p != null) {
                doPlace(world, p);
                placeCooldown = PLACE_COOLDOWN;
            }
        }

        // ---- MOVEMENT: only re-path when goal changes; head for blocks it carries material for ----
        BlockPos nearest = findNearestInList(isCreative() ? layerRemaining : layerRemaining.stream()
                .filter(wp -> countItem(getSchematicBlock(wp).getBlock()) > 0).toList());
        // Survival bots head only for targets they hold material for; when there are none, nearest
        // is null and the bot does not move this tick. A target that overlaps the bot's own box
        // makes it step aside first, since findPlacement skips such targets.
        if (nearest != null && intersectsBot(nearest)) {
            BlockPos aside = dodgeSpot(world, nearest);
            if (!aside.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal = aside;
                protectSchematicBlocksInHotbar();
                gotoProcess = new GotoProcess(player, aside, 0);
                gotoProcess.forbiddenBreak = navForbidden();
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
        } else if (nearest != null) {
            // head for the spot above the target
            BlockPos standTarget = nearest.above();
            if (!standTarget.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal = standTarget;
                protectSchematicBlocksInHotbar();
                gotoProcess = new GotoProcess(player, standTarget, 2);
                gotoProcess.forbiddenBreak = navForbidden();
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
        }
    }

    // ========== CLEAR ALL — creative instant-removes, survival mines ==========

    private List<BlockPos> creativeWrong = null;

    /**
     * Empties the schematic's bounding box before building. Creative bots remove at most one
     * in-reach block per tick from a cached list that is rescanned once it runs empty. Survival
     * bots hand the box to one AreaMineProcess and report each change in its cleared count as
     * progress.
     */
    private void tickClearAll(ServerLevel world) {
        if (isCreative()) {
            // creative: break everything in the schematic bbox not already air, instantly
            if (creativeWrong != null) creativeWrong.removeIf(wp -> world.getBlockState(wp).isAir());
            if (creativeWrong == null || creativeWrong.isEmpty()) {
                // A rescan catches blocks that appeared after the last scan; only an empty rescan
                // ends clearing.
                creativeWrong = collectNonAir(world);
                if (creativeWrong.isEmpty()) { creativeWrong = null; phase = Phase.NEXT_LAYER; currentGoal = null; return; }
            }
            var wrong = creativeWrong;
            net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
            for (BlockPos wp : wrong) {
                if (eye.distanceToSqr(Vec3.atCenterOf(wp)) <= REACH * REACH) { // 4.5 block reach
                    // destroyBlock with false drops nothing, so clearing in creative yields no
                    // items.
                    world.destroyBlock(wp, false);
                    markProgress();
                    return;
                }
            }
            // With nothing in reach, the bot walks toward the closest remaining block and reuses
            // the current path while the goal is unchanged.
            BlockPos nearest = findNearestInList(wrong);
            if (nearest != null) {
                if (!nearest.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                    currentGoal = nearest;
                    gotoProcess = new GotoProcess(player, nearest, 2);
                    gotoProcess.forbiddenBreak = navForbidden();
                }
                if (!gotoProcess.isDone()) gotoProcess.tick();
            }
            return;
        }
        if (clearProcess == null) {
            // mine the schematic bounding box only, not the ground below it
            clearProcess = new AreaMineProcess(player, origin, origin.offset(schemW - 1, schemH - 1, schemL - 1));
            lastCleared = 0;
        }
        clearProcess.tick();
        if (clearProcess.cleared != lastCleared) { lastCleared = clearProcess.cleared; markProgress(); }
        // A stall can cancel clearProcess and set it to null; the next tick then starts a fresh
        // AreaMineProcess over the same box.
        if (clearProcess.isDone()) { clearProcess = null; phase = Phase.NEXT_LAYER; currentGoal = null; }
    }

    // every non-air block inside the schematic bounding box
    private List<BlockPos> collectNonAir(ServerLevel world) {
        // Scans x, y and z from the origin corner, so a 10x5x10 box means 500 block-state reads.
        List<BlockPos> list = new ArrayList<>();
        for (int x = 0; x < schemW; x++)
            for (int y = 0; y < schemH; y++)
                for (int z = 0; z < schemL; z++) {
                    BlockPos wp = origin.offset(x, y, z);
                    if (!world.getBlockState(wp).isAir()) list.add(wp);
                }
        return list;
    }

    // ========== DEFERRED — schematic blocks that could not survive when their layer was built, retried later ==========

    private final LinkedHashSet<BlockPos> deferred = new LinkedHashSet<>();
    /**
     * Ticks since a deferred block was last placed or found placed; either event resets it.
     */
    private int deferredIdle = 0;

    /**
     * Retries deferred blocks with the same checks as findPlacement, minus the scan box and the
     * layer Y, and walks toward the nearest one in between.
     */
    private void tickDeferred(ServerLevel world, EntityPlayerActionPack ap) {
        int before = deferred.size();
        // Positions that became correct count as progress for the idle counter, even if something
        // else placed them.
        deferred.removeIf(wp -> isCorrectlyPlaced(world, wp));
        if (deferred.size() != before) deferredIdle = 0;

        if (deferred.isEmpty()) { phase = Phase.CLEANUP; currentGoal = null; return; }

        // place the first deferred block that is now supported and in reach.
        if (placeCooldown > 0) placeCooldown--;
        else {
            net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
            // Iterates in insertion order, so blocks deferred from lower layers are tried first.
            for (BlockPos wp : deferred) {
                BlockState desired = getSchematicBlock(wp);
                if (desired.isAir() || intersectsBot(wp) || !hasSupport(world, wp, desired)) continue;
                if (!isCreative() && countItem(desired.getBlock()) <= 0) continue;
                if (eye.distanceToSqr(Vec3.atCenterOf(wp)) > REACH * REACH) continue;
                BlockState cur = world.getBlockState(wp);
                if (!cur.isAir() && !cur.canBeReplaced()) continue;
                doPlace(world, new Placement(wp, desired));
                placeCooldown = PLACE_COOLDOWN;
                deferredIdle = 0;
                return;
            }
        }

        // walk toward the nearest deferred block.
        BlockPos nearest = findNearestInList(new ArrayList<>(deferred));
        if (nearest != null) {
            // Makes the same choice as tickBuildLayer between stepping aside and standing above
            // the target.
            BlockPos standTarget = intersectsBot(nearest) ? dodgeSpot(world, nearest) : nearest.above();
            if (!standTarget.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal = standTarget;
                protectSchematicBlocksInHotbar();
                gotoProcess = new GotoProcess(player, standTarget, 2);
                gotoProcess.forbiddenBreak = navForbidden();
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
        }

        // 600 ticks without progress -> treat the rest as having no support in the schematic.
        if (++deferredIdle > 600) {
            BotUtils.broadcastError(player, "\u00a7e[M\u00f6bius Automata] \u00a77" + deferred.size()
                    + " block(s) have no support in the schematic \u2014 skipped.");
            deferred.clear();
            phase = Phase.CLEANUP;
        }
    }

    // ========== PLACEMENT ==========

    private record Placement(BlockPos targetPos, BlockState state) {}

    /**
     * Picks the first worklist entry the bot can place now: still wrong, on the current layer,
     * within SCAN_RADIUS of the bot on each axis, not air, clear of the bot's box, able to
     * survive, backed by an item in survival, within reach, and replacing only air or a
     * replaceable block. Example: with the bot at (0,64,0), a target at (5,64,0) fails the X
     * check.
     */
    private Placement findPlacement(ServerLevel world) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        BlockPos center = player.blockPosition();

        for (BlockPos wp : layerRemaining) {
            if (isCorrectlyPlaced(world, wp)) continue;
            if (wp.getY() != currentLayerY) continue;
            if (Math.abs(wp.getX() - center.getX()) > SCAN_RADIUS) continue;
            if (Math.abs(wp.getZ() - center.getZ()) > SCAN_RADIUS) continue;
            if (Math.abs(wp.getY() - center.getY()) > SCAN_RADIUS) continue;

            BlockState desired = getSchematicBlock(wp);
            if (desired.isAir()) continue;
            if (intersectsBot(wp)) continue;               // bot standing in target
            if (!hasSupport(world, wp, desired)) continue; // torch-class blocks: no neighbour yet, defer
            // creative: no items. survival: need one.
            if (!isCreative() && countItem(desired.getBlock()) <= 0) continue;
            if (eye.distanceToSqr(Vec3.atCenterOf(wp)) > REACH * REACH) continue; // strict reach

            BlockState cur = world.getBlockState(wp);
            // A solid wrong block at the target makes it unplaceable, and it stays in the
            // worklist.
            if (!cur.isAir() && !cur.canBeReplaced()) continue;

            return new Placement(wp, desired);
        }
        return null;
    }

    /**
     * Turns the bot to face the target's centre, sets the block directly on the server, and takes
     * one matching item from the inventory.
     */
    private void doPlace(ServerLevel world, Placement p) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.atCenterOf(p.targetPos()).subtract(eye);
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        // Yaw 0 faces +Z, so a target straight along +X gives atan2(-1, 0) = -90 degrees; the
        // pitch is negative when the target is above the eye.
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));

        // Server-side placement via setBlock, no raytrace

        world.setBlock(p.targetPos(), p.state(), 3);
        // Flag 3 on setBlock updates neighbours and sends the change to clients. In creative an
        // item is removed only if the bot happens to carry a matching one.
        consumeOneBlock(p.state().getBlock());
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        markProgress();
    }

    // creative bots place blocks without needing items
    private boolean isCreative() {
        return player.gameMode.getGameModeForPlayer()
                == net.minecraft.world.level.GameType.CREATIVE;
    }

    // torches/flowers/etc need a neighbour to stand on.
    private boolean hasSupport(ServerLevel world, BlockPos wp, BlockState desired) {
        // Any exception from canSurvive counts as supported, so such a block is not deferred for
        // lack of support.
        try { return desired.canSurvive(world, wp); } catch (Exception ignored) { return true; }
    }

    private boolean intersectsBot(BlockPos wp) {
        // Tests the bot's hitbox against the full unit cube of the target cell.
        return player.getBoundingBox().intersects(new net.minecraft.world.phys.AABB(
                wp.getX(), wp.getY(), wp.getZ(), wp.getX() + 1, wp.getY() + 1, wp.getZ() + 1));
    }

    // A nearby free two-block-high spot outside the schematic; falls back to above the target.
    private BlockPos dodgeSpot(ServerLevel world, BlockPos from) {
        // Tries eight directions (four straight, then four diagonal) at distances 2, 3 and 4 and
        // returns the first hit. Example: from (10,64,10) the first try is (12,64,10). With no hit
        // the fallback is three blocks above the target.
        for (int r = 2; r <= 4; r++)
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1},{1,1},{-1,-1},{1,-1},{-1,1}}) {
                BlockPos c = from.offset(d[0] * r, 0, d[1] * r);
                if (schematicSet.contains(c) || schematicSet.contains(c.above())) continue;
                if (world.getBlockState(c).isAir() && world.getBlockState(c.above()).isAir())
                    return c;
            }
        return from.above(3);
    }

    /**
     * Takes one item from the first slot from 0 to 35 that holds this block; a slot emptied this
     * way is set to EMPTY.
     */
    private void consumeOneBlock(Block block) {
        var inv = player.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && Block.byItem(s.getItem()) == block) {
                s.shrink(1);
                if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    /**
     * Built on the first cleanup tick and then only shrinks; null means it has not been scanned
     * yet.
     */
    private List<BlockPos> cleanupList = null;

    private void tickCleanup(ServerLevel world) {
        if (cleanupList == null) {
            cleanupList = new ArrayList<>();
            // Collects every non-air block in the box that is not a schematic position; the box
            // spans relative y 0 to schemH + 9.
            for (int x = 0; x < schemW; x++)
                for (int y = 0; y < schemH + 10; y++)
                    for (int z = 0; z < schemL; z++) {
                        BlockPos wp = origin.offset(x, y, z);
                        if (!schematicSet.contains(wp) && !world.getBlockState(wp).isAir())
                            cleanupList.add(wp);
                    }
            // With nothing foreign found, the build finishes at once.
            if (cleanupList.isEmpty()) { BotUtils.broadcast(player, "\u00a7c[M\u00f6bius Automata] \u00a77Build complete!"); stopMovement(); done = true; return; }
        }
        cleanupList.removeIf(wp -> world.getBlockState(wp).isAir());

        if (cleanupList.isEmpty()) { BotUtils.broadcast(player, "\u00a7c[M\u00f6bius Automata] \u00a77Build complete!"); stopMovement(); done = true; return; }

        // creative: instantly remove leftover non-schematic blocks
        if (isCreative()) {
            net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
            for (BlockPos wp : cleanupList) {
                if (world.getBlockState(wp).isAir()) continue;
                // Removes one block per tick in creative, as tickClearAll does.
                if (eye.distanceToSqr(Vec3.atCenterOf(wp)) <= REACH * REACH) { world.destroyBlock(wp, false); markProgress(); return; }
            }
            BlockPos nearest = findNearestInList(cleanupList);
            if (nearest != null) {
                if (!nearest.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                    currentGoal = nearest;
                    gotoProcess = new GotoProcess(player, nearest, 2);
                    gotoProcess.forbiddenBreak = navForbidden();
                }
                if (!gotoProcess.isDone()) gotoProcess.tick();
            }
            return;
        }

        if (clearProcess == null) {
            // leftovers may sit up to 10 blocks above the schematic height (schemH + 10)
            clearProcess = new AreaMineProcess(player, origin, origin.offset(schemW - 1, schemH + 9, schemL - 1));
            Set<BlockPos> filter = new HashSet<>(cleanupList); // mine only the collected leftovers
            // cellFilter limits the miner to the collected positions, so schematic blocks inside
            // the taller box stay standing.
            clearProcess.cellFilter = filter::contains;
            clearProcess.forbiddenBreak = navForbidden();
            lastCleared = 0;
        }
        clearProcess.tick();
        if (clearProcess.cleared != lastCleared) { lastCleared = clearProcess.cleared; markProgress(); }
        if (clearProcess.isDone()) { clearProcess = null; BotUtils.broadcast(player, "\u00a7c[M\u00f6bius Automata] \u00a77Build complete!"); stopMovement(); done = true; }
    }

    // ========== SHOPPING ==========

    private void computeNeededForLayer(ServerLevel world) {
        // Counts the layer's blocks per type, then subtracts what the bot carries and drops totals
        // that are not positive. Example: needing 10 stone while carrying 4 gives 6; carrying 12
        // removes stone from the map.
        neededBlocks.clear();
        for (BlockPos wp : layerRemaining) {
            Block block = getSchematicBlock(wp).getBlock();
            if (block == Blocks.AIR) continue;
            neededBlocks.merge(block, 1, Integer::sum);
        }
        neededBlocks.replaceAll((b, total) -> Math.max(0, total - countItem(b)));
        neededBlocks.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    /** Needed blocks that were found in at least one storage container during the current trip. */
    private final Set<Block> seenInStorage = new HashSet<>();

    /**
     * Starts a storage trip: clears the blocks seen in storage, drops unneeded items, scans the
     * cube around storageCenter for containers and sets a path to the first one.
     */
    private void tickNeedMaterials(ServerLevel world) {
        seenInStorage.clear();
        dropJunk(); // make room in the inventory for materials
        storageChests.clear();
        // The side is 2 * storageRadius + 1, so radius 4 reads 9x9x9 = 729 block states.
        for (int x = -storageRadius; x <= storageRadius; x++)
            for (int y = -storageRadius; y <= storageRadius; y++)
                for (int z = -storageRadius; z <= storageRadius; z++) {
                    BlockPos p = storageCenter.offset(x, y, z);
                    if (isContainer(world, p)) storageChests.add(p);
                }
        if (storageChests.isEmpty()) { BotUtils.broadcastError(player, "\u00a7c[M\u00f6bius Automata] \u00a77No chests found."); failed = true; return; }
        chestIndex = 0;
        storageTick = 0;
        // The goal is the block south of the container.
        gotoProcess = new GotoProcess(player, storageChests.get(0).relative(net.minecraft.core.Direction.SOUTH), 1);
        gotoProcess.allowElytra = allowElytra;
        gotoProcess.forbiddenBreak = schematicSet; // don't dig through the build on the way
        phase = Phase.NAVIGATE_STORAGE;
    }

    /**
     * Once the path is done or absent, switches to looting with a fresh tick counter.
     */
    private void tickNavigateStorage(ServerLevel world, EntityPlayerActionPack ap) {
        if (gotoProcess != null && !gotoProcess.isDone()) { gotoProcess.tick(); return; }
        gotoProcess = null;
        storageTick = 0;
        phase = Phase.LOOT_STORAGE;
    }

    /**
     * Handles one container per visit. Tick 1 faces and opens it, tick 2 waits, and tick 3 moves
     * the needed items, closes the screen, and either sets a path to the next container or stays
     * here so the checks at the top decide on the next tick.
     */
    private void tickLootStorage(ServerLevel world) {
        storageTick++;

        // stop hauling the moment the bot carries the remainder — chests beyond that are optional.
        if (neededBlocks.isEmpty()) { phase = Phase.RETURN_TO_BUILD; return; }

        if (chestIndex >= storageChests.size()) {
            closeChestScreen();
            // storage exhausted but the bot carries something placeable — strictly better than
            // abandoning the layer. Build what it has, return for the rest when it's done.
            if (carriesAnythingFor(world)) { phase = Phase.RETURN_TO_BUILD; return; }
            // The failure report lists only the blocks that no visited container held.
            reportMissingMaterials();
            stopMovement();
            failed = true;
            return;
        }

        BlockPos chestPos = storageChests.get(chestIndex);
        net.minecraft.server.level.ServerPlayer sp = player;

        if (storageTick == 1) {
            net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
            net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.atCenterOf(chestPos).subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
            net.minecraft.world.phys.BlockHitResult hit =
                new net.minecraft.world.phys.BlockHitResult(Vec3.atCenterOf(chestPos), net.minecraft.core.Direction.UP, chestPos, false);
            // Opens the container as a right-click on its top face with an empty hand.
            sp.gameMode.useItemOn(sp, world, ItemStack.EMPTY, net.minecraft.world.InteractionHand.MAIN_HAND, hit);
            return;
        }

        // Tick 2 only waits.
        if (storageTick < 3) return;

        // after a short wait, take the needed items straight from the container
        net.minecraft.world.level.block.entity.BlockEntity be = world.getBlockEntity(chestPos);
        // Items are moved straight from the container's slots; the open screen plays no part in
        // the transfer.
        if (be instanceof net.minecraft.world.Container inv) {
            for (int slot = 0; slot < inv.getContainerSize(); slot++) {
                if (neededBlocks.isEmpty()) break;
                ItemStack stack = inv.getItem(slot);
                if (stack.isEmpty()) continue;
                Block b = Block.byItem(stack.getItem());
                if (b == Blocks.AIR) continue;
                Integer need = neededBlocks.get(b);
                if (need == null) continue;
                seenInStorage.add(b);
                // take at most what is still needed; whatever doesn't fit stays in the container.
                int want = Math.min(need, stack.getCount());
                ItemStack give = stack.copyWithCount(want);
                player.getInventory().add(give);
                // Inventory.add shrinks give by what it stored, so got is the amount actually
                // taken. Example: needing 20 from a stack of 64 with room for only 5 gives want 20
                // and got 5, so the slot keeps 59 and 15 are still needed.
                int got = want - give.getCount();
                if (got > 0) {
                    inv.setItem(slot, stack.copyWithCount(stack.getCount() - got));
                    int rem = need - got;
                    if (rem <= 0) neededBlocks.remove(b);
                    else neededBlocks.put(b, rem);
                }
            }
            // Marks the container as changed so the altered slots are saved.
            inv.setChanged();
        }
        if (player.containerMenu != null) player.closeContainer();

        chestIndex++;
        // With containers left and items still short, the bot paths to the next container;
        // otherwise it stays in LOOT_STORAGE for the checks at the top.
        if (chestIndex < storageChests.size() && !neededBlocks.isEmpty()) {
            gotoProcess = new GotoProcess(player, storageChests.get(chestIndex).relative(net.minecraft.core.Direction.SOUTH), 1);
            gotoProcess.forbiddenBreak = schematicSet;
            phase = Phase.NAVIGATE_STORAGE;
        }
        storageTick = 0;
    }

    /**
     * Leaves for NEXT_LAYER once any running path has ended; NEXT_LAYER rebuilds the worklist and
     * needs from the world, and BUILD_LAYER walks back to the targets.
     */
    private void tickReturnToBuild(ServerLevel world, EntityPlayerActionPack ap) {
        if (gotoProcess != null && !gotoProcess.isDone()) { gotoProcess.tick(); return; }
        gotoProcess = null;
        phase = Phase.NEXT_LAYER;
    }

    /** Drops items the build doesn't need, keeping the largest placeable non-keeper stack. */
    private void dropJunk() {
        // The first pass picks the largest stack that isKeeper rejects and
        // MovementHelper.isPlaceableStack accepts; the second pass drops every other rejected
        // stack in slots 0 to 35. Example: with 20 dirt and 40 cobblestone, both placeable and
        // neither in the schematic, the cobblestone stays.
        int keepSlot = -1, keepCount = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty() && !isKeeper(s) && MovementHelper.isPlaceableStack(s) && s.getCount() > keepCount) {
                keepCount = s.getCount(); keepSlot = i;
            }
        }
        net.minecraft.server.level.ServerPlayer sp = player;
        for (int i = 0; i < 36; i++) {
            if (i == keepSlot) continue;
            ItemStack s = player.getInventory().getItem(i);
            // The slot is emptied after the stack is dropped.
            if (!s.isEmpty() && !isKeeper(s)) { sp.drop(s, true, false); player.getInventory().setItem(i, ItemStack.EMPTY); }
        }
    }

    /**
     * Keeps damageable items, tools, food, totems, fireworks, every item with no block form, and
     * every block used in the schematic; only other block items count as junk.
     */
    private boolean isKeeper(ItemStack s) {
        if (s.isDamageableItem()) return true;
        if (s.has(net.minecraft.core.component.DataComponents.TOOL)) return true;
        if (s.get(net.minecraft.core.component.DataComponents.FOOD) != null) return true;
        if (s.is(Items.TOTEM_OF_UNDYING) || s.is(Items.FIREWORK_ROCKET)) return true;
        Block b = Block.byItem(s.getItem());
        if (b == Blocks.AIR) return true;
        // Matches the schematic's materials by block type and ignores block-state properties.
        for (BlockState st : schematic.materials.keySet()) if (st.getBlock() == b) return true;
        return false;
    }

    private void reportMissingMaterials() {
        StringBuilder sb = new StringBuilder("\u00a7c[M\u00f6bius Automata] \u00a7cBuild stopped \u2014 storage out of: ");
        boolean first = true;
        for (Map.Entry<Block, Integer> e : neededBlocks.entrySet()) {
            // blocks the storage had are not missing, the bot just could not take them
            if (seenInStorage.contains(e.getKey())) continue;
            if (!first) sb.append(", ");
            // Example entry: 12x oak_planks, the registry path without its namespace.
            sb.append(e.getValue()).append("x ")
              .append(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(e.getKey()).getPath());
            first = false;
        }
        // If first is still true, every type still needed was seen in storage, so a different
        // message replaces the list.
        if (first) {
            BotUtils.broadcastError(player, "\u00a7c[M\u00f6bius Automata] \u00a7cBuild stopped \u2014 the storage has the materials but the bot cannot carry or place any of them.");
            return;
        }
        BotUtils.broadcastError(player, sb.toString());
    }

    // a survival bot carrying at least one block the current layer still needs (real items only).
    // While some spot of the layer has support, only blocks for such spots count: material that
    // cannot stand yet must not hold off a restock for the block that would support it.
    private boolean carriesAnythingFor(ServerLevel world) {
        // Example: a layer with a supported stone spot and an unsupported torch spot, with only
        // torches carried, returns false and sets off a restock. If no spot has support at all,
        // the torches count and it returns true.
        boolean carriesUnsupported = false, anySupported = false;
        for (BlockPos wp : layerRemaining) {
            boolean supported = hasSupport(world, wp, getSchematicBlock(wp));
            anySupported |= supported;
            Block b = getSchematicBlock(wp).getBlock();
            if (b == net.minecraft.world.level.block.Blocks.AIR) continue;
            if (countItem(b) > 0) {
                if (supported) return true;
                carriesUnsupported = true;
            }
        }
        // no spot of the layer has support: tickBuildLayer defers it whole, so any carried block counts
        return carriesUnsupported && !anySupported;
    }

    private void closeChestScreen() {
        if (player.containerMenu != null) player.closeContainer();
    }

    // ========== HELPERS ==========

    // a position counts as done when it holds the schematic's block type
    private boolean isCorrectlyPlaced(ServerLevel world, BlockPos wp) {
        // Only the block type is compared, so a block with different properties, such as facing,
        // counts as done.
        return world.getBlockState(wp).is(getSchematicBlock(wp).getBlock());
    }

    private BlockState getSchematicBlock(BlockPos worldPos) {
        // Searches all schematic blocks linearly on each call; positions that are not in the
        // schematic read as air.
        BlockPos rel = worldPos.subtract(origin); // handles any origin correction
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            if (b.pos().equals(rel)) return b.state();
        return Blocks.AIR.defaultBlockState();
    }

    private BlockPos findNearestInList(List<BlockPos> list) {
        // The score is |dx| + |dz| + 3 * |dy| from the bot's block, ties keep the earlier entry,
        // and an empty list gives null. Example: from (0,64,0), (3,64,0) scores 3 and (0,65,1)
        // scores 4, so the first wins.
        BlockPos p = player.blockPosition();
        // heavy Y bias: hopping between layers is harder than walking on one
        return list.stream()
            .min(Comparator.comparingInt(wp -> Math.abs(wp.getX() - p.getX()) + Math.abs(wp.getZ() - p.getZ()) + Math.abs(wp.getY() - p.getY()) * 3))
            .orElse(null);
    }

    private int countItem(Block block) {
        int n = 0;
        // Sums matching stacks in slots 0 to 35, the hotbar and main inventory.
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty() && Block.byItem(s.getItem()) == block) n += s.getCount();
        }
        return n;
    }

    private int findHotbarSlot(Block block) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty() && Block.byItem(s.getItem()) == block) return i;
        }
        for (int i = 9; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty() && Block.byItem(s.getItem()) == block) {
                ItemStack old = player.getInventory().getItem(8).copy();
                player.getInventory().setItem(8, s.copy());
                player.getInventory().setItem(i, old.isEmpty() ? ItemStack.EMPTY : old);
                return 8;
            }
        }
        return -1;
    }

    private boolean isContainer(ServerLevel world, BlockPos pos) {
        // Matches on the registry path only: any path that contains chest or shulker_box, or is
        // exactly barrel.
        String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(world.getBlockState(pos).getBlock()).getPath();
        return id.contains("chest") || id.equals("barrel") || id.contains("shulker_box");
    }

    /**
     * Moves stacks of any schematic block from hotbar slots 0 to 7 into the first empty slot from
     * 9 to 35; slot 8 is left alone, and a stack stays put when no slot is free. Runs before each
     * new build path.
     */
    private void protectSchematicBlocksInHotbar() {
        Set<Block> needed = new HashSet<>();
        for (LitematicReader.SchematicBlock b : schematic.blocks) needed.add(b.state().getBlock());
        for (int i = 0; i < 8; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.isEmpty() || !needed.contains(Block.byItem(s.getItem()))) continue;
            for (int m = 9; m < 36; m++) {
                if (player.getInventory().getItem(m).isEmpty()) {
                    player.getInventory().setItem(m, s.copy());
                    player.getInventory().setItem(i, ItemStack.EMPTY);
                    break;
                }
            }
        }
    }

    /**
     * Zeroes the action pack's movement inputs and cancels any path, so the bot stands still when
     * the build ends or fails.
     */
    private void stopMovement() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0); ap.setStrafing(0); ap.setSprinting(false);
        player.setSprinting(false);
        if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
    }

    // True stall = horizontally stationary AND no block placed anywhere in the area (see markProgress).
    private void tickBuildStuck() {
        stuckTimer++;
        BlockPos pos = player.blockPosition();
        if (stuckAnchor == null) stuckAnchor = pos;
        // vertical motion is normal progress — only reset anchor on horizontal movement
        double hdx = pos.getX() - stuckAnchor.getX(), hdz = pos.getZ() - stuckAnchor.getZ();
        // Example: with the anchor at (0,64,0), a bot at (2,70,1) is sqrt(5) ≈ 2.24 away and
        // resets; at (2,64,0) it is exactly 2, so the count goes on.
        if (Math.sqrt(hdx * hdx + hdz * hdz) > 2) { stuckAnchor = pos; stuckTimer = 0; }
        // After 101 ticks with no reset from movement or progress, the path and miner are dropped,
        // so the phase builds new ones on the next tick with relaxBreak set.
        if (stuckTimer > 100) {
            // stuck: drop the current paths and allow breaking schematic blocks until progress resumes
            if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
            if (clearProcess != null) { clearProcess.cancel(); clearProcess = null; }
            currentGoal = null;
            relaxBreak = true;
            stuckTimer = 0;
            stuckAnchor = pos;
        }
    }

    // Placing or breaking a block resets the stuck clock and restores forbidden-break.
    private void markProgress() { stuckTimer = 0; relaxBreak = false; }

    // While relaxed after being stuck, navigation may break schematic blocks.
    private Set<BlockPos> navForbidden() { return relaxBreak ? java.util.Collections.emptySet() : schematicSet; }

    public boolean isDone() { return done; }
    public boolean isFailed() { return failed; }
    public String describe() {
        return "building " + (schematic != null && schematic.name != null ? schematic.name : "schematic") + " — " + getProgress();
    }

    /**
     * Counts layers by distinct Y value, shown one-based.
     */
    public String getProgress() {
        return "Layer " + (layerIndex + 1) + "/" + layerYs.size();
    }
}
