package mobius.bcb.fairplay;

import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.List;

import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Knockback recovery: when a recent hit sends the player off into a drop, crouch and build
 * a short strip of blocks out from the last ground it stood on, so it has something to land on.
 */
public final class Extension {

    /** Ticks since the last hit within which a fall can start a recovery. */
    public static final int TRIGGER_WINDOW = 6;
    /** Give up an attempt after this many ticks. */
    public static final int MAX_TICKS = 40;
    /** Most blocks placed in one attempt, and the length of the planned strip. */
    public static final int MAX_BLOCKS = 8;
    /** A drop shallower than this isn't worth the blocks — let it land. */
    public static final int WORTH_SAVING_DROP = 4;
    /** Ticks since last grounded that the last ground still counts as an anchor. */
    private static final int ANCHOR_MEMORY = 20;

    /**
     * The fake player this recovery drives; all inventory and movement changes go through it.
     */
    private final EntityPlayerMPFake player;

    public Extension(EntityPlayerMPFake player) { this.player = player; }

    private boolean active = false;
    private int ticksLeft = 0;
    private int placedCount = 0;
    /** Cells to build, starting at the last ground; fixed while active. */
    private final List<BlockPos> strip = new ArrayList<>();
    /**
     * Index into strip of the next cell to fill. It starts at 1 because cell 0 is the anchor,
     * which is already solid and is the first thing clicked.
     */
    private int next = 1;
    /** Last block we stood on, and how long ago: the anchor the strip is built from. */
    private BlockPos lastGround = null;
    /**
     * 9999 means no ground seen yet. It is above ANCHOR_MEMORY, so planStrip refuses, and the
     * counter stops there so it never overflows.
     */
    private int lastGroundAge = 9999;

    /**
     * Tick the recovery. Returns true while crouched-and-building; when it finishes (or
     * finds the ground again) it clears sneak and stands aside.
     */
    public boolean tick(ServerLevel world, EntityPlayerActionPack ap, int ticksSinceHurt) {
        // Track the last solid block we stood on, and how long we've been off it.
        if (player.onGround()) {
            BlockPos support = player.blockPosition().below();
            // Only a solid support becomes the anchor, so standing on a passable cell leaves the
            // old anchor and its age unchanged.
            if (!MovementHelper.isPassable(world, support)) { lastGround = support; lastGroundAge = 0; }
        } else if (lastGroundAge < 9999) {
            lastGroundAge++;
        }

        if (!active) {
            if (!shouldStart(world, ticksSinceHurt)) return false;
            if (!planStrip(world)) return false;   // no recent anchor — don't build blind
            active = true;
            ticksLeft = MAX_TICKS;
            placedCount = 0;
        }
        // A solid block under the feet counts as footing even before onGround turns true.
        boolean footing = player.onGround()
                || !MovementHelper.isPassable(world, player.blockPosition().below());
        // Already fallen below the anchor: too late to build under us.
        boolean tooLate = player.position().y < strip.get(0).getY() - 0.5;
        // ticksLeft only counts down on ticks where footing and tooLate are both false.
        // findBlockSlot may swap a stack into the hotbar each time it is evaluated.
        if (footing || tooLate || --ticksLeft <= 0 || placedCount >= MAX_BLOCKS
                || player.isInWater() || findBlockSlot() < 0) {
            // Footing found, too late, out of blocks, wet, or timed out — stand aside.
            if (active) { ap.setSneaking(false); player.setShiftKeyDown(false); }
            active = false;
            return false;
        }
        // Hold sneak every tick while building.
        ap.setSneaking(true);
        player.setShiftKeyDown(true);
        // Skip cells that are already solid; each new block is clicked onto the cell before it.
        while (next < strip.size() && !MovementHelper.isPassable(world, strip.get(next))) next++;
        // Every cell is already solid, so stay crouched until footing, tooLate or the timeout ends
        // the attempt.
        if (next >= strip.size()) return true;
        BlockPos target = strip.get(next);
        BlockPos clickAnchor = strip.get(next - 1);
        // next only advances on a verified placement. A failed click retries the same cell next
        // tick, bounded by ticksLeft.
        if (placeAgainst(world, clickAnchor, target)) {
            placedCount++;
            next++;
        }
        return true;
    }

    /**
     * Build the strip: a line of cells from {@link #lastGround} along the horizontal travel
     * direction. We walk the dominant axis and step the minor axis whenever the accumulated
     * error reaches half a block.
     */
    private boolean planStrip(ServerLevel world) {
        if (lastGround == null || lastGroundAge > ANCHOR_MEMORY) return false;
        if (MovementHelper.isPassable(world, lastGround)) return false;    // anchor is gone
        Vec3 v = player.getDeltaMovement();
        double vx = v.x, vz = v.z;
        double speed = Math.sqrt(vx * vx + vz * vz);
        // Below 0.05 blocks per tick the velocity direction is too small to trust.
        if (speed < 0.05) {   // barely moving — use the horizontal offset from the anchor
            vx = player.getX() - (lastGround.getX() + 0.5);
            vz = player.getZ() - (lastGround.getZ() + 0.5);
            speed = Math.sqrt(vx * vx + vz * vz);
            if (speed < 1.0e-3) { vx = 1; vz = 0; speed = 1; }   // right over the center -> default to +X
        }
        double nx = vx / speed, nz = vz / speed;
        strip.clear();
        strip.add(lastGround);
        // Each iteration takes one major step, plus a minor step whenever err reaches 0.5. Every
        // step moves one axis, so consecutive cells always share a face, which placeAgainst needs.
        // The loop ends with exactly MAX_BLOCKS + 1 cells: the anchor plus 8.
        boolean xMajor = Math.abs(nx) >= Math.abs(nz);
        int stepX = nx >= 0 ? 1 : -1, stepZ = nz >= 0 ? 1 : -1;
        // Minor-axis drift per major step, at most 1. Example: nx 0.8, nz 0.6 gives 0.75. The
        // first iteration steps z and then x, leaving err at -0.25.
        double minor = xMajor ? Math.abs(nz / (Math.abs(nx) < 1e-6 ? 1 : nx))
                              : Math.abs(nx / (Math.abs(nz) < 1e-6 ? 1 : nz));
        double err = 0;
        BlockPos cell = lastGround;
        while (strip.size() <= MAX_BLOCKS) {
            err += minor;
            if (err >= 0.5) { err -= 1.0;
                cell = xMajor ? cell.offset(0, 0, stepZ) : cell.offset(stepX, 0, 0);
                strip.add(cell);
                if (strip.size() > MAX_BLOCKS) break;
            }
            cell = xMajor ? cell.offset(stepX, 0, 0) : cell.offset(0, 0, stepZ);
            strip.add(cell);
        }
        next = 1;
        return true;
    }

    /** Place a block in {@code target} by right-clicking {@code anchor} — and check it landed, so a
     *  silently-failed click isn't counted. Reach-checked. */
    private boolean placeAgainst(ServerLevel world, BlockPos anchor, BlockPos target) {
        ServerPlayer sp = player;
        if (MovementHelper.isPassable(world, anchor)) return false;   // anchor missing — can't click
        if (!sp.isWithinBlockInteractionRange(anchor, 1.0)) return false;   // can't reach to click
        int slot = findBlockSlot();
        if (slot < 0) return false;
        // useItemOn is called with MAIN_HAND, so the block stack must be the selected slot.
        player.getInventory().setSelectedSlot(slot);
        // For face-adjacent cells this is the shared face. Example: a target one block toward +X
        // of the anchor gives EAST.
        Direction face = Direction.getNearest(target.getX() - anchor.getX(),
                target.getY() - anchor.getY(), target.getZ() - anchor.getZ(), null);
        if (face == null) return false;
        // Click point is the center of that face: the anchor's center moved 0.5 along the face
        // normal.
        Vec3 hit = Vec3.atCenterOf(anchor).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        sp.gameMode.useItemOn(sp, world, sp.getInventory().getItem(slot), InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, anchor, false));
        // Did the block actually go in?
        return !MovementHelper.isPassable(world, target);
    }

    // -- trigger / planning --

    private boolean shouldStart(ServerLevel world, int ticksSinceHurt) {
        if (player.onGround()) return false;
        if (ticksSinceHurt > TRIGGER_WINDOW) return false;       // not actually being knocked
        if (player.isInWater() || player.isFallFlying()) return false;
        if (findBlockSlot() < 0) return false;                    // no blocks, nothing to do
        BlockPos feet = player.blockPosition();
        // Checks the four cells below the feet. A solid one within that drop means the fall is
        // short enough to take.
        for (int d = 1; d <= WORTH_SAVING_DROP; d++) {
            if (!MovementHelper.isPassable(world, feet.below(d))) return false; // landing soon anyway
        }
        return true;
    }

    // -- inventory --

    private boolean usableBlock(ItemStack s) {
        if (s.isEmpty() || !(s.getItem() instanceof BlockItem bi)) return false;
        // Falling blocks are skipped because they would not stay in place. Blocks with an empty
        // collision shape are skipped because they give nothing to stand on.
        if (bi.getBlock() instanceof FallingBlock) return false;
        return !bi.getBlock().defaultBlockState()
                .getCollisionShape(player.level(), BlockPos.ZERO).isEmpty();
    }

    private int findBlockSlot() {
        Inventory inv = player.getInventory();
        // Hotbar slots 0 to 8 are searched before the main inventory, slots 9 to 35.
        for (int i = 0; i < 9; i++) if (usableBlock(inv.getItem(i))) return i;
        for (int i = 9; i < 36; i++) {
            if (!usableBlock(inv.getItem(i))) continue;
            // Swap it into the last empty hotbar slot, or slot 8 if none is empty.
            int bar = 8;
            for (int b = 8; b >= 0; b--) if (inv.getItem(b).isEmpty()) { bar = b; break; }
            // The stacks are copied before setItem so each slot receives its own stack.
            ItemStack mine = inv.getItem(i).copy();
            inv.setItem(i, inv.getItem(bar).copy());
            inv.setItem(bar, mine);
            return bar;
        }
        return -1;
    }

    public boolean isActive() { return active; }

    public void reset() {
        active = false;
        ticksLeft = 0;
        placedCount = 0;
        strip.clear();
        next = 1;
    }
}
