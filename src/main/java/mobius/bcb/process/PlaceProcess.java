package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Places a block at a specific position (single-shot, no resume logic). Walks to a spot within use reach, faces
 * the support block, then uses the held item on it. Validation: the world state at the target must now be the
 * block we put there.
 *
 * <p>The bot never places into the cell it stands in: if the target is its own cell (or the one above), it walks
 * backward for a while first.
 */
public class PlaceProcess {

    /** The bot's reach in blocks. */
    private static final double REACH = 4.5;
    /**
     * Squared distances are compared so no square root is needed: 4.5² = 20.25.
     */
    private static final double REACH_SQ = REACH * REACH;
    private static final int TIMEOUT = 1200;   // ticks (~60s) before giving up on the placement

    private enum Phase { GOTO, CLEAR, PLACE }

    private EntityPlayerMPFake player;
    private final Item item;
    private final Block block;          // the block item's block — also the success test
    private final BlockPos target;
    private Phase phase = Phase.GOTO;
    private boolean done = false;
    private boolean failed = false;
    private int ticks = 0;
    private GotoProcess navGoto = null;
    private BlockPos breakPos = null;   // the occupant we're clearing before placing
    private int breakTick = 0;
    private boolean breakStarted = false;
    private int stepAside = 0;   // ticks left walking backward out of the cell the bot stands in

    public PlaceProcess(EntityPlayerMPFake player, Item item, BlockPos target) {
        this.player = player;
        this.item = item;
        this.block = Block.byItem(item);
        this.target = target;
    }

    public boolean isDone() { return done; }
    public boolean isFailed() { return failed; }

    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        if (navGoto != null) navGoto.updatePlayer(p);
    }

    public void cancel() {
        done = true;
        if (navGoto != null) { navGoto.cancel(); navGoto = null; }
        // The approach and the back-off set movement inputs of their own.
        ((carpet.fakes.ServerPlayerInterface) player).getActionPack().stopAll();
    }

    public String describe() {
        return "placing "
                + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath()
                + " at " + target.toShortString();
    }

    public void tick() {
        if (done) return;
        net.minecraft.server.level.ServerLevel world = player.level();
        carpet.helpers.EntityPlayerActionPack ap =
                ((carpet.fakes.ServerPlayerInterface) player).getActionPack();

        // Success: the cell holds what we set out to place.
        if (world.getBlockState(target).getBlock() == block) {
            finish(null); return;
        }
        // Ticks are counted only after the success check. The process gives up on the 1201st tick
        // that still finds the cell unfilled.
        if (++ticks > TIMEOUT) { finish("Gave up placing at " + target.toShortString() + "."); return; }

        // Nothing to place against in any direction — fail fast rather than retrying forever.
        if (!hasAnySupport(world, target)) {
            finish("Nothing to place " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath()
                    + " against at " + target.toShortString() + " — all six sides are open air.");
            return;
        }

        if (!inReach(target)) {
            // Close the gap on foot: pathfind when far, walk straight in when within 3 blocks horizontally
            // and no further above or below the eyes than reach, since walking cannot close that.
            double dx = target.getX() + 0.5 - player.getX();
            double dz = target.getZ() + 0.5 - player.getZ();
            // 9.0 is 3² on the horizontal plane. At dx = 2.5, dz = 1.5 the sum is 8.5, so the bot
            // walks straight in.
            if (dx * dx + dz * dz > 9.0 || Math.abs(target.getY() + 0.5 - player.getEyeY()) > REACH) {
                // Built lazily and dropped once done. If it finishes while the cell is still out
                // of reach, a fresh one is made on the next tick.
                if (navGoto == null) navGoto = new GotoProcess(player, target, 1);
                navGoto.tick();
                if (navGoto.isDone()) navGoto = null;
                return;
            }
            if (navGoto != null) { navGoto.cancel(); navGoto = null; }
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            ap.setSprinting(false);
            player.setSprinting(false);
            // Yaw 0 faces +Z. For dx = 1, dz = 0 this gives −90°, which faces +X.
            ap.look((float) Math.toDegrees(Math.atan2(-dx, dz)), 0.0F);
            ap.setForward(1.0F);
            ap.setStrafing(0.0F);
            return;
        }
        if (navGoto != null) { navGoto.cancel(); navGoto = null; }
        // Clears the forward input left over from the approach branch, so the bot stops once in
        // reach.
        ap.setForward(0.0F);
        ap.setSprinting(false);
        player.setSprinting(false);
        net.minecraft.core.BlockPos botCell = player.blockPosition();
        // Once started, the back-off runs for a full 20 ticks even after the bot has left the
        // cell. The head cell is checked too, since placing there would also box the bot in.
        if (botCell.equals(target) || botCell.above().equals(target) || stepAside > 0) {
            // Standing in the target cell (or still backing off): get out of it first,
            // so the bot is never walled in by the blocks it is placing.
            if (stepAside == 0) stepAside = 20;
            stepAside--;
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            ap.setForward(-1.0F);   // walk backward
            return;
        }

        // Clear the cell before placing into it when something non-replaceable occupies it.
        if (!world.getBlockState(target).canBeReplaced()) { breakOut(world, target); return; }

        // Find a neighbouring solid block to click — prefer beneath (most natural for slabs/stairs).
        net.minecraft.core.BlockPos support = clickableNeighbour(world, target);
        if (support == null) {
            // In reach but no face clickable from here (corner geometry) — walk the last steps toward the cell.
            double sx = target.getX() + 0.5 - player.getX();
            double sz = target.getZ() + 0.5 - player.getZ();
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            ap.setSprinting(false);
            player.setSprinting(false);
            ap.look((float) Math.toDegrees(Math.atan2(-sx, sz)), 30.0F);
            // The bot stops when about 1.1 blocks away horizontally (1.2 squared).
            ap.setForward(sx * sx + sz * sz > 1.2 ? 1.0F : 0.0F);
            return;
        }

        phase = Phase.PLACE;
        // A negative slot means the item is not in the inventory.
        int slot = mobius.bcb.BotUtils.selectItem(player, item);
        if (slot < 0) { finish("No " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath()
                + " left in my inventory."); return; }
        clickFace(world, target, support);
        // If the block didn't appear yet, success is checked again at the top of later ticks.
        if (world.getBlockState(target).getBlock() == block) finish(null);
    }

    /** @return true if the cell is within use reach from the eyes. */
    private boolean inReach(net.minecraft.core.BlockPos p) {
        // Reach is measured from the eyes to the centre of the cell.
        return player.getEyePosition().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(p)) <= REACH_SQ;
    }

    /** @return true if any of the six neighbours is a solid block we could click for a placement. */
    private boolean hasAnySupport(net.minecraft.server.level.ServerLevel world, net.minecraft.core.BlockPos p) {
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values())
            if (mobius.bcb.pathfinding.MovementHelper.isSolid(world, p.relative(d))) return true;
        return false;
    }

    /** @return a solid in-reach neighbour to click, or null. */
    private net.minecraft.core.BlockPos clickableNeighbour(net.minecraft.server.level.ServerLevel world,
                                                           net.minecraft.core.BlockPos p) {
        net.minecraft.core.Direction[] order = {
                net.minecraft.core.Direction.DOWN, net.minecraft.core.Direction.NORTH,
                net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.SOUTH,
                net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.UP };
        for (net.minecraft.core.Direction d : order) {
            net.minecraft.core.BlockPos n = p.relative(d);
            // The neighbour itself must be in reach, because it is the block that gets clicked.
            if (mobius.bcb.pathfinding.MovementHelper.isSolid(world, n) && inReach(n)) return n;
        }
        return null;
    }

    /** useItemOn: aim at the face of the support block that borders the target, with the item selected. */
    private void clickFace(net.minecraft.server.level.ServerLevel world,
                           net.minecraft.core.BlockPos cell,
                           net.minecraft.core.BlockPos support) {
        net.minecraft.core.Direction face = null;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values())
            if (support.relative(d).equals(cell)) { face = d; break; }
        // face stays null only if the support does not touch the cell. clickableNeighbour never
        // returns such a block.
        if (face == null) return;

        // The centre of the support plus half a block along the face gives the centre of the
        // shared face. Support (0,64,0) with face UP gives (0.5, 65.0, 0.5).
        net.minecraft.world.phys.Vec3 hit = net.minecraft.world.phys.Vec3.atCenterOf(support)
                .add(net.minecraft.world.phys.Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 to = hit.subtract(eye);
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));

        net.minecraft.server.level.ServerPlayer sp = player;
        // Uses the main-hand stack, which is the one selectItem chose above.
        sp.gameMode.useItemOn(sp, world, player.getMainHandItem(),
                net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(hit, face, support, false));
    }

    /** Break the occupant of the target cell with the mining machinery, then fill the cell on a later tick. */
    private void breakOut(net.minecraft.server.level.ServerLevel world, net.minecraft.core.BlockPos p) {
        phase = Phase.CLEAR;
        // State and tool choice are reset only when the cell being cleared changes, not on every
        // call.
        if (!p.equals(breakPos)) {
            breakPos = p;
            breakStarted = false;
            breakTick = 0;
            mobius.bcb.BotUtils.selectBestMiningTool(player, world.getBlockState(p));
        }
        // Turn to face the cell — breaking raycasts from the eyes, so this keeps the target in sight.
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.atCenterOf(p).subtract(eye);
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));

        net.minecraft.server.level.ServerPlayer sp = player;
        if (!breakStarted) {
            mobius.bcb.BotUtils.digAudit(player, p, "PlaceProcess clearing the target cell");
            sp.gameMode.handleBlockBreakAction(p, net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                    net.minecraft.core.Direction.UP, 384, 0);
            breakStarted = true;
        }
        // The arm swings on breakTick 1, 7, 13, and so on.
        if (breakTick % 6 == 1) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        breakTick++;
        // breakTick is incremented first, so the first finish attempt goes out on the second call.
        if (breakTick == 2 || breakTick % 40 == 0)   // second tick, then a finish attempt every 40 ticks
            sp.gameMode.handleBlockBreakAction(p, net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                    net.minecraft.core.Direction.UP, 384, breakTick);
        if (breakTick > 1200) {   // a minute without the occupant breaking — restart the sequence
            breakStarted = false;
            breakTick = 0;
        }
    }

    private void finish(String error) {
        done = true;
        failed = error != null;
        if (navGoto != null) { navGoto.cancel(); navGoto = null; }
        ((carpet.fakes.ServerPlayerInterface) player).getActionPack().stopAll();
        if (error != null) mobius.bcb.BotUtils.broadcastError(player, "§c[Möbius Automata] §7" + error);
        else mobius.bcb.BotUtils.broadcast(player, "§c[Möbius Automata] §7Placed §f"
                + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath()
                + "§7 at " + target.toShortString() + ".");
    }
}
