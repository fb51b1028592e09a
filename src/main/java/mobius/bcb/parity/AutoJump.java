/*
 * Decides, on each call and without keeping state, whether a grounded fake player should jump onto
 * a low ledge ahead. wants() takes a flat direction from the move intent or the current velocity
 * and rejects motion mostly against the facing. It checks headroom, probes a point ahead scaled by
 * speed, and measures the highest collision top there. It accepts a rise above MIN_RISE and within
 * the jump-boost-adjusted step height, provided the landing cells are passable and the block under
 * them is not a tall obstacle.
 */
package mobius.bcb.parity;

import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Auto-jump for fake players: decides whether a bot walking on the ground
 * should jump onto a raised lip just ahead of it.
 */
public final class AutoJump {

    /**
     * Highest rise accepted with no jump boost; stepHeight adds to it.
     */
    private static final float STEP_HEIGHT = 1.2F;
    /**
     * Rises at or below this count as level ground, so near-flat differences never trigger a jump.
     */
    private static final double MIN_RISE = 0.05;
    private static final double BASE_PROBE = 0.7;

    private AutoJump() {}

    public static boolean wants(final EntityPlayerMPFake player, final Vec3 moveIntent) {
        final ServerLevel world = player.level();
        if (player.isInWater() || player.onClimbable()) {
            return false;
        }
        if (!player.onGround()) {
            return false;
        }
        final Vec3 dir = direction(player, moveIntent);
        if (dir == null) {
            return false;
        }
        // Skip when moving mostly against the way the bot faces.
        final Vec3 facing = Vec3.directionFromRotation(0.0F, player.getYRot());
        // Both vectors are unit length, so this is the cosine of the angle between them; below
        // -0.15 means roughly more than 99 degrees apart.
        if (facing.x * dir.x + facing.z * dir.z < -0.15) {
            return false;
        }
        final AABB box = player.getBoundingBox();
        if (!clearAbove(world, player, box)) {
            return false;
        }
        // The probe reaches further at higher speed: speed 0.1 gives 0.7, which is the floor,
        // while 0.13 gives 0.91 blocks.
        final double probe = Math.max(BASE_PROBE, player.getSpeed() * 7.0);
        final Vec3 ahead = new Vec3(
            box.getCenter().x + dir.x * probe, box.minY, box.getCenter().z + dir.z * probe);
        final double rise = lipHeight(world, player, ahead, box.minY);
        if (rise <= MIN_RISE) {
            return false;
        }
        if (rise > stepHeight(player)) {
            // Too high to jump onto.
            return false;
        }
        // The extra 0.1 lifts the sample just above the lip top, so feet at 64.0 with rise 1.0
        // sample y 65.1, which is cell 65.
        final BlockPos landing = BlockPos.containing(ahead.x, box.minY + rise + 0.1, ahead.z);
        if (!MovementHelper.isPassable(world, landing) || !MovementHelper.isPassable(world, landing.above())) {
            return false;
        }
        // Never jump onto a tall obstacle.
        return !MovementHelper.isTallObstacle(world, landing.below());
    }

    /**
     * Prefers the horizontal intent and falls back to velocity; returns null when both have a
     * squared flat length at or below 1.0E-4.
     */
    private static Vec3 direction(final EntityPlayerMPFake player, final Vec3 intent) {
        if (intent != null) {
            final Vec3 flat = new Vec3(intent.x, 0.0, intent.z);
            if (flat.lengthSqr() > 1.0E-4) {
                return flat.normalize();
            }
        }
        final Vec3 v = player.getDeltaMovement();
        final Vec3 flat = new Vec3(v.x, 0.0, v.z);
        if (flat.lengthSqr() > 1.0E-4) {
            return flat.normalize();
        }
        return null;
    }

    /**
     * Each jump-boost level adds 0.75, so amplifier 0 gives 1.95 and amplifier 1 gives 2.7.
     */
    private static float stepHeight(final EntityPlayerMPFake player) {
        float h = STEP_HEIGHT;
        final MobEffectInstance boost = player.getEffect(MobEffects.JUMP_BOOST);
        if (boost != null) {
            h += (boost.getAmplifier() + 1) * 0.75F;
        }
        return h;
    }

    private static boolean clearAbove(final ServerLevel world, final EntityPlayerMPFake player, final AABB box) {
        // The cell at the top of the box and the one above it must have no collision shape for
        // this player.
        final BlockPos head = BlockPos.containing(box.getCenter().x, box.maxY, box.getCenter().z);
        final CollisionContext ctx = CollisionContext.of(player);
        return world.getBlockState(head).getCollisionShape(world, head, ctx).isEmpty()
            && world.getBlockState(head.above()).getCollisionShape(world, head.above(), ctx).isEmpty();
    }

    private static double lipHeight(final ServerLevel world, final EntityPlayerMPFake player, final Vec3 ahead, final double feetY) {
        final CollisionContext ctx = CollisionContext.of(player);
        double best = 0.0;
        // Checks the feet cell and the two above it and keeps the highest shape top above the
        // feet. A half-height shape in cell 64 with feet at 64.0 gives 0.5; with no shapes the
        // result stays 0.
        for (int dy = 0; dy <= 2; dy++) {
            final BlockPos p = BlockPos.containing(ahead.x, feetY + dy, ahead.z);
            final VoxelShape shape = world.getBlockState(p).getCollisionShape(world, p, ctx);
            if (shape.isEmpty()) {
                continue;
            }
            final double top = p.getY() + shape.max(Direction.Axis.Y);
            best = Math.max(best, top - feetY);
        }
        return best;
    }
}
