/*
 * Runs a fake player through a tick-driven state machine that fishes until the count is reached.
 * FIND picks a standing block with two open water blocks ahead of it, WALK gets there with a
 * GotoProcess, CAST aims and throws, WAIT watches the bobber, and REEL counts what reached the
 * pack. When the pack is full, STORE unloads the catch through a StoreProcess. The phases share
 * `phase` and `phaseTicks`, which `setPhase` always resets together, along with the spot, the
 * facing and the bad-spot set that carries over between scans. The caller ticks it until `isDone`,
 * and calls `updatePlayer` when the entity is replaced.
 */
package mobius.bcb.process;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import carpet.fakes.ServerPlayerInterface;
import carpet.patches.EntityPlayerMPFake;
import mobius.bcb.Amount;
import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Fishes until the count is reached: finds open water near the bot, walks to a spot on its edge,
 * faces the water and casts the rod. A bite shows the way any onlooker sees it, the bobber dipping
 * under; the rod then reels the catch in and is cast again. With the pack full and a gather
 * storage set, the catch is emptied there first.
 */
public class FishProcess {
    /**
     * The scan box is 33 × 9 × 33 blocks around the feet, about 9,800 positions checked on each
     * FIND.
     */
    private static final int SCAN_RADIUS = 16;
    private static final int SCAN_HEIGHT = 4;
    /** Ticks the bobber floats before a dip counts, so the splash of landing is not taken for a bite. */
    private static final int SETTLE_TICKS = 20;
    /**
     * A bite counts when the bobber's vertical speed drops below this, that is, when it sinks
     * faster than 0.1 blocks per tick.
     */
    private static final double DIP = -0.1;
    /** A cast still out of water after this long missed the water; one without a bite this long is cast again. */
    private static final int LAND_TICKS = 60;
    /**
     * Counted from entering WAIT, including the flight before landing. After 1200 ticks with
     * neither bite nor miss, the rod is reeled in and the phase goes back to CAST.
     */
    private static final int GIVE_UP_TICKS = 1200;
    /** Ticks a reeled-in catch has to reach the pack. */
    private static final int CATCH_TICKS = 40;
    /**
     * Shared by FIND and CAST, since the rod can vanish from the inventory at either point.
     */
    private static final String NO_ROD = "Cannot fish without a fishing rod.";

    /**
     * Passed on to each new GotoProcess and StoreProcess. A null `storagePos` makes a full pack
     * end the run instead of unloading it.
     */
    public boolean allowElytra;
    public BlockPos storagePos;
    public int storageRadius;

    private enum Phase { FIND, WALK, CAST, WAIT, REEL, STORE }

    /**
     * Not final, because `updatePlayer` swaps in a new entity.
     */
    private EntityPlayerMPFake player;
    /**
     * `describe` shows `Integer.MAX_VALUE` as endless. Because the check happens only after a
     * catch, a count of 0 or less still ends after one fish: caught becomes 1, which is >= 0.
     */
    private final int count;
    /**
     * Spots are only ever added here, when a walk fails to arrive or a cast misses the water. They
     * stay excluded from FIND for the life of this process.
     */
    private final Set<BlockPos> badSpots = new HashSet<>();
    /**
     * Insertion order is kept, so STORE unloads kinds in the order they were first caught.
     */
    private final Set<Item> catchItems = new LinkedHashSet<>();
    private Phase phase = Phase.FIND;
    private BlockPos spot;
    private Direction facing;
    private GotoProcess walk;
    private StoreProcess store;
    /**
     * Pack counts taken just before reeling in; REEL compares against them to spot the catch.
     */
    private Map<Item, Integer> beforeReel;
    private int caught = 0;
    private int phaseTicks = 0;
    private int wetTicks = 0;
    private boolean done = false;

    /**
     * The process starts in FIND on its first tick.
     */
    public FishProcess(EntityPlayerMPFake player, int count) {
        this.player = player;
        this.count = count;
    }

    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        // Eating would take the rod out of the hand while the bobber is out.
        if ((phase == Phase.FIND || phase == Phase.WALK) && BotUtils.tryEatIfHungry(player, 6)) return;
        // The counter rises before the handler runs, so the first tick of a phase sees 1.
        phaseTicks++;
        switch (phase) {
            case FIND -> tickFind(world);
            case WALK -> tickWalk();
            case CAST -> tickCast(world);
            case WAIT -> tickWait(world);
            case REEL -> tickReel();
            case STORE -> tickStore();
        }
    }

    private void setPhase(Phase p) { phase = p; phaseTicks = 0; }

    /**
     * A null reason means the count was reached. `cancel` also discards any bobber still out and
     * stops the action pack.
     */
    private void finish(String why) {
        done = true;
        cancel();
        if (why == null) BotUtils.broadcast(player, "§c[Möbius Automata] §7Caught " + caught + " fish.");
        else BotUtils.broadcastError(player, "§c[Möbius Automata] §7" + why);
    }

    /** Water with air above it. */
    private static boolean openWater(ServerLevel world, BlockPos p) {
        // Any block whose fluid state is water qualifies, so flowing water counts as well as
        // source blocks.
        return world.getFluidState(p).is(FluidTags.WATER) && world.getBlockState(p.above()).isAir();
    }

    /** The nearest place to stand with two blocks of open water in front of it. */
    private void tickFind(ServerLevel world) {
        // The whole inventory is searched, not just the hotbar; CAST moves the rod into the hand
        // later.
        if (player.getInventory().countItem(Items.FISHING_ROD) == 0) { finish(NO_ROD); return; }
        BlockPos feet = player.blockPosition();
        // Cleared first so that a scan finding nothing leaves it null for the check below.
        spot = null;
        double best = Double.MAX_VALUE;
        // `betweenClosed` yields one reused mutable position, which is why the chosen one is
        // copied with `immutable()`.
        for (BlockPos p : BlockPos.betweenClosed(feet.offset(-SCAN_RADIUS, -SCAN_HEIGHT, -SCAN_RADIUS),
                feet.offset(SCAN_RADIUS, SCAN_HEIGHT, SCAN_RADIUS))) {
            // Only a strictly nearer spot can win, so on equal distance the first one found in
            // iteration order is kept.
            if (p.distSqr(feet) >= best || badSpots.contains(p) || !MovementHelper.canStandAt(world, p)) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Water is looked for one block below foot level and one and two blocks out.
                // Standing at (10,64,10) facing east, the checks are (11,63,10) and (12,63,10).
                BlockPos water = p.below().relative(d);
                if (openWater(world, water) && openWater(world, water.relative(d))) {
                    best = p.distSqr(feet);
                    spot = p.immutable();
                    facing = d;
                    // The first horizontal direction with open water wins for this spot.
                    break;
                }
            }
        }
        if (spot == null) { finish("No open water nearby (" + caught + " caught)."); return; }
        // Cleared so WALK builds a fresh GotoProcess toward the new spot.
        walk = null;
        setPhase(Phase.WALK);
    }

    private void tickWalk() {
        // Checked before any walk is made, so a bot already on the spot casts at once.
        if (player.blockPosition().equals(spot)) {
            if (walk != null) { walk.cancel(); walk = null; }
            setPhase(Phase.CAST);
            return;
        }
        if (walk == null) {
            walk = new GotoProcess(player, spot, 0);
            walk.allowElytra = allowElytra;
        }
        walk.tick();
        if (walk.isDone() || walk.isFailed()) {
            walk = null;
            // A walk that reports done but stopped short is handled like a failure.
            if (player.blockPosition().equals(spot)) { setPhase(Phase.CAST); return; }
            badSpots.add(spot);
            setPhase(Phase.FIND);
        }
    }

    private void useRod(ServerLevel world) {
        // With no bobber out this casts, and with one out it reels in, as the fishing rod does.
        player.gameMode.useItem(player, world, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    private void tickCast(ServerLevel world) {
        // The bot was pushed off the spot, so the scan runs again rather than casting from
        // elsewhere.
        if (!player.blockPosition().equals(spot)) { setPhase(Phase.FIND); return; }
        if (BotUtils.selectItem(player, Items.FISHING_ROD) < 0) { finish(NO_ROD); return; }
        // Checked before every cast, so a reeled catch always has a free slot to land in.
        if (isPackFull()) {
            if (storagePos == null) finish("The pack is full and no gather storage is set (" + caught + " caught).");
            else setPhase(Phase.STORE);
            return;
        }
        var ap = ((ServerPlayerInterface) player).getActionPack();
        ap.stopMovement();
        // Aims at the centre of the farther water block raised by half a block, which is its top
        // surface.
        ap.lookAt(Vec3.atCenterOf(spot.below().relative(facing).relative(facing)).add(0, 0.5, 0));
        // The rod is used only with no bobber out; using it with one out would reel in instead.
        if (player.fishing == null) useRod(world);
        wetTicks = 0;
        setPhase(Phase.WAIT);
    }

    private void tickWait(ServerLevel world) {
        FishingHook hook = player.fishing;
        // The bobber is gone, so the phase returns to CAST to throw again.
        if (hook == null) { setPhase(Phase.CAST); return; }
        if (hook.isInWater()) wetTicks++;
        boolean bite = wetTicks > SETTLE_TICKS && hook.getDeltaMovement().y < DIP;
        // The bobber never touched water in more than 60 ticks, so the cast landed elsewhere.
        boolean missed = wetTicks == 0 && phaseTicks > LAND_TICKS;
        if (!bite && !missed && phaseTicks <= GIVE_UP_TICKS) return;
        // Taken before `useRod` so that anything the reel brings in shows up as a rise.
        beforeReel = pack();
        useRod(world);
        // A miss rules out this spot and scans for another. A timeout just casts again from the
        // same place.
        if (missed) { badSpots.add(spot); setPhase(Phase.FIND); }
        else setPhase(bite ? Phase.REEL : Phase.CAST);
    }

    /** Counts the catch once it is in the pack; a fish that got away just means another cast. */
    private void tickReel() {
        boolean landed = false;
        // Any item whose count rose since `beforeReel` is taken as catch and remembered for STORE.
        for (Map.Entry<Item, Integer> e : pack().entrySet()) {
            if (e.getValue() > beforeReel.getOrDefault(e.getKey(), 0)) { catchItems.add(e.getKey()); landed = true; }
        }
        if (!landed) {
            // Nothing arrived within 40 ticks, so it is cast again and `caught` is left as it was.
            if (phaseTicks > CATCH_TICKS) setPhase(Phase.CAST);
            return;
        }
        // One reel counts as one fish, however many kinds rose.
        caught++;
        if (caught >= count) finish(null);
        else setPhase(Phase.CAST);
    }

    /** Stores each kind of catch in turn, then goes back to the water. */
    private void tickStore() {
        if (store == null) {
            // Takes the first remembered catch kind still in the inventory, so kinds already
            // unloaded are skipped.
            Item next = catchItems.stream().filter(i -> player.getInventory().countItem(i) > 0).findFirst().orElse(null);
            if (next == null) {
                // No catch is left to unload yet the pack is still full, so the slots hold other
                // items and fishing cannot go on.
                if (isPackFull()) finish("The pack is full (" + caught + " caught).");
                else setPhase(Phase.FIND);
                return;
            }
            store = new StoreProcess(player, next, Amount.parse("all"), storagePos, storageRadius);
            store.allowElytra = allowElytra;
        }
        store.tick();
        // When a store succeeds, `store` is cleared and the next tick picks the next kind.
        if (!store.isDone()) return;
        String why = store.failure();
        store = null;
        if (why != null) finish("The pack and the gather storage are full (" + caught + " caught).");
    }

    private Map<Item, Integer> pack() {
        Map<Item, Integer> m = new HashMap<>();
        // Slots 0–35 are the hotbar and main inventory; armor and offhand are left out.
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty()) m.merge(s.getItem(), s.getCount(), Integer::sum);
        }
        return m;
    }

    private boolean isPackFull() {
        // Full means no empty slot, so a slot holding a partial stack still counts as taken.
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).isEmpty()) return false;
        return true;
    }

    public boolean isDone() { return done; }

    public void cancel() {
        done = true;
        if (walk != null) { walk.cancel(); walk = null; }
        if (store != null) { store.cancel(); store = null; }
        // The bobber is removed without reeling, so nothing is caught on cancel.
        if (player.fishing != null) player.fishing.discard();
        ((ServerPlayerInterface) player).getActionPack().stopAll();
    }

    public String describe() {
        return "fishing (" + caught + "/" + (count == Integer.MAX_VALUE ? "∞" : String.valueOf(count)) + ")";
    }

    /**
     * The running walk is handed the new entity and keeps its path.
     */
    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        if (walk != null) walk.updatePlayer(p);
        // A store in progress holds the old entity: it starts again for the new one.
        if (store != null) { store.cancel(); store = null; }
    }
}
