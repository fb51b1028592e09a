package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.List;

import mobius.bcb.BotUtils;
import mobius.bcb.CraftHelper;
import mobius.bcb.CraftPlan;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Crafts an item from recipes: remembers a crafting table, goes to it if it
 * is out of reach, and uses a watchdog so a blocked path is reported instead
 * of hanging. Repeat mode keeps crafting as materials arrive. Adaptive mode
 * walks off to gather missing materials rather than giving up.
 */
public class CraftProcess {

    /**
     * Compared against squared distances from the eyes to the block centre, so this is a reach of
     * 4.5 blocks (20.25 squared).
     */
    private static final double REACH_SQ = 4.5 * 4.5;

    private EntityPlayerMPFake player;
    private final Item item;
    private final int wanted;
    private final boolean repeat;
    private final boolean dropResults;

    private List<RecipeHolder<CraftingRecipe>> recipes = null;
    private int totalCrafted = 0;
    private int burstCrafted = 0;

    private BlockPos tablePos = null;
    private GotoProcess gotoProc = null;
    private int navTicks = 0;
    private BlockPos lastPos = null;
    private boolean waiting = false;
    private int lastFingerprint = 0;
    private boolean announcedWait = false;
    private boolean done = false;
    /** Crafting table we placed ourselves, so we can pick it back up afterwards. */
    private BlockPos ownTable = null;
    private boolean reclaiming = false;
    private int reclaimTick = 0;
    private boolean reclaimStarted = false;
    private int pickTick = 0;
    private GotoProcess sweepGoto = null;

    /** When materials are missing, gather them instead of stopping. */
    public boolean adaptive = false;
    /** Lets gather jobs use the elytra. */
    public boolean allowElytra = false;
    /** Storage position handed to gather jobs. */
    public BlockPos gatherStorage = null;
    public int gatherRadius = 0;

    /** Remaining pieces of a resolved shopping list, gathered one at a time. */
    private List<CraftPlan.Need> shopping = null;
    private MineProcess gatherJob = null;
    private Item gathering = null;
    private int gatherRounds = 0;
    private static final int MAX_GATHER_ROUNDS = 12;

    public CraftProcess(EntityPlayerMPFake player, Item item, int count, boolean repeat,
                        boolean dropResults) {
        this.player = player;
        this.item = item;
        // A count of zero or less becomes 1.
        this.wanted = Math.max(1, count);
        this.repeat = repeat;
        this.dropResults = dropResults;
    }

    public boolean isDone() {
        return this.done;
    }

    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        if (this.gotoProc != null) {
            this.gotoProc.updatePlayer(p);
        }
    }

    /** Stop crafting and make sure any open crafting GUI is closed. */
    public void cancel() {
        // Sets done directly, skipping finish, so a table we placed is left standing.
        this.done = true;
        if (this.gatherJob != null) {
            this.gatherJob.cancel();
            this.gatherJob = null;
        }
        this.shopping = null;
        if (this.gotoProc != null) {
            this.gotoProc.cancel();
            this.gotoProc = null;
        }
        ServerPlayer sp = this.player;
        // Leave any container menu we may have opened.
        if (sp.containerMenu != sp.inventoryMenu) {
            sp.closeContainer();
        }
    }

    public void tick() {
        if (this.done) {
            return;
        }

        if (this.reclaiming) {
            tickReclaim(this.player.level());
            return;
        }

        // A running gather job goes first; once its list is exhausted, fall through to crafting.
        if (this.gatherJob != null && tickGathering()) {
            return;
        }

        // Eat first when hungry.
        if (BotUtils.tryEatIfHungry(this.player, 6)) {
            return;
        }

        ServerLevel world = this.player.level();

        // Resolve recipes once.
        if (this.recipes == null) {
            // Resolved once and kept for the whole job. No recipe at all ends the job at once.
            this.recipes = CraftHelper.recipesFor(this.player.level().getServer(), this.item);
            if (this.recipes.isEmpty()) {
                BotUtils.broadcastError(this.player, "\u00A7c[M\u00F6bius Automata] \u00A77No crafting recipe for \u00A7f"
                        + name() + "\u00A77.");
                this.done = true;
                return;
            }
        }

        // In repeat mode, sit idle (no table walking) until inventory changes.
        if (this.waiting) {
            // Only a change in the inventory wakes a waiting job. burstCrafted is reset so the
            // next report counts just the new crafts; a walk to the table then runs until the
            // next endBurst.
            int fp = invFingerprint();
            if (fp == this.lastFingerprint) {
                return; // still waiting for materials
            }
            this.lastFingerprint = fp;
            this.burstCrafted = 0;
            this.waiting = false;
        }

        // Pass 1: craft from the inventory (2x2) alone.
        int got = CraftHelper.craft2x2(this.player, this.recipes, this.item, remaining());
        this.burstCrafted += got;
        this.totalCrafted += got;
        // dropAllOf drops every stack of the item, including any carried before the job started.
        if (got > 0 && this.dropResults) {
            dropAllOf(this.item);
        }
        if (this.totalCrafted >= this.wanted) {
            reportBurst();
            finish();
            return;
        }

        // From here on we need a crafting table.
        if (this.tablePos == null || !world.getBlockState(this.tablePos).is(Blocks.CRAFTING_TABLE)) {
            this.tablePos = CraftHelper.findTable(this.player);
        }
        // No crafting table found: place one from the inventory.
        if (this.tablePos == null) {
            this.tablePos = placeOwnTable(world);
        }
        // Adaptive: make or gather a crafting table if we don't carry one.
        if (this.tablePos == null && this.adaptive && ensureTable(world)) {
            return;
        }
        // Still no table and nothing crafted: go gather the missing materials.
        if (this.tablePos == null && this.adaptive && got == 0 && startGathering(world)) {
            return;
        }
        if (this.tablePos == null) {
            // Passing null when something was crafted suppresses the failure text.
            endBurst(got > 0 ? null
                    : "\u00A7c[M\u00F6bius Automata] \u00A77Can't craft \u00A7f" + name()
                    + "\u00A77 \u2014 missing ingredients, and no crafting table in render distance or in inventory.");
            return;
        }

        // Pass 2: work on the table, in reach and with line of sight.
        if (this.player.getEyePosition().distanceToSqr(Vec3.atCenterOf(this.tablePos)) <= REACH_SQ
                && BotUtils.canSeeBlock(this.player, this.tablePos)) {
            if (this.gotoProc != null) {
                this.gotoProc.cancel();
                this.gotoProc = null;
            }
            got = CraftHelper.craftAtTable(this.player, this.tablePos, this.recipes, this.item, remaining());
            this.burstCrafted += got;
            this.totalCrafted += got;
            if (got > 0 && this.dropResults) {
                dropAllOf(this.item);
            }
            if (this.totalCrafted >= this.wanted) {
                reportBurst();
                finish();
                return;
            }
            // Table couldn't make anything at all and we're adaptive: gather the mats, then return.
            if (this.burstCrafted == 0 && this.adaptive && startGathering(world)) {
                return;
            }
            endBurst(this.burstCrafted > 0 ? null
                    : "\u00A7c[M\u00F6bius Automata] \u00A77Missing ingredients for \u00A7f" + name() + "\u00A77.");
            return;
        }

        // Not in reach: path to the table, with a watchdog so it can't hang forever.
        if (this.gotoProc == null) {
            this.gotoProc = new GotoProcess(this.player, this.tablePos, 2);
            this.navTicks = 0;
            this.lastPos = null;
        }
        this.gotoProc.tick();
        BlockPos now = this.player.blockPosition();
        // lastPos starts as null, so the first tick after a new path always takes the reset
        // branch.
        if (now.equals(this.lastPos)) {
            // 200 ticks at 20 ticks per second. The counter only grows while the block position
            // stays the same, and any movement resets it.
            if (++this.navTicks > 200) { // ~10s stationary -> unreachable
                endBurst("\u00A7c[M\u00F6bius Automata] \u00A77Can't reach the crafting table at "
                        + this.tablePos.toShortString() + ".");
                if (this.gotoProc != null) {
                    this.gotoProc.cancel();
                    this.gotoProc = null;
                }
                // Clearing the table forces a fresh findTable on the next tick, which may pick the
                // same table again.
                this.tablePos = null;
            }
        } else {
            this.navTicks = 0;
            this.lastPos = now;
        }
        // A path that finishes without bringing the table into reach is dropped. The next tick
        // builds a new one and restarts the watchdog.
        if (this.gotoProc != null && this.gotoProc.isDone()) {
            this.gotoProc.cancel();
            this.gotoProc = null;
        }
    }


    /**
     * Put our own crafting table down when none is found: select it, aim at the
     * top of the block beneath an adjacent free cell, then use the item on it.
     */
    private BlockPos placeOwnTable(ServerLevel world) {
        if (BotUtils.selectItem(this.player, Items.CRAFTING_TABLE) < 0) {
            return null;
        }
        ServerPlayer sp = this.player;
        BlockPos bp = this.player.blockPosition();
        for (Direction d : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            BlockPos spot = bp.relative(d);
            if (!MovementHelper.isPassable(world, spot)) {
                continue; // target cell must be free
            }
            BlockPos support = spot.below();
            if (!MovementHelper.isSolid(world, support)) {
                continue; // need a solid face to click on
            }
            // Aim at the top face of `support`.
            Vec3 hit = Vec3.atCenterOf(support).add(0, 0.5, 0);
            Vec3 eye = this.player.getEyePosition();
            Vec3 to = hit.subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            // Yaw of 0 faces +Z and grows toward -X. For a target due south (to.x = 0, to.z > 0)
            // this gives 0°. Pitch is negated because a positive value means looking down.
            this.player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            this.player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
            sp.gameMode.useItemOn(sp, world, this.player.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(hit, Direction.UP, support, false));
            // Success is judged only by the block that appears in `spot`. If it isn't a table, the
            // next direction is tried, in the order north, east, south, west.
            if (world.getBlockState(spot).is(Blocks.CRAFTING_TABLE)) {
                this.ownTable = spot;
                BotUtils.broadcast(this.player, "\u00A7c[M\u00F6bius Automata] \u00A77No crafting table nearby \u2014 placed one at \u00A7f"
                        + spot.toShortString() + "\u00A77.");
                return spot;
            }
        }
        return null;
    }

    /** Break the table we placed, then pick up nearby drops. */
    private void tickReclaim(ServerLevel world) {
        if (this.ownTable == null) {
            this.reclaiming = false;
            this.done = true;
            return;
        }
        if (!world.getBlockState(this.ownTable).is(Blocks.CRAFTING_TABLE)) {
            // Table is gone: collect nearby drops for up to 200 ticks.
            if (sweepDrops(world) && ++this.pickTick < 200) {
                return;
            }
            if (this.sweepGoto != null) {
                this.sweepGoto.cancel();
                this.sweepGoto = null;
            }
            this.ownTable = null;
            this.reclaiming = false;
            this.done = true;
            return;
        }
        // Out of reach: the table is left where it is.
        if (this.player.getEyePosition().distanceToSqr(Vec3.atCenterOf(this.ownTable)) > REACH_SQ) {
            // Out of reach; give up reclaiming.
            this.ownTable = null;
            this.reclaiming = false;
            this.done = true;
            return;
        }

        // Aim at it.
        Vec3 to = Vec3.atCenterOf(this.ownTable).subtract(this.player.getEyePosition());
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        this.player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        this.player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));

        ServerPlayer sp = this.player;
        if (!this.reclaimStarted) {
            sp.gameMode.handleBlockBreakAction(this.ownTable, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                    Direction.UP, 384, 0);
            this.reclaimStarted = true;
        }
        if (this.reclaimTick % 6 == 1) {
            this.player.swing(InteractionHand.MAIN_HAND);
        }
        this.reclaimTick++;
        // Send the stop-destroy action on tick 2 and every 40 ticks after.
        if (this.reclaimTick == 2 || this.reclaimTick % 40 == 0) {
            sp.gameMode.handleBlockBreakAction(this.ownTable, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                    Direction.UP, 384, this.reclaimTick);
        }
        if (this.reclaimTick > 400) {
            this.ownTable = null;
            this.reclaiming = false;
            this.done = true;
        }
    }

    /** Walk to and collect the nearest dropped item; true while still hunting. */
    private boolean sweepDrops(ServerLevel world) {
        Vec3 pos = this.player.position();
        // A 12×8×12 box centred on the player. Items still under pickup delay are ignored.
        AABB box = new AABB(pos.x - 6, pos.y - 4, pos.z - 6, pos.x + 6, pos.y + 4, pos.z + 6);
        java.util.List<ItemEntity> items = world.getEntities(EntityTypes.ITEM, box,
                e -> !e.hasPickUpDelay());
        if (items.isEmpty()) {
            if (this.sweepGoto != null) {
                this.sweepGoto.cancel();
                this.sweepGoto = null;
            }
            return false;
        }
        ItemEntity nearest = items.get(0);
        double best = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = it.position().distanceToSqr(pos);
            if (d < best) {
                best = d;
                nearest = it;
            }
        }
        // Retarget only when there is no path or the previous one finished, so the bot keeps
        // heading for one item until it arrives.
        if (this.sweepGoto == null || this.sweepGoto.isDone()) {
            if (this.sweepGoto != null) {
                this.sweepGoto.cancel();
            }
            this.sweepGoto = new GotoProcess(this.player, nearest.blockPosition(), 0);
        }
        this.sweepGoto.tick();
        return true;
    }

    private void finish() {
        // Two-stage finish. The first call with our own table down switches to reclaiming and
        // returns. tickReclaim later sets done itself, and the reclaiming guard keeps a second
        // call from restarting the break.
        if (this.ownTable != null && !this.reclaiming) {
            this.reclaiming = true; // reclaim our own table before freeing
            this.reclaimTick = 0;
            this.reclaimStarted = false;
            this.pickTick = 0;
            return;
        }
        this.done = true;
    }

    public String describe() {
        if (this.gatherJob != null) {
            return "crafting " + name() + " \u2014 gathering "
                    + BuiltInRegistries.ITEM.getKey(this.gathering).getPath()
                    + " (" + this.gatherJob.describe() + ")";
        }
        // Unlimited jobs show no "/target".
        return (this.waiting ? "waiting for materials to craft " : "crafting ")
                + this.totalCrafted
                + (this.wanted == Integer.MAX_VALUE ? "" : "/" + this.wanted) + " " + name()
                + (this.ownTable != null ? " (own table down)" : "");
    }

    // -------------------------------------------------------------------------
    // Adaptive gathering: fetch whatever's missing, then return and keep crafting.
    // -------------------------------------------------------------------------

    private boolean startGathering(ServerLevel world) {
        return startGatheringFor(world, this.item, remaining());
    }

    /** Resolve and queue the shopping list for `want` (any item, incl. a crafting table). */
    private boolean startGatheringFor(ServerLevel world, Item want, int howMany) {
        // A gather already running counts as started, so no second list is resolved.
        if (this.gatherJob != null) {
            return true;
        }
        // The cap is checked only when a new list is resolved. A list already queued runs to its
        // end even past 12 rounds, since the counter is never reset.
        if (this.gatherRounds >= MAX_GATHER_ROUNDS) {
            return false;
        }
        MinecraftServer server = world.getServer();
        if (server == null) {
            return false;
        }
        CraftPlan.Plan plan = CraftPlan.resolve(server, this.player, want, howMany);
        if (plan.isEmpty()) {
            return false;
        }
        // Show the full shopping list up front so it's clear what's needed.
        BotUtils.broadcastError(this.player, "\u00A7c[M\u00F6bius Automata] \u00A77To craft \u00A7f"
                + BuiltInRegistries.ITEM.getKey(want).getPath() + "\u00A77 I still need: \u00A7f" + CraftPlan.describe(plan));
        if (!plan.workable()) {
            return false;
        }
        this.shopping = new ArrayList<>(plan.needs());
        return nextGather();
    }

    /** Start gathering the next queued shopping item; false when the list is empty. */
    private boolean nextGather() {
        if (this.shopping != null && !this.shopping.isEmpty()) {
            CraftPlan.Need n = this.shopping.remove(0);
            Block block = Block.byItem(n.item());
            this.gathering = n.item();
            this.gatherRounds++;
            this.gatherJob = new MineProcess(this.player, block, n.count());
            this.gatherJob.pickMineItems = true;
            this.gatherJob.biomeSeek = true;
            this.gatherJob.allowElytra = this.allowElytra;
            this.gatherJob.storagePos = this.gatherStorage;
            this.gatherJob.storageRadius = this.gatherRadius;
            BotUtils.broadcastError(this.player, "\u00A7c[M\u00F6bius Automata] \u00A77Gathering \u00A7f" + n.count()
                    + "x " + BuiltInRegistries.ITEM.getKey(n.item()).getPath() + "\u00A77\u2026");
            return true;
        }
        this.shopping = null;
        return false;
    }

    /** Step the current gather job; true while we're still acquiring materials. */
    private boolean tickGathering() {
        this.gatherJob.tick();
        if (!this.gatherJob.isDone()) {
            return true;
        }
        this.gatherJob = null;
        if (nextGather()) {
            return true; // immediately hunt the next queued item
        }
        this.gathering = null;
        return false; // list exhausted — back to crafting
    }

    /** Make or fetch a crafting table when none is found and none is carried. */
    private boolean ensureTable(ServerLevel world) {
        if (countItem(Items.CRAFTING_TABLE) > 0) {
            return false; // we already carry one
        }
        MinecraftServer server = world.getServer();
        if (server == null) {
            return false;
        }
        // Try crafting one in the 2x2 grid.
        int made = CraftHelper.craft2x2(this.player,
                CraftHelper.recipesFor(server, Items.CRAFTING_TABLE), Items.CRAFTING_TABLE, 1);
        if (made > 0) {
            BotUtils.broadcastError(this.player,
                    "\u00A7c[M\u00F6bius Automata] \u00A77No crafting table around \u2014 made one.");
            return true;
        }
        // Can't craft one from what we carry either, so gather it (then return and craft).
        return startGatheringFor(world, Items.CRAFTING_TABLE, 1);
    }

    /**
     * Counts only the non-equipment slots, which are the first indices of the inventory, so armour
     * and offhand are not counted.
     */
    private int countItem(Item it) {
        int n = 0;
        net.minecraft.world.entity.player.Inventory inv = this.player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem() == it) {
                n += s.getCount();
            }
        }
        return n;
    }

    private int remaining() {
        // Integer.MAX_VALUE means no limit and is passed through unchanged. Otherwise, for
        // example, wanted 10 and totalCrafted 4 give 6.
        return this.wanted == Integer.MAX_VALUE ? Integer.MAX_VALUE : this.wanted - this.totalCrafted;
    }

    /**
     * Repeat mode never finishes here; it switches to waiting and records the current fingerprint.
     * announcedWait is never cleared, so the bare "waiting" line is sent at most once per job.
     */
    private void endBurst(String failMsg) {
        if (this.repeat) {
            if (this.burstCrafted > 0) {
                BotUtils.broadcast(this.player, "\u00A7c[M\u00F6bius Automata] \u00A77Crafted \u00A7f+"
                        + this.burstCrafted + "x " + name() + "\u00A77 (total " + this.totalCrafted
                        + ") \u2014 waiting for more materials.");
                this.announcedWait = true;
            } else if (!this.announcedWait) {
                BotUtils.broadcast(this.player, "\u00A7c[M\u00F6bius Automata] \u00A77Waiting for materials to craft \u00A7f"
                        + name() + "\u00A77\u2026");
                this.announcedWait = true;
            }
            this.waiting = true;
            this.lastFingerprint = invFingerprint();
            return;
        }
        if (this.burstCrafted > 0) {
            reportBurst();
        } else if (failMsg != null) {
            BotUtils.broadcastError(this.player, failMsg);
        } else {
            BotUtils.broadcastError(this.player, "\u00A7c[M\u00F6bius Automata] \u00A77Missing ingredients for \u00A7f"
                    + name() + "\u00A77.");
        }
        finish();
    }

    private void reportBurst() {
        BotUtils.broadcast(this.player, "\u00A7c[M\u00F6bius Automata] \u00A77Crafted \u00A7f"
                + this.totalCrafted + "x " + name() + "\u00A77.");
    }

    private String name() {
        return BuiltInRegistries.ITEM.getKey(this.item).getPath();
    }

    /** Cheap change-detector over the inventory contents. */
    private int invFingerprint() {
        int h = 1;
        net.minecraft.world.entity.player.Inventory inv = this.player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) {
                h *= 31;
            } else {
                // Order-sensitive rolling hash: each slot multiplies by 31, and empty slots
                // multiply too, so moving a stack to another slot also changes the result. Int
                // overflow just wraps. Equal hashes are treated as "nothing changed".
                h = (h * 31 + System.identityHashCode(s.getItem()) + s.getCount() * 7);
            }
        }
        return h;
    }

    /** Drop every stack of `it` from the bot. */
    private void dropAllOf(Item it) {
        ServerPlayer sp = this.player;
        net.minecraft.world.entity.player.Inventory inv = this.player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem() == it) {
                sp.drop(s, false, false);
                // The slot is cleared explicitly after the stack is handed to drop.
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
    }
}
