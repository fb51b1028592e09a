package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Water survival helpers: air-supply checks, where a bot in water should
 * head to reach the surface, and where the nearest breathable cell with a
 * clear line from its eyes is.
 */
public final class SwimHelper {
    /** Air supply below which a bot in water counts as low on air. */
    public static final int LOW_AIR = 60;
    /** Air supply (capped at the bot's maximum) that counts as recovered. */
    public static final int SAFE_AIR = 180;

    private SwimHelper() {}

    /**
     * False whenever the bot is out of water, however little air it has left.
     */
    public static boolean lowOnAir(EntityPlayerMPFake player) {
        return player.isInWater() && player.getAirSupply() < LOW_AIR;
    }

    public static boolean airRecovered(EntityPlayerMPFake player) {
        // Capped at the maximum so a bot whose maximum is below SAFE_AIR can still recover; with a
        // maximum of 150 the threshold is 150.
        return player.getAirSupply() >= Math.min(SAFE_AIR, player.getMaxAirSupply());
    }

    /**
     * The surface cell nearest the bot: climb straight up while in water and
     * take the top water cell; failing that, the nearest water surface within
     * a few chunks; failing that, four blocks above the bot's feet.
     */
    public static BlockPos nearestAirGoal(EntityPlayerMPFake player) {
        ServerLevel world = player.level();
        BlockPos foot = player.blockPosition();
        // Straight up through the water column.
        for (int dy = 1; dy <= 40; dy++) {
            BlockPos p = foot.above(dy);
            if (isWater(world, p)) continue;
            if (MovementHelper.isPassable(world, p) && isWater(world, p.below())) {
                return p.below();
            }
            // A solid cell caps the column, so there is no straight way up; try the surface scan
            // instead.
            break;
        }
        // Otherwise the closest water surface in the nearest chunk ring that has one.
        BlockPos surf = nearestWaterSurface(world, foot, 6);
        if (surf != null) return surf;
        // No loaded water surface found: fall back to four blocks above the feet.
        return foot.above(4);
    }

    /** Scan loaded columns around, ring by ring, for the closest water surface cell. */
    public static BlockPos nearestWaterSurface(ServerLevel world, BlockPos from, int chunkRadius) {
        // The arithmetic shift floors negative coordinates, so x = -1 lands in chunk -1, not 0.
        int pcx = from.getX() >> 4;
        int pcz = from.getZ() >> 4;
        for (int r = 0; r <= chunkRadius; r++) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (int cx = pcx - r; cx <= pcx + r; cx++) {
                for (int cz = pcz - r; cz <= pcz + r; cz++) {
                    // Only the ring at exactly chunk distance r; inner rings were scanned on
                    // earlier passes, and r = 0 is the bot's own chunk.
                    if (Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz)) != r) continue;
                    // Unloaded chunks are skipped, not loaded, so the search covers only what is
                    // already in memory.
                    if (world.getChunkSource().getChunkNow(cx, cz) == null) continue;
                    for (int lx = 0; lx < 16; lx++) {
                        for (int lz = 0; lz < 16; lz++) {
                            // The low four bits of cx << 4 are zero even for negative cx, so OR
                            // adds the offset: cx = -1, lx = 3 gives -13.
                            int x = (cx << 4) | lx;
                            int z = (cz << 4) | lz;
                            int topY = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                            // topY is the first airborne cell — the water is just below.
                            BlockPos w = new BlockPos(x, topY - 1, z);
                            if (!isWater(world, w)) continue;
                            double d = from.distSqr(w);
                            if (d < bestD) { bestD = d; best = w; }
                        }
                    }
                }
            }
            // The nearest ring with any hit wins, even if a cell one ring out is closer in blocks.
            if (best != null) return best;
        }
        return null;
    }

    /**
     * The nearest breathable cell with a clear line of sight from the bot's
     * eyes, or null if none lies within the radius.
     */
    public static BlockPos nearestBreath(EntityPlayerMPFake player, int radius) {
        ServerLevel world = player.level();
        Vec3 eye = player.getEyePosition();
        BlockPos head = BlockPos.containing(eye);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Starts at 1, so the cell holding the eyes is never a candidate.
        for (int r = 1; r <= radius; r++) {
            // Expanding shells: the first shell to yield wins; within a shell
            // prefer the closest clear one.
            best = null;
            bestD = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) continue;
                        BlockPos p = head.offset(dx, dy, dz);
                        if (!breathable(world, p)) continue;
                        double d = eye.distanceToSqr(Vec3.atCenterOf(p));
                        // The distance test comes first so the ray cast only runs for cells that
                        // would improve the result.
                        if (d >= bestD || !swimClear(world, player, eye, p)) continue;
                        bestD = d;
                        best = p;
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /** Air to breathe: no fluid, and passable. */
    public static boolean breathable(ServerLevel world, BlockPos p) {
        // Any fluid disqualifies the cell, waterlogged blocks included.
        if (!world.getFluidState(p).isEmpty()) return false;
        return MovementHelper.isPassable(world, p);
    }

    private static boolean swimClear(ServerLevel world, EntityPlayerMPFake player, Vec3 eye, BlockPos p) {
        HitResult hit = world.clip(new ClipContext(eye, Vec3.atCenterOf(p),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS;
    }

    public static boolean isWater(ServerLevel world, BlockPos pos) {
        FluidState fs = world.getFluidState(pos);
        // Counts both still and flowing water.
        return fs.is(Fluids.WATER) || fs.is(Fluids.FLOWING_WATER);
    }
}
