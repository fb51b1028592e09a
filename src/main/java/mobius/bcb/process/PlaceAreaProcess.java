package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;

/**
 * Fills a rectangular area, given its two corner positions, with a single block item: walks to each waiting cell
 * (nearest first) and places the block there via {@link PlaceProcess}, until every cell is handled. Cells that end
 * up without the block are counted as skipped.
 */
public class PlaceAreaProcess {

    private final EntityPlayerMPFake player;
    private final Item item;
    private final List<BlockPos> todo = new ArrayList<>();   // cells still to place, sorted nearest first
    private PlaceProcess current = null;

    private final BlockPos storagePos;   // optional: a stockpile to restock the block from when the inventory runs dry
    private final int storageRadius;

    // Mid-build restock: GotoProcess to the stockpile → use it once to open it from reach → take the block → close.
    private java.util.List<BlockPos> restockChests = null;
    private int restockIdx = 0;
    private int restockTick = 0;
    private GotoProcess restockGoto = null;
    private boolean restockTried = false;   // only refill from the stockpile once per "ran dry" episode

    private int placed = 0;     // placed successfully
    private int skipped = 0;    // cells we couldn't reach / couldn't place
    private boolean done = false;
    private String failure = null;
    private net.minecraft.core.BlockPos currentTarget;

    public PlaceAreaProcess(EntityPlayerMPFake player, Item item, BlockPos corner1, BlockPos corner2) {
        this(player, item, corner1, corner2, null, 0);
    }

    /** As above, but when the build runs out of {@code item} it walks to {@code storagePos} (within {@code storageRadius})
        to restock instead of stopping. Pass a null storagePos to stop when out of blocks. */
    public PlaceAreaProcess(EntityPlayerMPFake player, Item item, BlockPos corner1, BlockPos corner2,
                            BlockPos storagePos, int storageRadius) {
        this.player = player;
        this.item = item;
        this.storagePos = storagePos;
        this.storageRadius = storageRadius;
        // Take min and max per axis so the corners may be given in any order. Corners (0,0,0) and
        // (2,1,3) give 3×2×4 = 24 cells, and equal corners give a single cell.
        int x0 = Math.min(corner1.getX(), corner2.getX()), x1 = Math.max(corner1.getX(), corner2.getX());
        int y0 = Math.min(corner1.getY(), corner2.getY()), y1 = Math.max(corner1.getY(), corner2.getY());
        int z0 = Math.min(corner1.getZ(), corner2.getZ()), z1 = Math.max(corner1.getZ(), corner2.getZ());
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    todo.add(new net.minecraft.core.BlockPos(x, y, z));
        net.minecraft.core.BlockPos here = player.blockPosition();
        // The first ordering is by distance from where the bot stands now. It is redone before
        // every pick, because the bot moves.
        todo.sort((p1, p2) -> Double.compare(p1.distSqr(here), p2.distSqr(here)));
    }

    public boolean isDone() { return done; }
    public String failure() { return failure; }
    /**
     * The total counts the cell in flight as well. With 5 placed, 1 skipped, 10 waiting and one
     * current, this shows "5/17".
     */
    public String describe() {
        return "placing " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath()
                + " " + placed + "/" + (placed + skipped + todo.size() + (current == null ? 0 : 1));
    }

    public void cancel() {
        if (current != null) { current.cancel(); current = null; }
        if (restockGoto != null) { restockGoto.cancel(); restockGoto = null; }
        done = true;
    }

    public void tick() {
        if (done) return;
        net.minecraft.server.level.ServerLevel world = player.level();

        // Mid-build restock runs first so a refill in progress is never interrupted.
        if (tickRestock(world)) return;

        if (current != null) {
            current.tick();
            if (!current.isDone()) return;
            // The result is judged by the world, not by PlaceProcess.isFailed(). A failed attempt
            // whose block appeared anyway counts as placed, and a "success" that later vanished
            // counts as skipped.
            if (world.getBlockState(currentTarget).getBlock() == net.minecraft.world.level.block.Block.byItem(item)) {
                placed++;
            } else {
                skipped++;
            }
            current = null;
        }
        // Checked only after the current cell is settled and before a new one is taken, so a
        // restock never starts in the middle of a placement, nor once no cell is left.
        if (!carrying() && !todo.isEmpty()) {
            // Out of blocks: walk to the stockpile to refill instead of stopping.
            if (startRestock(world)) return;
            // startRestock returns false when there is no stockpile, the one refill for this dry
            // spell is spent, or nothing usable lies in range. The build then ends with cells
            // still listed.
            finish(null);   // done — but we ran out of blocks before covering the area
            return;
        }
        // Pick the next waiting cell, nearest first.
        net.minecraft.core.BlockPos here = player.blockPosition();
        // Re-sorting from the current position on every pick gives a greedy nearest-next walk. It
        // costs a full sort of the remaining cells per cell.
        todo.sort((p1, p2) -> Double.compare(p1.distSqr(here), p2.distSqr(here)));
        while (!todo.isEmpty()) {
            net.minecraft.core.BlockPos p = todo.remove(0);
            // A cell that already holds the block is counted as skipped, not placed, so "placed"
            // counts only our own successes.
            if (world.getBlockState(p).getBlock() == net.minecraft.world.level.block.Block.byItem(item)) {
                skipped++;          // already placed (by us or anyone)
                continue;
            }
            currentTarget = p;
            current = new PlaceProcess(player, item, p);
            return;
        }
        finish(null);
    }

    // ---- Mid-build restock primitives ------------------------------------------------------------------------------------

    /** Out of {@code item} mid-build and a stockpile is on hand → start walking to it to refill. If we get there with the
        block we build on; if not, the refill attempt is spent (see {@link #tickRestock}) and the build stops then. */
    private boolean startRestock(net.minecraft.server.level.ServerLevel world) {
        // restockTried is cleared again only at the end of tickRestock, and only when blocks were
        // obtained.
        if (restockTried || storagePos == null) return false;   // no stockpile, or already refilled once this episode
        restockTried = true;
        restockChests = new java.util.ArrayList<>();
        // This scans a cube of (2r+1)³ positions around storagePos. r = 2 checks 125 cells, and r
        // = 0 checks only storagePos itself.
        for (int dx = -storageRadius; dx <= storageRadius; dx++)
            for (int dy = -storageRadius; dy <= storageRadius; dy++)
                for (int dz = -storageRadius; dz <= storageRadius; dz++) {
                    net.minecraft.core.BlockPos p = storagePos.offset(dx, dy, dz);
                    String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(world.getBlockState(p).getBlock()).getPath();
                    // Containers are matched by the text of their registry path. Only ones whose
                    // block entity is a Container actually yield items in tickRestock.
                    if (id.contains("chest") || id.equals("barrel") || id.contains("shulker_box")) restockChests.add(p);
                }
        // A null list keeps tickRestock idle, so the caller falls through to finish().
        if (restockChests.isEmpty()) { restockChests = null; return false; }
        net.minecraft.core.BlockPos here = player.blockPosition();
        restockChests.sort((p1, p2) -> Double.compare(p1.distSqr(here), p2.distSqr(here)));
        restockIdx = 0;
        restockTick = 0;
        restockGoto = new GotoProcess(player, restockChests.get(0), 2);
        restockGoto.allowElytra = true;
        mobius.bcb.BotUtils.broadcastError(player, "§c[Möbius Automata] §7Out of " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath()
                + " — fetching more from storage.");
        return true;
    }

    /** Walk to a chest, use it once to open it, pull up to (cells left + 1) of the block, close. Iterates the chests
        found until the inventory carries some or they're all done. */
    private boolean tickRestock(net.minecraft.server.level.ServerLevel world) {
        if (restockChests == null) return false;
        if (restockGoto != null) {
            restockGoto.tick();
            if (!restockGoto.isDone()) return true;
            restockGoto = null;
            restockTick = 0;
        }
        // Timing after arrival: the arrival tick only counts, the next tick uses the chest, and
        // the tick after that withdraws.
        net.minecraft.core.BlockPos chest = restockChests.get(restockIdx);
        if (restockTick == 1) {
            // Face the chest and use it once to open it from reach.
            net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
            net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.atCenterOf(chest).subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
            net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                    net.minecraft.world.phys.Vec3.atCenterOf(chest), net.minecraft.core.Direction.UP, chest, false);
            // An empty stack is used, so the click acts on the block itself rather than on any
            // held item.
            player.gameMode.useItemOn(player, world, net.minecraft.world.item.ItemStack.EMPTY,
                    net.minecraft.world.InteractionHand.MAIN_HAND, hit);
        }
        restockTick++;
        if (restockTick < 3) return true;
        // Withdraw up to (cells still to place + 1) of the block from the open chest.
        net.minecraft.world.level.block.entity.BlockEntity be = world.getBlockEntity(chest);
        if (be instanceof net.minecraft.world.Container container) {
            // The bound is cells waiting plus one. With 40 cells left, up to 41 are taken across
            // all matching slots.
            int need = todo.size() + 1;
            for (int i = 0; i < container.getContainerSize() && need > 0; i++) {
                net.minecraft.world.item.ItemStack st = container.getItem(i);
                if (st.getItem() != item) continue;
                int take = Math.min(need, st.getCount());
                net.minecraft.world.item.ItemStack parcel = st.copyWithCount(take);
                player.getInventory().add(parcel);
                // The source is shrunk only by what actually went into the inventory, so nothing
                // is lost or duplicated. A zero move means the inventory is full, so scanning
                // stops.
                int moved = take - parcel.getCount();   // add() may take less (inventory filled up)
                if (moved <= 0) break;
                st.shrink(moved);
                container.setItem(i, st.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : st);
                need -= moved;
            }
            // Marks the block entity dirty so the withdrawal is saved with the chunk.
            container.setChanged();
        }
        // Closes the menu that the use at restockTick 1 may have opened.
        if (player.containerMenu != null) player.closeContainer();
        if (!carrying()) {
            restockIdx++;
            if (restockIdx < restockChests.size()) { restockGoto = new GotoProcess(player, restockChests.get(restockIdx), 2); return true; }
        }
        if (carrying()) restockTried = false;   // got some — re-arm, so this build can refill again if it runs dry again
        restockChests = null;
        // Returning false lets tick() carry on this same tick. If still empty-handed, startRestock
        // refuses because restockTried is set, and the build finishes.
        return false;                           // carrying (build continues) or done with the chests (the build stops)
    }

    private boolean carrying() {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // Only the non-equipment slots are scanned, so the block held in armour or the offhand
        // does not count as carrying.
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++)
            if (inv.getItem(i).is(item)) return true;
        return false;
    }

    private void finish(String why) {
        failure = why;
        done = true;
        String what = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath();
        mobius.bcb.BotUtils.broadcastError(player, (why == null
                ? "§c[Möbius Automata] §7Placed " + placed + " " + what
                    + (skipped > 0 ? " (" + skipped + " spots skipped)" : "")
                    + (todo.isEmpty() ? "" : " — out of " + what + ", " + todo.size() + " spots left") + "."
                : "§c[Möbius Automata] §7Placing " + what + " stopped — " + why + "."));
    }
}
