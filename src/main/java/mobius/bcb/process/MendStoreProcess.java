/*
 * Drives a fake player through the containers around a storage position as a tick-by-tick state
 * machine. WALK goes to a container, OPEN faces and uses it, and TAKE moves wanted items into the
 * bot and parks the returned ones, after which the cycle repeats with the next container. The
 * container list is built once, on the first tick, and idx steps through it. The process ends
 * successfully as soon as the bot's inventory satisfies every Want. It reports a failure only when
 * the list is empty, or when the last container passes with nothing taken at all. The static
 * helpers scan the same cube of blocks without needing a running process.
 */
package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.List;

import mobius.bcb.EnderStow;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Walks to the mend storage, opens its containers one by one (nearest first)
 * and takes the spares a repair needs. Items handed to {@link #returning}
 * are put back into each container it opens.
 */
public class MendStoreProcess {
    /** What the repair needs out of the mend storage: an exact item by count,
     *  or one good tool of a family. */
    public record Want(Item item, int amount, String family) {
        /**
         * Exact-item want. Family is left null, which is how everythingFound and takeFrom tell the
         * two kinds apart.
         */
        public static Want item(Item item, int amount) { return new Want(item, amount, null); }
        /**
         * Tool want. Item is null and amount is fixed at 1, though takeFrom and everythingFound
         * never read amount for tools.
         */
        public static Want tool(String family) { return new Want(null, 1, family); }
    }

    /**
     * Copied into each GotoProcess when it is created, so changing it mid-walk only affects later
     * legs.
     */
    public boolean allowElytra = false;
    private java.util.List<net.minecraft.world.item.Item> returning = List.of();

    /** Items to put back into the storage containers while there. */
    public MendStoreProcess returning(java.util.List<net.minecraft.world.item.Item> items) {
        // Read in tickTake at every container visited, so each listed item is offered to every
        // container until the bot runs out of it.
        this.returning = items;
        return this;
    }

    private final EntityPlayerMPFake player;
    private final List<Want> wants;
    private final BlockPos storage;
    private final int searchRadius;

    private Phase phase = Phase.WALK;
    /**
     * Null until the first WALK tick fills it. It is sorted nearest first by the bot's position at
     * that moment and is not re-sorted as the bot moves.
     */
    private List<BlockPos> chests;
    private int idx;
    private GotoProcess walk;
    /**
     * Counts ticks spent in OPEN and is reset to 0 before every OPEN phase.
     */
    private int openTick;
    /**
     * Running total across all containers, used to tell an empty storage from a partial success.
     */
    private int taken;
    private boolean done;
    /**
     * Stays null on success and also after cancel.
     */
    private String failure;

    public MendStoreProcess(EntityPlayerMPFake player, List<Want> wants, BlockPos storage, int searchRadius) {
        this.player = player;
        this.wants = wants;
        this.storage = storage;
        this.searchRadius = searchRadius;
    }

    public boolean isDone() { return done; }

    /** Why the process stopped without success, or null. */
    public String failure() { return failure; }
    public int taken() { return taken; }

    public String describe() {
        return switch (phase) {
            case WALK -> "walking to the mend storage";
            case OPEN -> "opening the mend storage";
            case TAKE -> "taking spares from the mend storage";
            case DONE -> "done at the mend storage";
        };
    }

    /**
     * Marks the process done without setting failure, so failure() reads null after a cancel just
     * as it does after success.
     */
    public void cancel() {
        if (walk != null) walk.cancel();
        done = true;
        phase = Phase.DONE;
    }

    private void finish(String why) {
        this.failure = why;
        phase = Phase.DONE;
        done = true;
    }

    /**
     * Each call advances at most one step, and DONE falls to the default branch, so extra ticks
     * after finishing do nothing.
     */
    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        switch (phase) {
            case WALK -> tickWalk(world);
            case OPEN -> tickOpen(world);
            case TAKE -> tickTake(world);
            default -> { }
        }
    }

    /**
     * The first call only builds and sorts the list and starts the walk to the nearest container,
     * without ticking it. Every later call ticks the walk and moves to OPEN once it reports done,
     * whatever the walk's outcome.
     */
    private void tickWalk(net.minecraft.server.level.ServerLevel world) {
        if (chests == null) {
            chests = containersNear(world, storage, searchRadius);
            if (chests.isEmpty()) { finish("no chest, barrel or shulker within " + searchRadius + " of " + storage.toShortString()); return; }
            net.minecraft.core.BlockPos here = player.blockPosition();
            chests.sort((a, b) -> Double.compare(a.distSqr(here), b.distSqr(here)));
            idx = 0;
            walk = new GotoProcess(player, chests.get(0), 2);
            walk.allowElytra = allowElytra;
            return;
        }
        walk.tick();
        if (!walk.isDone()) return;
        walk = null;
        openTick = 0;
        phase = Phase.OPEN;
    }

    private void tickOpen(net.minecraft.server.level.ServerLevel world) {
        BlockPos chest = chests.get(idx);
        // With openTick starting at 0, the first OPEN tick only counts to 1. The second faces and
        // uses the container and counts to 2. The third counts to 3 and switches to TAKE, which
        // leaves a tick between the use and the reading.
        if (openTick == 1) {
            // Face the chest, then use it.
            net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
            net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.atCenterOf(chest).subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            // Yaw uses atan2(-dx, dz), where 0 faces +z; a target straight along +x gives -90
            // degrees. Pitch is negated because positive pitch looks down.
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
            net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                    net.minecraft.world.phys.Vec3.atCenterOf(chest), net.minecraft.core.Direction.UP, chest, false);
            // The hit is on the top face at the block centre with an empty item, so this is a
            // plain block use from the main hand.
            player.gameMode.useItemOn(player, world, net.minecraft.world.item.ItemStack.EMPTY,
                    net.minecraft.world.InteractionHand.MAIN_HAND, hit);
        }
        if (++openTick < 3) return;
        phase = Phase.TAKE;
    }

    /**
     * Reads and writes the container's block entity directly rather than through an open menu. A
     * block that is not a Container is passed over but still advances idx.
     */
    private void tickTake(net.minecraft.server.level.ServerLevel world) {
        BlockPos chest = chests.get(idx);
        var be = world.getBlockEntity(chest);
        if (be instanceof net.minecraft.world.Container container) {
            taken += takeFrom(container);
            // Lay the returned items back in.
            for (net.minecraft.world.item.Item item : returning) putBack(container, item);
        }
        if (player.containerMenu != null) player.closeContainer();

        // Checked after each container, so any remaining containers are skipped once the wants are
        // met.
        if (everythingFound()) { finish(null); return; }
        if (++idx >= chests.size()) {
            // Because taken counts every container so far, one useful container anywhere in the
            // list ends the run without a failure, even if wants remain unmet.
            finish(taken == 0 ? "nothing the repair needed was in the mend storage" : null);
            return;
        }
        // Phase returns to WALK with chests already set, so the next tick goes straight to ticking
        // this walk.
        walk = new GotoProcess(player, chests.get(idx), 2);
        walk.allowElytra = allowElytra;
        openTick = 0;
        phase = Phase.WALK;
    }

    /** Moves every carried stack of the item into the container, stopping
     *  once the container is full. */
    private void putBack(net.minecraft.world.Container container, net.minecraft.world.item.Item item) {
        // Each matching slot is copied, the copy is inserted, and whatever is left is written
        // back. A slot that fit completely becomes EMPTY, and a partly fitting one keeps the
        // remainder.
        var inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            var stack = inv.getItem(i);
            if (stack.isEmpty() || !stack.is(item)) continue;
            net.minecraft.world.item.ItemStack parcel = stack.copy();
            boolean all = insert(container, parcel);
            inv.setItem(i, parcel.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : parcel);
            if (!all) break;      // the storage filled up
        }
        container.setChanged();
    }

    private boolean insert(net.minecraft.world.Container container, net.minecraft.world.item.ItemStack parcel) {
        // First pass tops up existing stacks with the same item and components. Example: a parcel
        // of 40 against a stack of 50 with max 64 merges 14 here, and the second pass places the
        // other 26 in an empty slot.
        for (int i = 0; i < container.getContainerSize() && !parcel.isEmpty(); i++) {
            var stack = container.getItem(i);
            if (stack.isEmpty() || !net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, parcel)) continue;
            int room = stack.getMaxStackSize() - stack.getCount();
            if (room <= 0) continue;
            int move = Math.min(room, parcel.getCount());
            stack.grow(move); parcel.shrink(move); container.setItem(i, stack);
        }
        for (int i = 0; i < container.getContainerSize() && !parcel.isEmpty(); i++) {
            if (!container.getItem(i).isEmpty()) continue;
            container.setItem(i, parcel.copy());
            // Emptying the parcel stops both loops, so the method reports that everything fit.
            parcel.setCount(0);
        }
        return parcel.isEmpty();
    }

    /** True once every exact item is carried in the wanted amount and there is
     *  a good tool for every wanted family. */
    private boolean everythingFound() {
        // An empty wants list counts as everything found.
        for (Want w : wants) {
            if (w.item() != null) {
                if (carried(w.item()) < w.amount()) return false;
                continue;
            }
            if (!hasTool(w.family())) return false;
        }
        return true;
    }

    private int carried(net.minecraft.world.item.Item item) {
        var inv = player.getInventory();
        int n = 0;
        // Matches by item only, ignoring components, and sums over the slots indexed up to
        // getNonEquipmentItems().size().
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    private boolean hasTool(String family) {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            var st = inv.getItem(i);
            if (st.isEmpty() || st.getMaxDamage() <= 0 || !family.equals(EnderStow.familyOf(st))) continue;
            // The test is strictly greater than 100: max damage 250 with 150 damage leaves exactly
            // 100, which does not count.
            if (st.getMaxDamage() - st.getDamageValue() > 100) return true;
        }
        return false;
    }

    /** Take what the bot still needs from the container that was just opened.
     *  Exact items go by count; a matching tool goes as its whole stack. */
    private int takeFrom(net.minecraft.world.Container container) {
        int got = 0;
        for (Want want : wants) {
            // The missing amount is computed once per want. Wanting 10 while carrying 3 gives 7,
            // so a 5-stack and then a 64-stack yield 5 and 2. For tools it is 0 if a good one is
            // carried, else 1.
            int stillWant = want.item() != null ? want.amount() - carried(want.item()) : hasTool(want.family()) ? 0 : 1;
            if (stillWant <= 0) continue;
            for (int i = 0; i < container.getContainerSize() && stillWant > 0; i++) {
                ItemStack st = container.getItem(i);
                if (st.isEmpty()) continue;
                // A tool only counts as a spare with more than 100 durability left.
                boolean match = want.item() != null ? st.is(want.item())
                        : want.family().equals(EnderStow.familyOf(st)) && st.getMaxDamage() > 0
                        && st.getMaxDamage() - st.getDamageValue() > 100;
                if (!match) continue;
                // A tool moves as its whole stack, after which stillWant drops to zero or below
                // and ends the scan.
                int move = want.item() != null ? Math.min(stillWant, st.getCount()) : st.getCount();
                ItemStack parcel = st.copy();
                parcel.setCount(move);
                // A failed hand-off abandons only this want; the next want still gets its own
                // scan.
                if (!giveToBot(parcel)) break;      // no room in the bot
                st.shrink(move);
                container.setItem(i, st.isEmpty() ? ItemStack.EMPTY : st);
                container.setChanged();
                stillWant -= move;
                got += move;
            }
        }
        return got;
    }

    /**
     * Merges only into one existing stack that can hold the whole piece, never splitting it.
     * Carrying 60 of a 64-max item and receiving 10 sends the 10 to an empty slot instead. Returns
     * false and changes nothing when neither option works.
     */
    private boolean giveToBot(net.minecraft.world.item.ItemStack piece) {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            var st = inv.getItem(i);
            if (!st.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(st, piece)
                    && st.getCount() + piece.getCount() <= st.getMaxStackSize()) {
                st.grow(piece.getCount());
                inv.setItem(i, st);
                return true;
            }
        }
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            if (inv.getItem(i).isEmpty()) { inv.setItem(i, piece.copy()); return true; }
        }
        return false;
    }

    /** Every container block within the radius — chests, barrels, shulkers as
     *  placed blocks. */
    public static List<BlockPos> containersNear(net.minecraft.server.level.ServerLevel world, BlockPos centre, int radius) {
        // Scans a cube of side 2r+1, so radius 8 means 4913 block lookups, and a negative radius
        // returns an empty list. Matching is by registry path text, so any path containing "chest"
        // (trapped_chest too) or "shulker_box" (the coloured ones too) is included.
        List<BlockPos> out = new ArrayList<>();
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++) {
                    BlockPos p = centre.offset(x, y, z);
                    String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                            .getKey(world.getBlockState(p).getBlock()).getPath();
                    if (id.contains("chest") || id.equals("barrel") || id.contains("shulker_box")) out.add(p);
                }
        return out;
    }

    /** How many of an item sit in the mend storage. */
    public static int stocked(net.minecraft.server.level.ServerLevel world, BlockPos centre, int radius,
                              net.minecraft.world.item.Item item) {
        int n = 0;
        for (BlockPos p : containersNear(world, centre, radius)) {
            if (!(world.getBlockEntity(p) instanceof net.minecraft.world.Container inv)) continue;
            // Sums matching items across all container slots, by item only and regardless of
            // components.
            for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        }
        return n;
    }

    /** The spare of a family with the most durability left in the mend
     *  storage, or EMPTY if there is none. */
    public static net.minecraft.world.item.ItemStack bestSpare(net.minecraft.server.level.ServerLevel world,
                                                               BlockPos centre, int radius,
                                                               String family) {
        net.minecraft.world.item.ItemStack best = net.minecraft.world.item.ItemStack.EMPTY;
        for (BlockPos p : containersNear(world, centre, radius)) {
            if (!(world.getBlockEntity(p) instanceof net.minecraft.world.Container inv)) continue;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                var st = inv.getItem(i);
                if (st.isEmpty() || st.getMaxDamage() <= 0 || !family.equals(EnderStow.familyOf(st))) continue;
                // Unlike hasTool and takeFrom, no 100-durability floor applies here, and the
                // strict comparison keeps the first stack found when two tie.
                if (best.isEmpty() || st.getMaxDamage() - st.getDamageValue()
                        > best.getMaxDamage() - best.getDamageValue()) best = st;
            }
        }
        return best;
    }

    /**
     * DONE is set only by finish and cancel.
     */
    private enum Phase { WALK, OPEN, TAKE, DONE }
}
