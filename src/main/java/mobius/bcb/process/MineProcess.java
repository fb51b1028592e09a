/*
 * Runs one mining job as a state machine that the owner advances by calling tick() once per server
 * tick until isDone() is true. tick() dispatches on the current Phase, and each handler moves the
 * job on through setPhase, which restarts the per-phase tick counter that the timeouts and the
 * break schedule read. The handlers share one target, one GotoProcess slot reused for walking to
 * blocks, drops, containers and biomes, and a set of positions to skip. Per-phase timings go into
 * static arrays shared by every instance, and updatePlayer must be called when the bot entity is
 * replaced.
 */
package mobius.bcb.process;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;
import mobius.bcb.BiomeSeek;
import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mines every reachable block of one type, nearest first, until the count is reached or none is
 * left: walks to each with a GotoProcess, selects the tool, breaks it through the game mode, picks
 * up the drops when {@code pickMineItems}, and empties a full pack into the gather storage. With
 * {@code biomeSeek} and nothing left nearby, heads for a biome that has the block.
 */
public class MineProcess {
    /**
     * Squared reach of 4.5 blocks, compared with the squared distance from the eyes to the block
     * centre so no square root is taken.
     */
    private static final double REACH_SQ = 4.5 * 4.5;
    /** Chunks around the bot searched for the block. */
    private static final int SCAN_CHUNKS = 4;
    /**
     * Passed with SCAN_CHUNKS to BotUtils.scanForBlock; tickScan then picks the nearest returned
     * position that is not in unreachable.
     */
    private static final int SCAN_MAX = 512;
    /**
     * PICKUP ends once phaseTicks exceeds this, on its 61st tick, even if drops remain.
     */
    private static final int PICKUP_TICKS = 60;
    /**
     * A target still standing after 600 ticks of BREAK is aborted and marked unreachable, so one
     * block cannot stall the job.
     */
    private static final int BREAK_GIVE_UP = 600;

    // ── /automatadebug perf ──
    public static final String[] STAT_NAMES = { "scan", "walk", "break", "pickup", "store" };
    /**
     * Indexed like STAT_NAMES; statCalls counts ticks, statNanos sums their time and statWorst
     * keeps the longest single tick, in nanoseconds, across all instances.
     */
    public static final long[] statCalls = new long[STAT_NAMES.length];
    public static final long[] statNanos = new long[STAT_NAMES.length];
    public static final long[] statWorst = new long[STAT_NAMES.length];

    public static void statReset() {
        for (int i = 0; i < STAT_NAMES.length; i++) { statCalls[i] = 0; statNanos[i] = 0; statWorst[i] = 0; }
    }

    /**
     * Set by the caller before ticking: biomeSeek allows one biome search when nothing is found,
     * allowElytra is copied into the walks of WALK and SEEK only, and pickMineItems turns on both
     * PICKUP and the STORE trip.
     */
    public boolean biomeSeek, allowElytra, pickMineItems;
    public BlockPos storagePos;
    /**
     * storagePos is the centre and storageRadius the half-width of the cube searched for
     * containers; STORE is never entered while storagePos is null.
     */
    public int storageRadius;

    /**
     * Ordinals 0 to 4 line up with STAT_NAMES; tick() books SEEK under the walk stat.
     */
    private enum Phase { SCAN, WALK, BREAK, PICKUP, STORE, SEEK }

    private EntityPlayerMPFake player;
    private final Block block;
    private final int count;
    /**
     * Starts with the mined block's item and gains the item of every drop chased in PICKUP, kept
     * in insertion order.
     */
    private final Set<Item> harvest = new LinkedHashSet<>();
    /**
     * Positions tickScan skips; a target lands here when it cannot be reached or broken, and the
     * set is emptied only after a biome trip.
     */
    private final Set<BlockPos> unreachable = new HashSet<>();

    private Phase phase = Phase.SCAN;
    private BlockPos target;
    private GotoProcess walk;
    private int mined = 0;
    private int phaseTicks = 0;
    private boolean done = false;
    private String failure = null;
    private CompletableFuture<BiomeSeek.Result> seek;
    private boolean seekTried = false;
    /**
     * Containers left to visit on the current store trip; null means not yet gathered, which
     * tickScan sets before entering STORE.
     */
    private List<BlockPos> storeChests;

    /**
     * A count of Integer.MAX_VALUE is shown as unbounded by describe().
     */
    public MineProcess(EntityPlayerMPFake player, Block block, int count) {
        this.player = player;
        this.block = block;
        this.count = count;
        harvest.add(block.asItem());
        // The mined block is never used as scaffolding while this job runs.
        MovementHelper.setScaffoldAvoid(player, block);
    }

    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        // Eating takes the whole tick: the phase neither advances nor is timed.
        if (BotUtils.tryEatIfHungry(player, 6)) return;
        // Chosen before the handler runs, since it may switch phase, so the time is charged to the
        // phase that ran; SEEK (ordinal 5) falls into slot 1.
        int stat = phase.ordinal() > 4 ? 1 : phase.ordinal();
        long t0 = System.nanoTime();
        // Counted before dispatch, so the first tick after setPhase sees 1, which tickBreak uses
        // to start digging.
        phaseTicks++;
        switch (phase) {
            case SCAN -> tickScan(world);
            case WALK -> tickWalk(world);
            case BREAK -> tickBreak(world);
            case PICKUP -> tickPickup(world);
            case STORE -> tickStore(world);
            case SEEK -> tickSeek(world);
        }
        long dt = System.nanoTime() - t0;
        statCalls[stat]++;
        statNanos[stat] += dt;
        statWorst[stat] = Math.max(statWorst[stat], dt);
    }

    private void setPhase(Phase p) { phase = p; phaseTicks = 0; }

    /**
     * A null reason means success, and failure() then returns null; any walk is cancelled and the
     * action pack stopped so the bot is left idle.
     */
    private void finish(String why) {
        done = true;
        failure = why;
        if (walk != null) { walk.cancel(); walk = null; }
        ((ServerPlayerInterface) player).getActionPack().stopAll();
        if (why == null) BotUtils.broadcast(player, "§c[Möbius Automata] §7Mined " + mined + " " + blockName() + ".");
        else BotUtils.broadcastError(player, "§c[Möbius Automata] §7" + why);
    }

    private String blockName() { return BuiltInRegistries.BLOCK.getKey(block).getPath(); }

    /**
     * Needs both the distance check and BotUtils.canSeeBlock to pass.
     */
    private boolean inReach(BlockPos p) {
        return player.getEyePosition().distanceToSqr(Vec3.atCenterOf(p)) <= REACH_SQ && BotUtils.canSeeBlock(player, p);
    }

    private void tickScan(ServerLevel world) {
        // The count is checked at scan time, so the success message comes on the scan that follows
        // the last block.
        if (mined >= count) { finish(null); return; }
        // A full pack is emptied before the next block is sought; clearing storeChests makes STORE
        // gather containers afresh.
        if (pickMineItems && storagePos != null && isInventoryFull()) { storeChests = null; setPhase(Phase.STORE); return; }
        BlockPos feet = player.blockPosition();
        // Nearest by squared distance from the feet, skipping positions already given up on.
        target = BotUtils.scanForBlock(player, world, block, SCAN_MAX, SCAN_CHUNKS).stream()
            .filter(p -> !unreachable.contains(p))
            .min(Comparator.comparingDouble(p -> p.distSqr(feet))).orElse(null);
        if (target != null) {
            // Drops any leftover walk so WALK starts a fresh one toward this target; a target
            // already in reach skips walking.
            walk = null;
            setPhase(inReach(target) ? Phase.BREAK : Phase.WALK);
            return;
        }
        // seekTried limits the job to one biome search, and only for blocks BiomeSeek reports as
        // biome-gated.
        if (biomeSeek && !seekTried && BiomeSeek.isBiomeGated(block)) {
            seekTried = true;
            seek = BiomeSeek.findAsync(world, block, feet);
            setPhase(Phase.SEEK);
            return;
        }
        finish(mined == 0 ? "No reachable " + blockName() + " nearby."
            : "No more " + blockName() + " within reach (" + mined + " of " + count + " mined).");
    }

    private void tickWalk(ServerLevel world) {
        // The block went by other means; it is not counted and a new target is chosen.
        if (!world.getBlockState(target).is(block)) { setPhase(Phase.SCAN); return; }
        if (inReach(target)) {
            if (walk != null) { walk.cancel(); walk = null; }
            setPhase(Phase.BREAK);
            return;
        }
        // Created once, then ticked on each later call until it ends.
        if (walk == null) {
            // Tolerance 0, as AreaMineProcess walks: the target breaks as soon as it is in sight on the way.
            walk = new GotoProcess(player, target, 0);
            walk.allowElytra = allowElytra;
        }
        walk.tick();
        // A finished or failed walk is judged only by reach: in reach goes on to BREAK, otherwise
        // the target is skipped from now on and the scan picks another.
        if (walk.isDone() || walk.isFailed()) {
            boolean ok = inReach(target);
            walk = null;
            if (ok) { setPhase(Phase.BREAK); return; }
            unreachable.add(target);
            setPhase(Phase.SCAN);
        }
    }

    /**
     * Estimated break time for the current target, set on the first BREAK tick.
     */
    private int breakTicks;

    private void tickBreak(ServerLevel world) {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ServerPlayer sp = player;
        // The only place mined grows: the target counts once it no longer holds the block, however
        // it went.
        if (!world.getBlockState(target).is(block)) {
            mined++;
            setPhase(pickMineItems ? Phase.PICKUP : Phase.SCAN);
            return;
        }
        // Out of reach or sight, or past BREAK_GIVE_UP: the dig is aborted and the block skipped.
        if (!inReach(target) || phaseTicks > BREAK_GIVE_UP) {
            sp.gameMode.handleBlockBreakAction(target, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, Direction.UP, 384, 0);
            unreachable.add(target);
            setPhase(Phase.SCAN);
            return;
        }
        ap.setForward(0f);
        face(target);
        Direction dir = closestFace(target);
        if (phaseTicks == 1) {
            // The tool is selected before breakTicks is computed, so the estimate reflects that
            // tool.
            BotUtils.selectBestMiningTool(player, world.getBlockState(target));
            breakTicks = BotUtils.breakTicks(player, world, target, world.getBlockState(target));
            BotUtils.digAudit(player, target, "MineProcess target");
            sp.gameMode.handleBlockBreakAction(target, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, dir, 384, 0);
        } else if (phaseTicks >= breakTicks && (phaseTicks - breakTicks) % 20 == 0) {
            // STOP goes out once the estimate has passed and again every 20 ticks until the block
            // is gone; with breakTicks 15 it is sent at ticks 15, 35, 55 and so on.
            sp.gameMode.handleBlockBreakAction(target, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, dir, 384, phaseTicks);
        }
    }

    /**
     * Yaw is atan2(-dx, dz) in degrees, so a block due east (dx > 0, dz = 0) gives -90; pitch is
     * the negated elevation, so a block below gives a positive pitch.
     */
    private void face(BlockPos p) {
        Vec3 d = Vec3.atCenterOf(p).subtract(player.getEyePosition());
        double dh = Math.sqrt(d.x * d.x + d.z * d.z);
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, dh)));
    }

    /** The face of {@code p} pointing most directly toward the bot's eyes. */
    private Direction closestFace(BlockPos p) {
        // Picks the axis with the largest offset from block centre to eyes, preferring Y then X on
        // ties; eyes 1 up and 3 east give EAST.
        Vec3 d = player.getEyePosition().subtract(Vec3.atCenterOf(p));
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ay >= ax && ay >= az) return d.y > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return d.x > 0 ? Direction.EAST : Direction.WEST;
        return d.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private void tickPickup(ServerLevel world) {
        // Any live item entity within 4 blocks of the target's box counts, not only the mined
        // block's drops.
        List<ItemEntity> drops = world.getEntitiesOfClass(ItemEntity.class,
            new AABB(target).inflate(4), e -> e.isAlive());
        if (drops.isEmpty() || phaseTicks > PICKUP_TICKS) {
            if (walk != null) { walk.cancel(); walk = null; }
            setPhase(Phase.SCAN);
            return;
        }
        ItemEntity drop = drops.get(0);
        // The chased drop's item joins harvest whether or not it is the mined block.
        harvest.add(drop.getItem().getItem());
        // The walk aims where the drop was when the walk was made and is replaced only when that
        // walk ends.
        if (walk == null || walk.isDone() || walk.isFailed()) walk = new GotoProcess(player, drop.blockPosition(), 0);
        walk.tick();
    }

    /**
     * Slots 0 to 35 are hotbar and main pack; armour and off hand are ignored.
     */
    private boolean isInventoryFull() {
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).isEmpty()) return false;
        return true;
    }

    /** Walks to each container around the gather storage and empties the pack into it. */
    private void tickStore(ServerLevel world) {
        // Gathered once per trip; radius 2 scans 5×5×5 = 125 positions, and immutable() is needed
        // because betweenClosed reuses one mutable position.
        if (storeChests == null) {
            storeChests = new ArrayList<>();
            int r = storageRadius;
            for (BlockPos p : BlockPos.betweenClosed(storagePos.offset(-r, -r, -r), storagePos.offset(r, r, r))) {
                if (world.getBlockEntity(p) instanceof Container) storeChests.add(p.immutable());
            }
            if (storeChests.isEmpty()) { finish("The pack is full and the gather storage holds no containers."); return; }
            walk = null;
        }
        // Every container was visited: a still-full pack ends the job, otherwise mining resumes.
        if (storeChests.isEmpty()) {
            if (isInventoryFull()) finish("The pack and the gather storage are full.");
            else setPhase(Phase.SCAN);
            return;
        }
        BlockPos chest = storeChests.get(0);
        // Walks with tolerance 2; a container still out of reach when the walk ends is dropped
        // from the list.
        if (!inReach(chest)) {
            if (walk == null) walk = new GotoProcess(player, chest, 2);
            walk.tick();
            if (walk.isDone() || walk.isFailed()) {
                if (!inReach(chest)) storeChests.remove(0);
                walk = null;
            }
            return;
        }
        ServerPlayer sp = player;
        face(chest);
        // Opens the container as an empty-handed right click, deposits straight into its
        // inventory, then closes it.
        sp.gameMode.useItemOn(sp, world, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(chest), Direction.UP, chest, false));
        BlockEntity be = world.getBlockEntity(chest);
        if (be instanceof Container inv) BotUtils.depositToChest(player, inv);
        player.closeContainer();
        // Each container is visited once per trip; mining resumes as soon as one slot is free.
        storeChests.remove(0);
        if (!isInventoryFull()) setPhase(Phase.SCAN);
    }

    private void tickSeek(ServerLevel world) {
        if (walk == null) {
            // Polls without blocking; getNow cannot wait because the future is already done.
            if (!seek.isDone()) return;
            BiomeSeek.Result r = seek.getNow(null);
            // No result, or one BiomeSeek marks as too close, ends the job.
            if (r == null || r.tooClose()) {
                finish("No " + blockName() + " nearby, and no " + BiomeSeek.biomeLabel(block) + " biome to look in.");
                return;
            }
            BotUtils.broadcast(player, "§c[Möbius Automata] §7Heading for " + r.biome() + " at " + r.pos().toShortString() + ".");
            // Tolerance 8: getting near the biome spot is enough before scanning again.
            walk = new GotoProcess(player, r.pos(), 8);
            walk.allowElytra = allowElytra;
        }
        walk.tick();
        if (walk.isDone() || walk.isFailed()) {
            walk = null;
            // Positions skipped in the old area are forgotten, since scanning now starts from a
            // new place.
            unreachable.clear();
            setPhase(Phase.SCAN);
        }
    }

    public boolean isDone() { return done; }

    public String failure() { return failure; }

    /**
     * Unlike finish, sends no message and leaves failure and the action pack as they are.
     */
    public void cancel() {
        if (walk != null) { walk.cancel(); walk = null; }
        done = true;
    }

    public String describe() {
        return "mining " + blockName() + " (" + mined + "/" + (count == Integer.MAX_VALUE ? "∞" : String.valueOf(count)) + ")";
    }

    /**
     * The active walk gets the new entity too, so a walk in progress carries on.
     */
    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        if (walk != null) walk.updatePlayer(p);
    }

    /**
     * Returns the live set, which keeps growing while the job runs.
     */
    public Set<Item> harvestItems() { return harvest; }

    public String debugState() {
        return describe() + " phase=" + phase + " ticks=" + phaseTicks
            + " target=" + (target == null ? "-" : target.toShortString())
            + " unreachable=" + unreachable.size() + (failure != null ? " failure=" + failure : "");
    }
}
