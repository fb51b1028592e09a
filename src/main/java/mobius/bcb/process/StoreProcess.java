package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.List;

import mobius.bcb.Amount;
import mobius.bcb.BotUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Walks to the nearest container within the radius of the storage position
 * and moves the requested amount of an item from the fighter into it.
 *
 * Procedure (per chest):
 *  1. Pathfind (walkable-end) to the nearest chest/barrel/shulker box
 *     within the scan radius of the anchor.
 *  2. Find how much of the target item is actually being carried, cap the
 *     request to that — never fail just because the fighter has less than
 *     the user asked.
 *  3. Open the container by using it as a block.
 *  4. Insert into the container until we've moved `amount` items (or run out of
 *     space / items).
 *
 * If a container fills before the count is reached, the process advances to
 * the next chest within the scan radius.
 */
public class StoreProcess {

    /**
     * Moves through WALK, then OPEN, then DEPOSIT. DEPOSIT returns to WALK for the next container.
     */
    private enum Phase { WALK, OPEN, DEPOSIT, DONE }

    /** Let the fighter fly when walking to the storage. */
    public boolean allowElytra = false;

    private final EntityPlayerMPFake player;
    private final Item item;
    private final Amount amount;
    private final BlockPos storagePos;
    private final int storageRadius;

    private Phase phase = Phase.WALK;
    private List<BlockPos> chests;
    private int idx;
    private GotoProcess walk;
    private int openTick;
    private int wanted = -1;   // -1 = not resolved yet, computed at the first deposit tick that carries some
    private int moved;
    private boolean done;
    private String failure;

    /** Ticks spent waiting for items to arrive while carrying none. */
    private int waited;
    /**
     * 60 ticks, about 3 seconds.
     */
    private static final int WAIT_FOR_SUPPLY = 60;

    public StoreProcess(EntityPlayerMPFake player, Item item, Amount amount, BlockPos storagePos, int storageRadius) {
        this.player = player;
        this.item = item;
        this.amount = amount;
        this.storagePos = storagePos;
        this.storageRadius = storageRadius;
    }

    public boolean isDone() { return done; }
    public String failure() { return failure; }
    /**
     * max(wanted, 0) shows an unresolved -1 as 0.
     */
    public String describe() {
        String what = BuiltInRegistries.ITEM.getKey(item).getPath();
        return switch (phase) {
            case WALK -> "walking to storage with " + what;
            case OPEN, DEPOSIT -> "storing " + what + " " + moved + "/" + Math.max(wanted, 0);
            case DONE -> "stored " + moved + " " + what;
        };
    }
    /**
     * Sets done without calling finish, so failure stays null and no message is sent.
     */
    public void cancel() {
        if (walk != null) { walk.cancel(); walk = null; }
        done = true;
    }

    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        switch (phase) {
            case WALK -> tickWalk(world);
            case OPEN -> tickOpen(world);
            case DEPOSIT -> tickDeposit(world);
            default -> {}
        }
    }

    private void tickWalk(ServerLevel world) {
        // A null list means the scan has not run yet. It runs once. The cube holds (2r+1)³
        // positions, for example r = 8 gives 4913.
        if (chests == null) {
            chests = new ArrayList<>();
            // Scan a cube of the given radius around the storage anchor.
            int r = storageRadius;
            for (int x = -r; x <= r; x++)
                for (int y = -r; y <= r; y++)
                    for (int z = -r; z <= r; z++) {
                        BlockPos p = storagePos.offset(x, y, z);
                        String id = BuiltInRegistries.BLOCK.getKey(world.getBlockState(p).getBlock()).getPath();
                        // Matched by registry name substrings. A match without a Container block
                        // entity simply takes nothing in DEPOSIT.
                        if (id.contains("chest") || id.equals("barrel") || id.contains("shulker_box")) chests.add(p);
                    }
            if (chests.isEmpty()) { finish("no chest or barrel within " + storageRadius + " of " + storagePos.toShortString()); return; }
            // Prefer the one closest to where the fighter actually is.
            BlockPos here = player.blockPosition();
            // Sorted once by distance from the fighter at scan time and never re-sorted.
            chests.sort((a, b) -> Double.compare(a.distSqr(here), b.distSqr(here)));
            idx = 0;
            walk = new GotoProcess(player, chests.get(0), 2);
            walk.allowElytra = allowElytra;
            walk.preferWalkableEnd = true;
            return;
        }
        walk.tick();
        if (!walk.isDone()) return;
        walk = null;
        openTick = 0;
        phase = Phase.OPEN;
    }

    private void tickOpen(ServerLevel world) {
        BlockPos chest = chests.get(idx);
        // openTick starts at 0, so the use happens on the second OPEN tick and DEPOSIT starts on
        // the fourth.
        if (openTick == 1) {
            Vec3 eye = player.getEyePosition();
            Vec3 to = Vec3.atCenterOf(chest).subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
            // A made-up hit at the block's center on the top face, not a raycast.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(chest), Direction.UP, chest, false);
            player.gameMode.useItemOn(player, world, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        }
        if (++openTick >= 3) phase = Phase.DEPOSIT;
    }

    private void tickDeposit(ServerLevel world) {
        BlockPos chest = chests.get(idx);
        BlockEntity be = world.getBlockEntity(chest);
        int have = carried();

        // Work out how much we are allowed to take from the fighter.
        if (amount.isAll()) {
            // For "all", wanted is recomputed every deposit tick from what has been moved plus
            // what is still carried, less what "all - N" keeps.
            wanted = moved + amount.resolve(new ItemStack(item).getMaxStackSize(), have);
        } else if (wanted < 0 && have > 0) {
            // Resolved only once, against one full stack of the item and the count carried at that
            // moment. While none is carried it stays unresolved, and the wait below goes on.
            wanted = amount.resolve(new ItemStack(item).getMaxStackSize(), have);
            if (wanted > have) {                          // asked for more than we carry — store what we have
                BotUtils.broadcastError(player, "§c[Möbius Automata] §7Only carrying " + have + " "
                    + BuiltInRegistries.ITEM.getKey(item).getPath() + ", storing that.");
                wanted = have;
            }
        }
        if (wanted <= moved) {
            // Nothing in the pockets yet: wait a while for items to arrive
            // rather than finishing empty-handed.
            if (moved == 0 && have == 0 && ++waited <= WAIT_FOR_SUPPLY) return;
            // Reached after 60 ticks of carrying nothing, or once the target count has been met.
            if (moved == 0) BotUtils.broadcastError(player, "§c[Möbius Automata] §7Nothing to store — carrying no "
                + BuiltInRegistries.ITEM.getKey(item).getPath() + ".");
            finish(null);
            return;
        }
        waited = 0;

        // Writes straight into the Container, not through the opened menu, which is closed right
        // after.
        if (be instanceof Container container) moved += deposit(container, wanted - moved);
        if (player.containerMenu != null) player.closeContainer();

        if (moved >= wanted) {
            // An "all" request keeps depositing while any of the item is
            // still carried.
            if (amount.isAll() && carried() > 0) return;
            finish(null);
            return;
        }
        // This container could not take everything, so the next closest one is tried. When the
        // list runs out, the process fails.
        if (++idx >= chests.size()) {
            finish(moved == 0 ? "every chest near the storage is full" : "storage filled up after " + moved);
            return;
        }
        // chests is already filled, so tickWalk only ticks this walk.
        walk = new GotoProcess(player, chests.get(idx), 2);
        walk.allowElytra = allowElytra;
        walk.preferWalkableEnd = true;
        openTick = 0;
        phase = Phase.WALK;
    }

    /** Move up to max items of `item` from the inventory into the container. Returns the count moved. */
    private int deposit(Container container, int max) {
        Inventory inv = player.getInventory();
        int left = max;
        int put = 0;
        // Draws from non-equipment slots first, then the offhand. These are the same slots
        // carried() counts.
        for (int i = 0; i < inv.getNonEquipmentItems().size() && left > 0; i++) {
            var st = inv.getItem(i);
            if (st.isEmpty() || st.getItem() != item) continue;
            int give = Math.min(left, st.getCount());
            var parcel = st.copy();
            parcel.setCount(give);
            // insert() shrinks `parcel` down to the remainder that did not fit.
            insert(container, parcel);
            int went = give - parcel.getCount();
            // Stops at the first stack the container takes none of.
            if (went <= 0) break;
            st.shrink(went);
            inv.setItem(i, st.isEmpty() ? ItemStack.EMPTY : st);
            left -= went;
            put += went;
        }
        // Offhand counts too.
        if (left > 0) {
            var off = player.getOffhandItem();
            if (!off.isEmpty() && off.getItem() == item) {
                int give = Math.min(left, off.getCount());
                var parcel = off.copy();
                parcel.setCount(give);
                insert(container, parcel);
                int went = give - parcel.getCount();
                if (went > 0) {
                    off.shrink(went);
                    player.setItemSlot(EquipmentSlot.OFFHAND,
                            off.isEmpty() ? ItemStack.EMPTY : off);
                    put += went;
                }
            }
        }
        return put;
    }

    /** Vanilla-style insertion: top up matching stacks, then fill empty slots. Mutates {@code stack} by the amount placed. */
    private void insert(Container container, ItemStack stack) {
        // Pass 1 — existing stacks of the same type.
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            var cs = container.getItem(i);
            // Only tops up stacks that match in both item and components.
            if (cs.isEmpty() || !ItemStack.isSameItemSameComponents(cs, stack)) continue;
            int space = cs.getMaxStackSize() - cs.getCount();
            if (space <= 0) continue;
            int move = Math.min(space, stack.getCount());
            cs.grow(move);
            container.setItem(i, cs);
            stack.shrink(move);
        }
        // Pass 2 — empty slots.
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            // canPlaceItem lets the container refuse an item in a slot.
            if (container.getItem(i).isEmpty() && container.canPlaceItem(i, stack)) {
                var put = stack.copy();
                // Fills at most one stack per empty slot. A larger parcel spreads over several
                // slots.
                put.setCount(Math.min(stack.getCount(), put.getMaxStackSize()));
                container.setItem(i, put);
                stack.shrink(put.getCount());
            }
        }
    }

    private int carried() {
        Inventory inv = player.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.getItem() == item) n += st.getCount();
        }
        if (player.getOffhandItem().getItem() == item) n += player.getOffhandItem().getCount();
        return n;
    }

    /**
     * A null reason means success. Either way done is set and a message is broadcast.
     */
    private void finish(String why) {
        failure = why;
        phase = Phase.DONE;
        done = true;
        // Both outcomes are reported through broadcastError, with grey text after the prefix.
        String what = BuiltInRegistries.ITEM.getKey(item).getPath();
        BotUtils.broadcastError(player, why == null
            ? "§c[Möbius Automata] §7Stored " + moved + " " + what + "."
            : "§c[Möbius Automata] §7Could not store " + what + " — " + why + ".");
    }
}
