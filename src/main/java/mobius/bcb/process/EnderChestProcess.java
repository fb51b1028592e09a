package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobius.bcb.BotController;
import mobius.bcb.BotRegistry;
import mobius.bcb.BotUtils;
import mobius.bcb.EnderStore;
import mobius.bcb.EnderStow;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An enderchest visit, as a finite-state machine ticked once per server tick.
 *
 * <p>It finds an enderchest (a placed one nearby, the one it left standing
 * earlier, a placed one within scanning distance, or one from its pack set
 * down beside it), opens it, takes the fetch list out, stows spare items and
 * the stow list in, and, if it placed the chest itself, breaks it with silk
 * touch and picks it back up. Without silk touch the chest is left standing
 * and its position remembered. Items that do not fit stay in its pack and it
 * says so.
 */
public class EnderChestProcess {

    /**
     * enderSlot -1 takes the item from anywhere in the enderchest. Zero or more takes only from
     * that slot.
     */
    public record Fetch(Item item, int amount, int enderSlot) {
        public Fetch(Item item, int amount) { this(item, amount, -1); }
    }

    private enum Phase { FIND, WALK, WALK_OUT, PLACE, OPEN, TRANSFER, RECLAIM, DONE }

    /** How far a placed chest may be before it is ignored. */
    private static final int SCAN_R = 32;
    /** How far above or below a chest may sit and still be used without being seen. */
    private static final int MAX_DY = 8;

    private final EntityPlayerMPFake player;
    private final List<Fetch> fetch;
    private final List<net.minecraft.world.item.ItemStack> stow;

    /** Whether to stow the pack's spare items into the chest as well. */
    public boolean stowSpares = true;

    /** Items the bot is harvesting, passed on to the surplus check; {@code null} for none. */
    public java.util.Set<Item> harvest = null;

    private Phase phase = Phase.FIND;
    private BlockPos chest;
    /**
     * Only a chest set down by this visit is broken and picked back up.
     */
    private boolean placedIt; // did we put this chest down (→ pick it back up)
    private GotoProcess walk;
    private int tick;
    private int breakTick;
    private boolean breakStarted;
    private boolean done;
    private String failure;

    public EnderChestProcess(EntityPlayerMPFake player, List<Fetch> fetch, List<net.minecraft.world.item.ItemStack> stow) {
        this.player = player;
        // A null list is treated as empty.
        this.fetch = fetch == null ? List.of() : fetch;
        this.stow = stow == null ? List.of() : stow;
    }

    public boolean isDone() { return done; }
    public String failure() { return failure; }

    /** One phrase for where this visit has got to. */
    public String describe() {
        return switch (phase) {
            case FIND, WALK, WALK_OUT -> "going to its enderchest";
            case PLACE -> "setting its enderchest down";
            case OPEN, TRANSFER -> "at its enderchest";
            case RECLAIM -> "picking its enderchest back up";
            case DONE -> "done at its enderchest";
        };
    }

    /**
     * The phase is left as it was. done alone makes tick do nothing.
     */
    public void cancel() {
        if (walk != null) { walk.cancel(); walk = null; }
        done = true;
    }

    /** One tick. */
    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        switch (phase) {
            case FIND -> tickFind(world);
            case WALK -> tickWalk(world);
            case WALK_OUT -> {
                // walking to open ground before trying to set the chest down again
                if (walk == null) { phase = Phase.PLACE; tick = 0; break; }
                walk.tick();
                if (walk.isDone()) { walk = null; phase = Phase.PLACE; tick = 0; }
            }
            case PLACE -> tickPlace(world);
            case OPEN -> tickOpen(world);
            case TRANSFER -> tickTransfer(world);
            case RECLAIM -> tickReclaim(world);
            default -> { }
        }
    }

    // ---- find -------------------------------------------------------------

    private void tickFind(ServerLevel world) {
        BlockPos bot = player.blockPosition();
        // 1. the nearest placed enderchest close by
        BlockPos near = null;
        double nd = Double.MAX_VALUE;
        // Searches a 13 by 7 by 13 box around the bot and keeps the closest chest by squared
        // distance. On a tie, the first one found stays.
        for (int dx = -6; dx <= 6; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -6; dz <= 6; dz++) {
                    BlockPos q = bot.offset(dx, dy, dz);
                    if (!world.getBlockState(q).is(net.minecraft.world.level.block.Blocks.ENDER_CHEST)) continue;
                    double d = q.distSqr(bot);
                    if (d < nd) { nd = d; near = q; }
                }
        if (near != null) {
            chest = near;
            placedIt = false;
            walk = new GotoProcess(player, near, 2);
            phase = Phase.WALK;
            return;
        }
        // 2. the chest it left standing earlier, wherever it is, if it is still there
        BlockPos mine = EnderStore.standing(player);
        if (mine != null
                && world.getBlockState(mine).is(net.minecraft.world.level.block.Blocks.ENDER_CHEST)) {
            chest = mine;
            placedIt = false;
            walk = new GotoProcess(player, mine, 2);
            phase = Phase.WALK;
            return;
        }
        // 3. a placed one within scanning distance; far above or below only if it can be seen
        for (BlockPos p : BotUtils.scanForBlock(player, world,
                net.minecraft.world.level.block.Blocks.ENDER_CHEST, SCAN_R, MAX_DY)) {
            // The first chest from the scan that passes this check is taken.
            if (Math.abs(p.getY() - bot.getY()) > MAX_DY && !BotUtils.canSeeBlock(player, p)) continue;
            chest = p; placedIt = false;
            walk = new GotoProcess(player, p, 2);
            phase = Phase.WALK;
            return;
        }
        // 4. none around — place one from the pack, if it carries one
        if (EnderStore.carriesChest(player)) {
            phase = Phase.PLACE;
            tick = 0;
            return;
        }
        finish("no enderchest — none nearby and none in my pack");
    }

    private void tickWalk(ServerLevel world) {
        if (walk == null) { phase = Phase.OPEN; tick = 0; return; }
        walk.tick();
        if (!walk.isDone()) return;
        walk = null;
        // the chest is gone by the time we got there: look again
        if (chest != null && !world.getBlockState(chest).is(net.minecraft.world.level.block.Blocks.ENDER_CHEST)) {
            chest = null;
            phase = Phase.FIND;
            return;
        }
        phase = Phase.OPEN; tick = 0;
    }

    // ---- place one from the pack ------------------------------------------

    private void tickPlace(ServerLevel world) {
        // give up rather than trying forever
        if (++tick > 200) { finish("could not find room to set my enderchest down"); return; }
        // needs room: solid ground under it, and free space there and above
        BlockPos spot = freeSpotBeside(world);
        if (spot == null) {
            // Nowhere free beside us. Walk somewhere open and ask again,
            // a few times at most.
            if (++placeTries > 3) { finish("nowhere to set my enderchest down"); return; }
            BlockPos out = openGroundNearby(world);
            if (out == null) { finish("nowhere to set my enderchest down"); return; }
            walk = new GotoProcess(player, out, 1);
            phase = Phase.WALK_OUT;
            // Resetting tick gives each new spot its own 200-tick budget after a walk-out.
            tick = 0;
            return;
        }
        // A negative result means no enderchest could be put in hand.
        if (BotUtils.selectItem(player, Items.ENDER_CHEST) < 0) {
            finish("no enderchest — none nearby and none in my pack");
            return;
        }
        BlockPos against = spot.below();
        // This is the centre of the top face of the block below the spot. Clicking it with face UP
        // puts the chest into the spot itself.
        net.minecraft.world.phys.Vec3 hit = net.minecraft.world.phys.Vec3.atCenterOf(against)
                .add(0, 0.5, 0);
        lookAt(hit);
        ServerPlayer sp = player;
        sp.gameMode.useItemOn(sp, world, player.getMainHandItem(), net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(hit, net.minecraft.core.Direction.UP, against, false));
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        // The phase moves on only once the block really is an enderchest. A placement that did not
        // take is retried next tick.
        if (world.getBlockState(spot).is(net.minecraft.world.level.block.Blocks.ENDER_CHEST)) {
            chest = spot;
            placedIt = true;
            phase = Phase.OPEN;
            tick = 0;
        }
        // otherwise try again next tick; the tick limit above stops it
    }

    /**
     * Stow the pack's spare items into the chest. Fetched items count as
     * wanted unless their family is being replaced. Returns how many slots
     * were stowed.
     */
    private int tidy(Set<String> replacing) {
        if (!stowSpares) return 0;
        Map.Entry<String, BotController> ctrl = BotRegistry.entryFor(player);
        if (ctrl == null) return 0;
        Set<Item> wanted = new HashSet<>();
        for (Fetch f : fetch) {
            String fam = EnderStow.familyOf(new ItemStack(f.item()));
            if (replacing != null && fam != null && replacing.contains(fam)) continue;
            wanted.add(f.item());
        }
        List<Integer> spares = EnderStow.surplus(player, ctrl.getValue().getSettings(), harvest, wanted, replacing);
        return EnderStow.stow(player, spares);
    }

    /**
     * Walk toward the nearest dropped enderchest within reach that can be
     * picked up, so the bot collects it by standing on it.
     */
    private void walkOntoDroppedChest(ServerLevel world) {
        net.minecraft.world.phys.Vec3 pos = player.position();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                pos.x - 6, pos.y - 4, pos.z - 6, pos.x + 6, pos.y + 4, pos.z + 6);
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = world.getEntities(
                net.minecraft.world.entity.EntityTypes.ITEM, box,
                e -> !e.hasPickUpDelay() && e.getItem().is(Items.ENDER_CHEST));
        if (drops.isEmpty()) return;
        // Keeps the drop nearest the bot. Items still under pickup delay are filtered out above.
        net.minecraft.world.entity.item.ItemEntity target = drops.get(0);
        for (var d : drops)
            if (d.position().distanceToSqr(pos) < target.position().distanceToSqr(pos)) target = d;
        net.minecraft.world.phys.Vec3 to = target.position().subtract(pos);
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        carpet.helpers.EntityPlayerActionPack ap =
                ((carpet.fakes.ServerPlayerInterface) player).getActionPack();
        ap.look((float) Math.toDegrees(Math.atan2(-to.x, to.z)),
                (float) -Math.toDegrees(Math.atan2(to.y, dh)));
        // Walks forward only while more than 0.15 blocks away horizontally, so it stops over the
        // drop.
        ap.setForward(dh > 0.15 ? 1f : 0f);
        ap.setStrafing(0f);
        ap.setSprinting(false);
        player.setSprinting(false);
    }

    private int placeTries = 0;
    private int pickupWait = 0;

    /**
     * A spot two to five blocks out where the bot can stand with room above,
     * to walk to when there is no room beside it to set the chest down.
     */
    private BlockPos openGroundNearby(ServerLevel world) {
        BlockPos bot = player.blockPosition();
        // Rings go outward from 2 to 5, straight out before diagonals, so the nearest such spot is
        // returned.
        for (int r = 2; r <= 5; r++)
            for (int[] d : new int[][]{{r, 0}, {-r, 0}, {0, r}, {0, -r},
                    {r, r}, {-r, -r}, {r, -r}, {-r, r}}) {
                BlockPos p = bot.offset(d[0], 0, d[1]);
                // Also tries up to two blocks higher, so a step up still counts.
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos q = p.above(dy);
                    if (MovementHelper.canStandAt(world, q)
                            // and free space above it
                            && (world.getBlockState(q.above()).is(net.minecraft.world.level.block.Blocks.AIR)
                                    || world.getBlockState(q.above()).canBeReplaced()))
                        return q;
                }
            }
        return null;
    }

    private BlockPos freeSpotBeside(ServerLevel world) {
        BlockPos bot = player.blockPosition();
        // The chest's default state is used for the entity check, so an entity standing in the
        // spot rules it out.
        BlockState state = net.minecraft.world.level.block.Blocks.ENDER_CHEST.defaultBlockState();
        // straight out first, then diagonals, then two blocks out
        for (int[] off : new int[][]{{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1},{2,0},{-2,0},{0,2},{0,-2}}) {
            BlockPos p = bot.offset(off[0], 0, off[1]);
            if (!world.getBlockState(p).canBeReplaced()) continue;
            if (!MovementHelper.isSolid(world, p.below())) continue;
            if (!world.getBlockState(p.above()).canBeReplaced()) continue; // room above it
            // no entity in the way of the block
            if (!world.isUnobstructed(state, p, net.minecraft.world.phys.shapes.CollisionContext.empty())) continue;
            // not inside the bot
            if (new net.minecraft.world.phys.AABB(p).intersects(player.getBoundingBox())) continue;
            // and within 4.5 blocks' reach
            if (player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(p)) > 20.25) continue;
            return p;
        }
        return null;
    }

    // ---- open -------------------------------------------------------------

    private void tickOpen(ServerLevel world) {
        if (chest == null) { phase = Phase.FIND; return; }
        // The phase starts with tick at 0, so the chest is used on the second call and the
        // transfer begins on the third. That leaves a tick for the container to open.
        if (tick == 1) {
            lookAt(net.minecraft.world.phys.Vec3.atCenterOf(chest));
            // "use" the chest the way a player would, so it opens its container
            ServerPlayer sp = player;
            sp.gameMode.useItemOn(sp, world, net.minecraft.world.item.ItemStack.EMPTY,
                    net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(chest),
                            net.minecraft.core.Direction.UP, chest, false));
        }
        if (++tick >= 3) { phase = Phase.TRANSFER; tick = 0; }
    }

    // ---- transfer ---------------------------------------------------------

    private void tickTransfer(ServerLevel world) {
        // families of what is being fetched, handed to the first tidy
        java.util.Set<String> replacing = new java.util.HashSet<>();
        for (Fetch f : fetch) {
            String fam = EnderStow.familyOf(new net.minecraft.world.item.ItemStack(f.item()));
            if (fam != null) replacing.add(fam);
        }
        // Every fetched family goes in as being replaced. So fetched items of those families do
        // not count as wanted in this first pass.
        int tidied = tidy(replacing);
        for (Fetch f : fetch) {
            int got = f.enderSlot() >= 0
                    ? EnderStore.takeSlot(player, f.enderSlot(), f.amount())
                    : EnderStore.take(player, f.item(), f.amount());
            if (got < f.amount()) {
                BotUtils.broadcast(player,
                        "§7[Möbius Automata] Only " + got + " "
                        + new net.minecraft.world.item.ItemStack(f.item()).getHoverName().getString()
                        + " left in my enderchest.");
            }
        }
        // tidy again after fetching
        tidied += tidy(null);
        if (tidied > 0)
            BotUtils.broadcast(player, "§7[Möbius Automata] Enderchested " + tidied + " spare item(s).");
        for (net.minecraft.world.item.ItemStack s : stow) {
            net.minecraft.world.item.ItemStack left = EnderStore.put(player, s);
            if (!left.isEmpty())
                BotUtils.broadcastError(player, "§c[Möbius Automata] §7Enderchest is full — "
                        + left.getHoverName().getString() + " stayed in my pack.");
        }
        // close and reclaim: if we placed it down, break it back up and walk
        // over to pick it up
        if (player.containerMenu != null) player.closeContainer();
        phase = Phase.RECLAIM;
        breakTick = 0;
        breakStarted = false;
    }

    private void tickReclaim(ServerLevel world) {
        // A chest that was found rather than placed is never broken.
        if (!placedIt || chest == null) { finish(null); return; }
        // Without silk touch breaking it would drop obsidian, so leave it
        // standing and remember where, for the next visit to walk back to.
        if (!hasSilkTouch()) {
            BotUtils.broadcast(player, "§7[Möbius Automata] Leaving my enderchest standing at "
                    + chest.toShortString() + " — no silk touch to pick it back up.");
            EnderStore.noteStanding(player, chest);
            finish(null);
            return;
        }
        // break it: select the best tool, swing until air
        BotUtils.selectBestMiningTool(player, world.getBlockState(chest));
        // hold the silk touch item instead if the best tool lacks it;
        // only hotbar slots can be selected
        if (!silkInHand()) {
            int slot = silkSlot();
            // Slots 0 to 8 are the hotbar. Silk touch found in the main pack or the off hand is
            // swapped with what the selected slot holds.
            if (slot >= 0 && slot < 9) player.getInventory().setSelectedSlot(slot);
            else BotUtils.toHand(player, slot);
        }
        lookAt(net.minecraft.world.phys.Vec3.atCenterOf(chest));
        ServerPlayer sp = player;
        // start the break once
        if (!breakStarted) {
            sp.gameMode.handleBlockBreakAction(chest,
                    net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                    net.minecraft.core.Direction.UP, 384 /* max build height */, 0);
            breakStarted = true;
        }
        breakTick++;
        // swing so the work shows
        if (breakTick % 6 == 1) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        // report the break as finished on the second tick and every 40 ticks after
        if (breakTick == 2 || breakTick % 40 == 0)
            sp.gameMode.handleBlockBreakAction(chest,
                    net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                    net.minecraft.core.Direction.UP, 384, breakTick);
        // Broken: done once the chest is in the pack, otherwise walk onto the
        // drop, for up to 100 ticks.
        if (world.getBlockState(chest).isAir()) {
            if (EnderStore.carriesChest(player)) {
                // Clears the remembered position so a later visit does not walk back to it.
                EnderStore.noteStanding(player, null); // in the pack now, not the world
                finish(null); return;
            }
            walkOntoDroppedChest(world);
            // pickupWait is never reset, so all walking onto the drop shares one limit of 100
            // ticks. Once the chest is air, the 600-tick limit below no longer applies.
            if (++pickupWait > 100) finish(null);
            return;
        }
        // 600 ticks is 30 seconds at 20 ticks a second. This only counts while the chest still
        // stands.
        if (breakTick > 600) finish(null); // give up after 30 seconds
    }

    /** Does any slot hold a silk touch item? */
    private boolean hasSilkTouch() {
        return silkSlot() >= 0;
    }

    /** Is the bot actually holding it? A fake with silk touch in its pack and
     *  iron in its hand has no silk touch. */
    private boolean silkInHand() {
        return silkLevel(player.getInventory().getItem(player.getInventory().getSelectedSlot())) > 0;
    }

    /** Which inventory slot holds the silk touch, or {@code -1}. */
    private int silkSlot() {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++)
            if (silkLevel(inv.getItem(i)) > 0) return i;
        // the off hand counts too
        if (silkLevel(inv.getItem(40)) > 0) return 40;
        return -1;
    }

    /** The silk touch level on a stack, 0 when it has none. */
    private int silkLevel(net.minecraft.world.item.ItemStack st) {
        if (st.isEmpty()) return 0;
        net.minecraft.core.Registry<net.minecraft.world.item.enchantment.Enchantment> reg =
                player.level().registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
        java.util.Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.item.enchantment.Enchantment>> silk =
                reg.get(net.minecraft.world.item.enchantment.Enchantments.SILK_TOUCH);
        // If no silk touch is registered, every stack counts as having none, and a placed chest is
        // always left standing.
        if (silk.isEmpty()) return 0;
        return net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(silk.get(), st);
    }

    private void lookAt(net.minecraft.world.phys.Vec3 target) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 to = target.subtract(eye);
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        // Yaw 0 faces +z and -90 faces +x, hence atan2(-x, z). Pitch is negative looking up: a
        // target 1 block higher and 1 block away gives -45 degrees.
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
    }

    /**
     * A null reason means success. No message is sent, and failure() returns null.
     */
    private void finish(String why) {
        failure = why;
        done = true;
        phase = Phase.DONE;
        // stop any walking
        carpet.helpers.EntityPlayerActionPack ap =
                ((carpet.fakes.ServerPlayerInterface) player).getActionPack();
        ap.setForward(0f);
        ap.setSprinting(false);
        player.setSprinting(false);
        if (why != null)
            BotUtils.broadcastError(player, "§c[Möbius Automata] §7" + why + ".");
    }
}
